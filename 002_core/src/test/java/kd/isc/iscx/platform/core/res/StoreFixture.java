package kd.isc.iscx.platform.core.res;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the tests share: the request context of the seeded user, and catalogs saved as the
 * catalog explorer saves them.
 */
public final class StoreFixture {
	private StoreFixture() {
	}

	public static void login() {
		// User 1, named admin, in tenant_a; saved resources carry this tenant as their dev tenant.
		RequestContext.set(new RequestContext(1L, "admin", "tenant_a"));
	}

	/** The preset catalog of common resources. */
	public static DynamicObject commonCatalog() {
		return BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[] { new QFilter("type", "=", CatalogType.Common.name()) });
	}

	public static DynamicObject saveCatalog(String number, CatalogType type, DynamicObject parent) {
		DynamicObject c = BusinessDataServiceHelper.newDynamicObject("iscx_catalog");
		c.set("number", number);
		c.set("name", number);
		c.set("type", type.name());
		c.set("parent", parent);
		// The long number is computed only after number, type and parent are set on the catalog.
		c.set("long_number", CatalogUtil.generateLongNumber(c));
		SaveServiceHelper.save(new DynamicObject[] { c });
		// Reloaded from the store so callers hold the saved row with its primary key, not the
		// object built here.
		return BusinessDataServiceHelper.loadSingle(c.getPkValue(), "iscx_catalog");
	}
}
