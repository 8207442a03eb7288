/*
 * Checks two save rules of ResEditorUtil. A type and number already held in a catalog is refused
 * both on create and on rename. A resource may go only into a catalog whose kind and parent chain
 * allow it. The tests expect EMPTY_QUERY_PARAMS, as a DataModel.Struct in the common catalog, and
 * RESPONSE_OF_DATA_LOAD to be stored already.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.StoreFixture;

class ResourceUniquenessTest {

	@BeforeAll
	static void login() {
		StoreFixture.login();
	}

	@Test
	void aSecondResourceOfTheSameTypeAndNumberInTheScopeIsRejected() {
		DynamicObject common = StoreFixture.commonCatalog();
		KDBizException e = assertThrows(KDBizException.class,
				() -> ResEditorUtil.createResource("DataModel.Struct", "EMPTY_QUERY_PARAMS", "copy", "", common, new HashMap<>()));
		// The refusal message must name the clashing number; that message is also the assertion's
		// failure text.
		assertTrue(e.getMessage().contains("EMPTY_QUERY_PARAMS"), e.getMessage());

		DynamicObject response = BusinessDataServiceHelper.loadSingle("iscx_resource",
				new QFilter[] { new QFilter("number", "=", "RESPONSE_OF_DATA_LOAD") });
		// Renaming a different resource onto the taken number fails the same way.
		assertThrows(KDBizException.class,
				() -> ResEditorUtil.updateResource(response, "EMPTY_QUERY_PARAMS", "renamed", "", common, new HashMap<>()));
	}

	@Test
	void onlyModuleSolutionAndCommonCatalogsHoldResources() {
		DynamicObject industry = StoreFixture.saveCatalog("hr", CatalogType.Industry, null);
		assertThrows(KDBizException.class,
				() -> ResEditorUtil.createResource("DataModel.Table", "T1", "t1", "", industry, new HashMap<>()));

		DynamicObject system = StoreFixture.saveCatalog("payroll", CatalogType.System, industry);
		DynamicObject module = StoreFixture.saveCatalog("salary", CatalogType.Module, system);
		// the parent leaves the store by SQL: the delete operation keeps a catalog that the module refers to
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Only the system row is deleted, so the module row keeps the id of a parent that no
			// longer exists. Creating into that module is expected to fail with IscBizException
			// rather than KDBizException.
			DbUtil.executeUpdate(cn, "delete from t_iscx_catalog where fid = ?", Arrays.asList(system.getPkValue()), null);
		} finally {
			DbUtil.close(cn, true);
		}
		DynamicObject orphan = BusinessDataServiceHelper.loadSingle(module.getPkValue(), "iscx_catalog");
		assertThrows(IscBizException.class,
				() -> ResEditorUtil.createResource("DataModel.Table", "T1", "t1", "", orphan, new HashMap<>()));
	}
}
