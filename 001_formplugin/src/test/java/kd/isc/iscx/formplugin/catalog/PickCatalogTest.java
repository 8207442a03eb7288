/*
 * Three scenarios cover catalog pickers. A new table's catalog is picked from a tree that lists a
 * system's modules and refuses a save with no row selected. The data-flow guide picks industry,
 * system and module by number from list pickers, each narrowed by the earlier choices, and then
 * picks the solution from a tree. A search in the module picker keeps to the chosen system.
 */
package kd.isc.iscx.formplugin.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.platform.core.res.CatalogType;

/** F32: a resource's catalog is picked from the tree of the catalog kinds its type may use; the data-flow guide picks catalogs by kind and parent. */
class PickCatalogTest {

	/**
	 * Signs in and opens the form straight from the host's main page.
	 */
	private static FormView open(String formId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		FormView home = FormFixture.home();
		home.showForm(p);
		return home.getChild(formId);
	}

	/**
	 * Reads the picker's entry rows in grid order, so an index in this list is also a row index
	 * for selectRows.
	 */
	private static List<Object> names(FormView picker) {
		List<Object> names = new ArrayList<>();
		for (DynamicObject row : picker.getModel().getEntryEntity("entryentity")) {
			names.add(row.get("name"));
		}
		return names;
	}

	@Test
	void theCatalogOfANewTableIsAModulePickedUnderItsSystem() {
		DynamicObject fi = FormFixture.catalog("f32fi", CatalogType.System, FormFixture.catalog("f32erp", CatalogType.Industry, null));
		FormFixture.catalog("f32ap", CatalogType.Module, fi);
		DynamicObject ar = FormFixture.catalog("f32ar", CatalogType.Module, fi);
		FormView editor = open("iscx_res_data_table");

		((BasedataEdit) editor.getControl("catalog")).click();
		FormView picker = editor.getChild("iscx_catalog_tree_select");
		TreeView tree = picker.getControl("treeviewap");
		// A table's picker offers no Scene node.
		assertNull(tree.getNode(CatalogType.Scene.name()));
		tree.clickNode(fi.getString("id"));
		// Clicking the system fills the entry grid with its two modules.
		List<Object> modules = names(picker);
		assertEquals(Set.of("f32ap", "f32ar"), new HashSet<>(modules));
		// Saving with no row selected is refused: the picker stays open, and the message names the
		// kinds that may be picked.
		picker.invokeOperation("save");
		assertFalse(picker.isClosed());
		assertTrue(picker.getMessages().contains("请至少选择一条[公共资源/模块/解决方案]数据"), picker.getMessages().toString());
		((EntryGrid) picker.getControl("entryentity")).selectRows(modules.indexOf("f32ar"));
		picker.invokeOperation("save");

		assertTrue(picker.isClosed());
		// The picked module is written into the editor's catalog field as the catalog object.
		assertEquals(ar.getPkValue(), ((DynamicObject) editor.getModel().getValue("catalog")).getPkValue());
	}

	@Test
	void theGuidePicksIndustrySystemAndModuleByNameThenItsSolution() {
		DynamicObject crm = FormFixture.catalog("f32crm", CatalogType.Industry, null);
		DynamicObject sales = FormFixture.catalog("f32sales", CatalogType.System, crm);
		FormFixture.catalog("f32orders", CatalogType.Module, sales);
		FormFixture.catalog("f32quotes", CatalogType.Module, sales);
		FormFixture.catalog("f32other", CatalogType.Module, FormFixture.catalog("f32misc", CatalogType.System, crm));
		DynamicObject plan = FormFixture.catalog("f32plan", CatalogType.Solution, FormFixture.catalog("f32scene", CatalogType.Scene, null));
		FormView baseinfo = open("iscx_guide_baseinfo");

		// Field and catalog number in pick order: industry, then system, then module, since the
		// module picker lists only the chosen system's modules, as the last test checks.
		String[][] picks = { { "src_industry", "f32crm" }, { "src_system", "f32sales" }, { "src_module", "f32quotes" } };
		for (String[] pick : picks) {
			((TextEdit) baseinfo.getControl(pick[0])).click();
			FormView picker = baseinfo.getChild("iscx_catalog_select");
			if ("src_industry".equals(pick[0])) {
				((Search) picker.getControl("searchap")).enter("F32CR");
			}
			List<String> rows = FormFixture.numbers(picker);
			if ("src_module".equals(pick[0])) {
				// Only the chosen system's modules are offered; f32other under f32misc is not.
				assertEquals(Set.of("f32orders", "f32quotes"), new HashSet<>(rows));
			}
			((BillList) picker.getControl("billlistap")).selectRows(rows.indexOf(pick[1]), true);
			picker.invokeOperation("btn_ok");
			assertTrue(picker.isClosed());
			// Each guide field stores the picked catalog's number as text.
			assertEquals(pick[1], baseinfo.getModel().getValue(pick[0]));
		}

		((BasedataEdit) baseinfo.getControl("solution")).click();
		FormView tree = baseinfo.getChild("iscx_catalog_tree_select");
		// The solution tree lists f32plan; after its node is clicked, it is the grid's only row,
		// so row 0 is selected.
		assertTrue(names(tree).contains("f32plan"));
		((TreeView) tree.getControl("treeviewap")).clickNode(plan.getString("id"));
		((EntryGrid) tree.getControl("entryentity")).selectRows(0);
		tree.invokeOperation("save");
		assertEquals(plan.getPkValue(), ((DynamicObject) baseinfo.getModel().getValue("solution")).getPkValue());
	}

	/** A search in the guide's module picker keeps to the modules of the chosen system and industry. */
	@Test
	void aSearchInTheModulePickerKeepsToTheChosenSystem() {
		DynamicObject crm = FormFixture.catalog("f32s_crm", CatalogType.Industry, null);
		FormFixture.catalog("f32s_orders", CatalogType.Module, FormFixture.catalog("f32s_sales", CatalogType.System, crm));
		FormFixture.catalog("f32s_stock", CatalogType.Module, FormFixture.catalog("f32s_store", CatalogType.System, crm));
		FormView baseinfo = open("iscx_guide_baseinfo");
		((TextEdit) baseinfo.getControl("src_industry")).input("f32s_crm");
		((TextEdit) baseinfo.getControl("src_system")).input("f32s_sales");

		((TextEdit) baseinfo.getControl("src_module")).click();
		FormView picker = baseinfo.getChild("iscx_catalog_select");
		// Only the module under f32s_sales shows, not f32s_stock under f32s_store.
		assertEquals(List.of("f32s_orders"), FormFixture.numbers(picker));
		((Search) picker.getControl("searchap")).enter("F32S_");
		assertEquals(List.of("f32s_orders"), FormFixture.numbers(picker));
	}
}
