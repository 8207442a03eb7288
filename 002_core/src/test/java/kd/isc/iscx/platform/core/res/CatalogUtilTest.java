/*
 * Checks two CatalogUtil rules on catalog rows: the long number, built from the chain of stored
 * parents, and checkParent, which requires a parent whose kind fits the child's kind. Catalogs
 * saved through StoreFixture carry the long number computed before their save, so the first test
 * reads it back from the reloaded rows. The expected values show the numbers upper-cased and
 * joined with slashes under an INDUSTRY root.
 */
package kd.isc.iscx.platform.core.res;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CatalogUtilTest {

	@Test
	void longNumbersFollowTheStoredParentChain() {
		DynamicObject industry = StoreFixture.saveCatalog("erp", CatalogType.Industry, null);
		DynamicObject system = StoreFixture.saveCatalog("fi", CatalogType.System, industry);
		assertEquals("INDUSTRY/ERP", industry.getString("long_number"));
		assertEquals("INDUSTRY/ERP/FI", system.getString("long_number"));

		// The module is linked only by parent_id, not by a parent object, so generateLongNumber
		// has to find the system row in the store. No number is set before the call, so the
		// expected suffix is read from the row after it.
		DynamicObject module = BusinessDataServiceHelper.newDynamicObject("iscx_catalog");
		module.set("name", "Payables");
		module.set("type", CatalogType.Module.name());
		module.set("parent_id", system.getPkValue());
		String longNumber = CatalogUtil.generateLongNumber(module);
		assertTrue(longNumber.startsWith("INDUSTRY/ERP/FI/"), longNumber);
		assertEquals(longNumber, ("INDUSTRY/ERP/FI/" + module.getString("number")).toUpperCase());
	}

	@Test
	void aCatalogNeedsTheParentKindOfItsOwnKind() {
		DynamicObject industry = StoreFixture.saveCatalog("crm", CatalogType.Industry, null);
		DynamicObject system = StoreFixture.saveCatalog("sales", CatalogType.System, industry);
		DynamicObject scene = StoreFixture.saveCatalog("sync", CatalogType.Scene, null);

		// A Module under a System passes. A Module with no parent, a Module under a Scene, a
		// Common catalog under a Scene, and a row with no type at all each raise KDBizException.
		assertDoesNotThrow(() -> CatalogUtil.checkParent(catalog(CatalogType.Module, system)));
		assertThrows(KDBizException.class, () -> CatalogUtil.checkParent(catalog(CatalogType.Module, null)));
		assertThrows(KDBizException.class, () -> CatalogUtil.checkParent(catalog(CatalogType.Module, scene)));
		assertThrows(KDBizException.class, () -> CatalogUtil.checkParent(catalog(CatalogType.Common, scene)));
		assertThrows(KDBizException.class, () -> CatalogUtil.checkParent(BusinessDataServiceHelper.newDynamicObject("iscx_catalog")));
	}

	/**
	 * Sets only type and parent, the two fields checkParent is asked about here; nothing is saved.
	 */
	private static DynamicObject catalog(CatalogType type, DynamicObject parent) {
		DynamicObject c = BusinessDataServiceHelper.newDynamicObject("iscx_catalog");
		c.set("type", type.name());
		c.set("parent", parent);
		return c;
	}
}
