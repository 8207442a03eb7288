package kd.isc.iscx.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.CatalogUtil;

/** What the form tests share: the signed-in user, the host's main page, catalogs and resources in the store, list rows. */
public final class FormFixture {
	private FormFixture() {
	}

	/** The host's main page of a signed-in user, from which the app's forms open. */
	public static FormView home() {
		// Signs in user 1 of tenant "tenant_a", the tenant resource gives its resources.
		RequestContext.set(new RequestContext(1L, "admin", "tenant_a"));
		FormShowParameter p = new FormShowParameter();
		p.setFormId("iscx_home");
		return FormView.open(p);
	}

	public static DynamicObject catalog(String number, CatalogType type, DynamicObject parent) {
		DynamicObject c = BusinessDataServiceHelper.newDynamicObject("iscx_catalog");
		c.set("number", number);
		c.set("name", number);
		c.set("type", type.name());
		c.set("parent", parent);
		// The long number is built first, because the id derives from it, as the catalog editor
		// does on save; a null parent makes a root catalog.
		c.set("long_number", CatalogUtil.generateLongNumber(c));
		c.set("id", CatalogUtil.generateCatalogId(c.getString("long_number")));
		SaveServiceHelper.save(new DynamicObject[] { c });
		// Gives the catalog as read back from the store.
		return BusinessDataServiceHelper.loadSingle(c.getPkValue(), "iscx_catalog");
	}

	public static DynamicObject resource(String number, String type, DynamicObject catalog) {
		DynamicObject r = BusinessDataServiceHelper.newDynamicObject("iscx_resource");
		r.set("number", number);
		r.set("name", number);
		r.set("type", type);
		r.set("catalog", catalog);
		r.set("dev_tenant", "tenant_a");
		SaveServiceHelper.save(new DynamicObject[] { r });
		// Gives the object it saved, not read back, unlike catalog.
		return r;
	}

	/** The numbers of the rows the list shows. */
	public static List<String> numbers(FormView view) {
		List<String> numbers = new ArrayList<>();
		for (ListSelectedRow r : ((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection()) {
			numbers.add(r.getNumber());
		}
		return numbers;
	}
}
