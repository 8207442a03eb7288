/*
 * Walks the data flow guide in two cases: two tables, and a table with a view as target. Each test
 * seeds a database link, a data source and metadata schemas, opens a new guide from the guide
 * list, fills step one through fillBaseInfo and moves to step two. There it checks the generated
 * resources by type and in order. The first test also saves the flow's trigger, closes the guide
 * with a Yes answer, checks the guide record and the flow's catalog, and reopens the guide.
 * fillBaseInfo needs the named schemas to appear in the F7 list it opens.
 */
package kd.isc.iscx.formplugin.res.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/** F26: the guide builds a data flow between two integration objects: step 1 names it and its catalogs, step 2 generates its resources and trigger, closing saves the guide. */
class DataFlowGuideWizardTest {

	/** The user fills the guide's first step: the flow, its solution, a manual start, and the source and target objects picked with their modules. */
	private static void fillBaseInfo(FormView base, String number, String name, DynamicObject solution, String src, String tar) {
		base.getModel().setValue("number", number);
		base.getModel().setValue("name", name);
		base.getModel().setValue("solution", solution.getPkValue());
		// The trigger type is the manual event kind, matching the manual start resource that step
		// two lists.
		base.getModel().setValue("trigger_type", "EventModel.Manual");
		for (String side : new String[] { "src", "tar" }) {
			((BasedataEdit) base.getControl(side + "_metadata")).click();
			// Each side's metadata field opens an F7 list, where the row with the given number is
			// found through FlowFixture.indexOf, selected and returned.
			FormView pick = base.getChild("bos_listf7");
			((BillList) pick.getControl("billlistap")).selectRows(FlowFixture.indexOf(pick.getControl("billlistap"), side.equals("src") ? src : tar), true);
			pick.invokeOperation("returndata");
			// The module is set as plain text, for example src module, after the object has been
			// picked.
			base.getModel().setValue(side + "_module", side + " module");
		}
	}

	@Test
	void theGuideGeneratesAManualFlowBetweenTwoTables() {
		FlowFixture.home();
		DynamicObject solution = FlowFixture.solution("F26");
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		// The link's dum_link refers to the id and number F26_DB, and the name F26 database is
		// what step one shows as the source system.
		type.set("id", "F26_DB");
		type.set("number", "F26_DB");
		type.set("name", "F26 database");
		FlowFixture.save(type);
		// The link is saved first and its key goes into the data source's dblink, and both tables
		// hang off this one data source.
		long source = FlowFixture.save("isc_data_source", "F26_DS", Map.of("dblink", FlowFixture.save("isc_database_link", "f26db", Map.of("dum_link", "F26_DB"))));
		for (String table : new String[] { "F26_SRC", "F26_TAR" }) {
			DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
			meta.set("number", table);
			meta.set("name", table);
			meta.set("type", "TABLE");
			meta.set("table_name", table);
			meta.set("group", source);
			// Each table gets ID as a bigint primary key and NAME as varchar(50).
			for (String[] p : new String[][] { { "ID", "bigint" }, { "NAME", "varchar(50)" } }) {
				DynamicObject prop = meta.getDynamicObjectCollection("prop_entryentity").addNew();
				prop.set("prop_name", p[0]);
				prop.set("prop_label", p[0]);
				prop.set("data_type", p[1]);
				prop.set("is_primary_key", "ID".equals(p[0]));
			}
			FlowFixture.save(meta);
		}
		FormView list = FlowFixture.menu("iscx_run_iscx_guide_resource");
		list.invokeOperation("new_guide");
		FormView step = list.getChild("iscx_guide_step");
		FormView base = step.getChild("iscx_guide_baseinfo");
		// Moving on with nothing filled stops on a message about the required fields of the flow
		// information.
		step.invokeOperation("nextstep");
		assertEquals("请先填写数据流信息的必填字段", step.getMessages().get(0));

		fillBaseInfo(base, "F26_FLOW", "F26 flow", solution, "F26_SRC", "F26_TAR");
		// Picking the source object fills src_system with the connection type's name.
		assertEquals("F26 database", base.getModel().getValue("src_system"));
		step.invokeOperation("nextstep");

		FormView detail = step.getChild("iscx_guide_resourcedetail");
		List<Object> types = new ArrayList<>();
		// restype values are gathered in row order, so the assertion checks order as well as
		// content.
		for (DynamicObject row : detail.getModel().getEntryEntity("entryentity")) {
			types.add(row.get("restype"));
		}
		// A table target yields six resources: source and target data models, a query, a manual
		// start, a field mapping and a target data action.
		assertEquals(List.of("来源数据模型", "目标数据模型", "数据查询", "人工启动", "字段映射", "目标数据操作"), types, detail.getMessages().toString());
		DynamicObject flowRow = detail.getModel().getEntryEntity("mainentity").get(0);
		Map<String, Object> details = ResourceUtil.getDetailsByResId(flowRow.getLong("resid_m"));
		// The generated flow's details hold four nodes under define.
		assertEquals(4, ((List<?>) ((Map<?, ?>) details.get("define")).get("nodes")).size());

		((EntryGrid) detail.getControl("mainentity")).clickHyperLink("action_m", 1);
		// The hyperlink on the second main row opens the trigger form, and saving it with a name
		// and log level must close it.
		FormView trigger = detail.getChild("iscx_data_flow_trigger");
		trigger.getModel().setValue("name", "F26 trigger");
		trigger.getModel().setValue("log_level", "ERROR");
		trigger.invokeOperation("save");
		assertTrue(trigger.isClosed(), trigger.getMessages().toString());
		// Once the trigger is saved, its main row shows status C.
		assertEquals("C", detail.getModel().getEntryEntity("mainentity").get(1).get("status_m"));

		step.invokeOperation("close");
		// Closing asks for confirmation, and Yes keeps the guide, listed as data_flow_guide_ plus
		// the flow number.
		step.answerConfirm(MessageBoxResult.Yes);
		assertTrue(FlowFixture.numbers(list).contains("data_flow_guide_F26_FLOW"), FlowFixture.numbers(list).toString());
		DynamicObject flow = BusinessDataServiceHelper.loadSingle("iscx_resource", new QFilter[] { new QFilter("number", "=", "F26_FLOW") });
		// The flow is saved into the chosen solution's catalog.
		assertEquals(solution.getPkValue(), flow.get("catalog_id"));

		// the saved guide opens again at its resources, which it does not generate again
		BillList guides = list.getControl("billlistap");
		// The kept guide is found by its number, and its restored first main row must carry the id
		// of the flow loaded above.
		guides.clickHyperLink("number", FlowFixture.indexOf(guides, "data_flow_guide_F26_FLOW"));
		FormView again = list.getChild("iscx_guide_step");
		DynamicObject restored = again.getChild("iscx_guide_resourcedetail").getModel().getEntryEntity("mainentity").get(0);
		assertEquals(flow.getLong("id"), restored.getLong("resid_m"));
		again.invokeOperation("close");
		assertTrue(again.isClosed());
	}

