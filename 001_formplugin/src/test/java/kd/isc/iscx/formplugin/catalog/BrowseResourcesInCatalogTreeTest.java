/*
 * Two scenarios drive the resource catalog list through the host's main page. The first opens it
 * for DataModel through TreeMenuUtil and checks where nodes hang in the tree, that the list keeps
 * to that type, and that clicking a node narrows the list. The second opens it for iscx_resource
 * with no type, then narrows it with a group checkbox and steps through search matches. Catalogs
 * and resources come from FormFixture with f1-prefixed numbers.
 */
package kd.isc.iscx.formplugin.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;
import kd.isc.iscx.platform.core.res.CatalogType;

/** F1: the resource catalog, the app's entry form, shows the store's catalogs and filters its resources by node, group and search. */
class BrowseResourcesInCatalogTreeTest {

	@Test
	void theMenuOfAResourceTypeListsItsResourcesUnderTheCatalogTree() {
		FormView home = FormFixture.home();
		DynamicObject erp = FormFixture.catalog("f1erp", CatalogType.Industry, null);
		DynamicObject fi = FormFixture.catalog("f1fi", CatalogType.System, erp);
		DynamicObject ap = FormFixture.catalog("f1ap", CatalogType.Module, fi);
		FormFixture.resource("F1_TABLE", "DataModel.Table", ap);
		FormFixture.resource("F1_QUERY", "DataExtract.DataQuery", ap);

		TreeMenuUtil.openResourceList(home, "DataModel");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		TreeView tree = list.getControl("treeviewap");
		// A module node hangs under its system catalog's id. A top-level industry catalog hangs
		// under the node named after its kind, "Industry".
		assertEquals(fi.getPkValue().toString(), tree.getNode(ap.getPkValue().toString()).getParentid());
		assertEquals("Industry", tree.getNode(erp.getPkValue().toString()).getParentid());
		List<String> rows = FormFixture.numbers(list);
		// EMPTY_QUERY_PARAMS is a preset resource, so the list shows preset data models next to
		// the new table. The DataExtract query is left out because the list was opened for
		// DataModel.
		assertTrue(rows.containsAll(Arrays.asList("F1_TABLE", "EMPTY_QUERY_PARAMS")), rows.toString());
		assertFalse(rows.contains("F1_QUERY"), rows.toString());
		// With a type chosen, the group panel stays hidden.
		assertFalse(list.isVisible("flex_group"));

		// The node click narrows the rows to the module's resources, and the type still excludes
		// F1_QUERY, leaving only the table.
		tree.clickNode(ap.getPkValue().toString());
		assertEquals(Arrays.asList("F1_TABLE"), FormFixture.numbers(list));
	}

	@Test
	void groupsAndSearchNarrowTheListOfAllResources() {
		FormView home = FormFixture.home();
		DynamicObject crm = FormFixture.catalog("f1crm", CatalogType.Industry, null);
		DynamicObject sales = FormFixture.catalog("f1sales", CatalogType.System, crm);
		DynamicObject orders = FormFixture.catalog("f1sales_orders", CatalogType.Module, sales);
		DynamicObject invoices = FormFixture.catalog("f1sales_invoices", CatalogType.Module, sales);
		FormFixture.resource("F1_ORDER_TABLE", "DataModel.Table", orders);
		FormFixture.resource("F1_ORDER_QUERY", "DataExtract.DataQuery", orders);
		FormFixture.resource("F1_INVOICE_QUERY", "DataExtract.DataQuery", invoices);
		ListShowParameter p = new ListShowParameter();
		p.setFormId("iscx_catalog_for_res_v3");
		p.setBillFormId("iscx_resource");
		home.showForm(p);
		FormView list = home.getChild("iscx_catalog_for_res_v3");

		((TreeView) list.getControl("treeviewap")).clickNode(orders.getPkValue().toString());
		// Opened without a type, the list shows both kinds of resource in the module.
		assertEquals(Arrays.asList("F1_ORDER_TABLE", "F1_ORDER_QUERY"), FormFixture.numbers(list));
		String extract = null;
		// Scans group1 to group10 for the first visible group whose text is 数据抽取; the loop stops
		// once one is found.
		for (int i = 1; i <= 10 && extract == null; i++) {
			if (list.isVisible("group" + i) && "数据抽取".equals(((FieldEdit) list.getControl("group" + i)).getText())) {
				extract = "group" + i;
			}
		}
		assertNotNull(extract);
		// Ticking that group leaves only the DataExtract query of the clicked module.
		list.getModel().setValue(extract, Boolean.TRUE);
		assertEquals(Arrays.asList("F1_ORDER_QUERY"), FormFixture.numbers(list));

		// enter again with the same text moves to the next match, and wraps
		Search search = list.getControl("searchap");
		// "f1sales_" matches two catalog numbers, f1sales_orders and f1sales_invoices. So the
		// first two enters land on different catalogs, and the third wraps back to the first
		// result.
		search.enter("f1sales_");
		List<String> first = FormFixture.numbers(list);
		search.enter("f1sales_");
		List<String> second = FormFixture.numbers(list);
		assertTrue(first.contains("F1_INVOICE_QUERY") != second.contains("F1_INVOICE_QUERY"), first + " " + second);
		search.enter("f1sales_");
		assertEquals(first, FormFixture.numbers(list));
		// A text that matches nothing leaves a message instead of moving.
		search.enter("f1nothing");
		assertTrue(list.getMessages().contains("已完成搜索，没有找到搜索项。"), list.getMessages().toString());
	}
}
