/*
 * Tests the resource list's parse test and where-used listing. The test builds a module with two
 * tables. It then adds a query that points at one table through a `$ref` in its details, and a
 * load action that points at the same table through its extensions. Both are saved before the list
 * opens, so the lookup can see them. The `select` helper picks a row by number. Each operation is
 * then checked through the list's newest message or through its child `bos_list` form. A last case
 * runs the listing for a preset resource of the Common catalog.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.formplugin.FormFixture;

/** F7: a resource chosen in the list is parse-tested, and the resources that use it, in their details or an extension, are listed. */
class ParseTestAndWhereUsedTest {

	/**
	 * Clearing first leaves exactly one row selected. The row index is the position of the number
	 * among the numbers the list shows now. The number must therefore be visible in the catalog
	 * that has focus; otherwise `indexOf` returns -1.
	 */
	private static void select(FormView list, String number) {
		BillList rows = list.getControl("billlistap");
		rows.clearSelection();
		rows.selectRows(FormFixture.numbers(list).indexOf(number), true);
	}

	@Test
	void parseTestThenListTheResourcesThatUseIt() {
		DynamicObject module = OpenCopySaveResourceTest.module("f7a");
		DynamicObject goods = OpenCopySaveResourceTest.table("F7_GOODS", module, "tenant_a", "FID", "FNAME");
		OpenCopySaveResourceTest.table("F7_UNUSED", module, "tenant_a", "FID");
		DynamicObject query = FormFixture.resource("F7_GOODS_QUERY", "DataExtract.DataQuery", module);
		// The table id goes into the JSON as a bare number. The query refers to the table in
		// `details_tag` and the load refers to it in `extensions_tag`, so the where-used lookup is
		// exercised on both stores.
		query.set("details_tag", "{\"output\":{\"$ref\":true,\"type\":\"iscx_resource\",\"id\":" + goods.getLong("id") + "}}");
		DynamicObject load = FormFixture.resource("F7_GOODS_LOAD", "DataLoad.TableAction", module);
		load.set("extensions_tag", "{\"input\":{\"id\":" + goods.getLong("id") + "}}");
		SaveServiceHelper.save(new DynamicObject[] { query, load });
		FormView list = OpenCopySaveResourceTest.list(module);

		select(list, "F7_GOODS");
		list.invokeOperation("parse_test");
		// Only the newest message is compared, so any messages raised before the parse test do not
		// affect the check.
		assertEquals("解析成功，资源是：F7_GOODS［F7_GOODS］/ DataModel.Table", list.getMessages().get(list.getMessages().size() - 1));

		list.invokeOperation("topology_list");
		List<String> users = FormFixture.numbers(list.getChild("bos_list"));
		// Exactly the query and the load must be listed as users of the goods table, and nothing
		// else.
		assertEquals(2, users.size(), users.toString());
		assertTrue(users.containsAll(List.of("F7_GOODS_QUERY", "F7_GOODS_LOAD")), users.toString());
		// Nothing refers to `F7_UNUSED`, so after the second listing the child list read again
		// must be empty.
		select(list, "F7_UNUSED");
		list.invokeOperation("topology_list");
		assertTrue(FormFixture.numbers(list.getChild("bos_list")).isEmpty());

		// a preset resource is listed with the resources that refer to it, not with each one holding a digit of its id
		DynamicObject paramsQuery = FormFixture.resource("F7_PARAMS_QUERY", "DataExtract.DataQuery", module);
		// The preset's id is written as a bare number in the input reference, the same way the
		// goods table's id was written above.
		paramsQuery.set("details_tag", "{\"input\":{\"id\":" + FlowFixture.EMPTY_QUERY_PARAMS + "}}");
		SaveServiceHelper.save(new DynamicObject[] { paramsQuery });
		// The preset is found in the catalog whose type is Common. That node must be clicked
		// before `select`, or `EMPTY_QUERY_PARAMS` would not be among the numbers shown.
		DynamicObject common = BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[] { new QFilter("type", "=", "Common") });
		((TreeView) list.getControl("treeviewap")).clickNode(common.getString("id"));
		select(list, "EMPTY_QUERY_PARAMS");
		list.invokeOperation("topology_list");
		users = FormFixture.numbers(list.getChild("bos_list"));
		assertTrue(users.contains("F7_PARAMS_QUERY") && !users.contains("F7_GOODS"), users.toString());
	}
}