	/** A target view becomes a query model, which gets no target data action, and the flow is still built. */
	@Test
	void aTargetViewGetsNoDataActionAndTheFlowIsStillBuilt() {
		FlowFixture.home();
		// Here the link names H2 as its dum_link, and no connection type is created.
		long source = FlowFixture.save("isc_data_source", "G26_DS", Map.of("dblink", FlowFixture.save("isc_database_link", "g26db", Map.of("dum_link", "H2"))));
		for (String table : new String[] { "G26_SRC", "G26_VIEW" }) {
			DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
			meta.set("number", table);
			// Only G26_VIEW is typed VIEW; both schemas get the same full_name pattern and
			// view_sql_tag.
			meta.set("type", table.endsWith("VIEW") ? "VIEW" : "TABLE");
			meta.set("table_name", table);
			meta.set("full_name", table);
			meta.set("view_sql_tag", "select ID from G26_SRC");
			meta.set("group", source);
			DynamicObject prop = meta.getDynamicObjectCollection("prop_entryentity").addNew();
			prop.set("prop_name", "ID");
			prop.set("prop_label", "ID");
			prop.set("data_type", "bigint");
			prop.set("is_primary_key", true);
			FlowFixture.save(meta);
		}
		FormView list = FlowFixture.menu("iscx_run_iscx_guide_resource");
		list.invokeOperation("new_guide");
		FormView step = list.getChild("iscx_guide_step");
		FormView base = step.getChild("iscx_guide_baseinfo");
		fillBaseInfo(base, "G26_FLOW", "G26 flow", FlowFixture.solution("G26"), "G26_SRC", "G26_VIEW");
		step.invokeOperation("nextstep");

		FormView detail = step.getChild("iscx_guide_resourcedetail");
		List<Object> types = new ArrayList<>();
		detail.getModel().getEntryEntity("entryentity").forEach(row -> types.add(row.get("restype")));
		// With a view as target, the list stops after the field mapping: five entries and no
		// target data action.
		assertEquals(List.of("来源数据模型", "目标数据模型", "数据查询", "人工启动", "字段映射"), types, detail.getMessages().toString());
		DynamicObject flow = BusinessDataServiceHelper.loadSingle("iscx_resource", new QFilter[] { new QFilter("number", "=", "G26_FLOW") });
		// The first main row already holds the flow resource before the guide is closed.
		assertEquals(flow.getLong("id"), detail.getModel().getEntryEntity("mainentity").get(0).getLong("resid_m"));
		step.invokeOperation("close");
		step.answerConfirm(MessageBoxResult.Yes);
		BillList guides = list.getControl("billlistap");
		guides.clickHyperLink("number", FlowFixture.indexOf(guides, "data_flow_guide_G26_FLOW"));
		// The reopened guide's resource detail shows the same flow id.
		FormView again = list.getChild("iscx_guide_step").getChild("iscx_guide_resourcedetail");
		assertEquals(flow.getLong("id"), again.getModel().getEntryEntity("mainentity").get(0).getLong("resid_m"));
	}
}
