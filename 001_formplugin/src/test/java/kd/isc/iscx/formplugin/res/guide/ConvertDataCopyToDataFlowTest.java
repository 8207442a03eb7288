/*
 * Builds a data-copy scheme by hand with FlowFixture: a connection type, and for each side a
 * database link, data source and metadata schema. It adds one ID-to-ID mapping and two start
 * schemes, one pushing through MQ and one manual. It then drives the dc_2_df form from the guide
 * list three times: with nothing picked, with both schemes, where MQ is refused, and with the
 * manual one alone, which yields a data flow whose resources can be listed. Once closed, the
 * conversion appears in the guide list and reopens with trans disabled.
 */
package kd.isc.iscx.formplugin.res.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.platform.core.res.CatalogType;

/** F27: the start schemes of a data-copy scheme are converted into data flows, MQ pushes refused, and the conversion is kept as a guide. */
class ConvertDataCopyToDataFlowTest {

	@Test
	void aManualStartSchemeBecomesADataFlow() {
		FlowFixture.home();
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		// The connection type is saved under the id F27_H2, which each database link names as its
		// dum_link.
		type.set("id", "F27_H2");
		type.set("name", "H2");
		FlowFixture.save(type);
		DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		copy.set("number", "F27_COPY");
		copy.set("name", "F27 copy");
		// Source and target get the same setup, differing only in their numbers and in-memory H2
		// URL.
		for (String side : new String[] { "source", "target" }) {
			// save with a form, number and fields returns the new record's primary key, which
			// loadSingle reads back as a full link.
			DynamicObject link = BusinessDataServiceHelper.loadSingle(FlowFixture.save("isc_database_link", "f27" + side, Map.of("dum_link", "F27_H2",
					"database_type", "H2", "url", "jdbc:h2:mem:f27" + side)), "isc_database_link");
			long source = FlowFixture.save("isc_data_source", "F27_" + side, Map.of("dblink", link.getPkValue()));
			DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
			meta.set("number", "F27_" + side);
			meta.set("table_name", "F27_" + side);
			meta.set("type", "TABLE");
			meta.set("group", source);
			// ID is the only property of each schema and its primary key.
			DynamicObject prop = meta.getDynamicObjectCollection("prop_entryentity").addNew();
			prop.set("prop_name", "ID");
			prop.set("data_type", "bigint");
			prop.set("is_primary_key", true);
			// The copy refers to the data source through data_source or data_target and to the
			// schema through source_schema or target_schema.
			copy.set("data_" + side, source);
			copy.set(side + "_schema", FlowFixture.save(meta));
		}
		DynamicObject mapping = copy.getDynamicObjectCollection("mapping_entries").addNew();
		mapping.set("mapping_tar_column", "ID");
		mapping.set("mapping_src_column", "ID");
		// The single ID mapping is marked as the candidate key.
		mapping.set("candidate_key", true);
		long copyId = (Long) FlowFixture.save(copy);
		// Both schemes are manual starts of the same copy; only this one sets target_protocal to
		// MQ.
		FlowFixture.save("isc_data_copy_trigger", "F27_MQ", Map.of("data_copy", copyId, "trigger_type", "manual", "target_protocal", "MQ"));
		FlowFixture.save("isc_data_copy_trigger", "F27_MANUAL", Map.of("data_copy", copyId, "trigger_type", "manual", "batch_size", 10));
		// A system catalog under an industry catalog gives the module catalogs below their parent.
		DynamicObject system = FormFixture.catalog("F27_SYS", CatalogType.System, FormFixture.catalog("F27_IND", CatalogType.Industry, null));

		FormView guides = FlowFixture.menu("iscx_run_iscx_guide_resource");
		// dc_2_df opens the conversion form as a child of the guide list.
		guides.invokeOperation("dc_2_df");
		FormView form = guides.getChild("iscx_dc_to_data_stream");
		// Running trans with no copy chosen only reports that a start scheme must be chosen.
		form.invokeOperation("trans");
		assertEquals("请选择启动方案。", form.getMessages().get(0));
		((BasedataEdit) form.getControl("isc_data_copy")).click();
		FormView copies = form.getChild("bos_listf7");
		((BillList) copies.getControl("billlistap")).selectRows(FlowFixture.indexOf(copies.getControl("billlistap"), "F27_COPY"), true);
		// Returning the copy from the list fills one entry row per start scheme, which gives 2.
		copies.invokeOperation("returndata");
		assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
		form.getModel().setValue("src_module", FormFixture.catalog("F27_SRC", CatalogType.Module, system).getPkValue());
		form.getModel().setValue("tar_module", FormFixture.catalog("F27_TAR", CatalogType.Module, system).getPkValue());
		form.getModel().setValue("solution_catalog", FlowFixture.solution("F27").getPkValue());
		form.invokeOperation("trans");
		// With both rows present, trans reports that MQ as the target push mode is not yet
		// supported, as the second message.
		assertTrue(form.getMessages().get(1).startsWith("暂未支持【目标数据推送方式为MQ】"), form.getMessages().toString());

		// the start schemes picked again: the manual one alone
		((EntryGrid) form.getControl("entryentity")).selectRows(0);
		((BasedataEdit) form.getControl("isc_data_copy_trigger")).click();
		FormView triggers = form.getChild("bos_listf7");
		((BillList) triggers.getControl("billlistap")).selectRows(FlowFixture.indexOf(triggers.getControl("billlistap"), "F27_MANUAL"), true);
		// The manual scheme replaces the scheme of the selected first row before trans runs again.
		triggers.invokeOperation("returndata");
		form.invokeOperation("trans");
		DynamicObject row = form.getModel().getEntryEntity("entryentity").get(0);
		// The row's errorstr becomes the assertion message when the status isn't success.
		assertEquals("success", row.get("status"), row.getString("errorstr"));
		assertEquals("DataWeaver.DataFlow", row.getDynamicObject("tar_dataflow").getString("type.number"));
		((EntryGrid) form.getControl("entryentity")).clickHyperLink("viewres", 0);
		// The viewres link opens a list of the generated resources, which must include F27_source
		// and F27_target.
		assertTrue(FlowFixture.numbers(form.getChild("bos_list")).containsAll(List.of("F27_source", "F27_target")), FlowFixture.numbers(form.getChild("bos_list")).toString());

		// the conversion is kept as a guide, which opens again read-only
		form.close();
		// The list is refreshed so that the newly kept guide shows.
		guides.invokeOperation("refresh");
		int guide = 0;
		// Finds the guide row whose number ends with _F27_COPY; if none matches, the index runs
		// past the list and get throws.
		while (!FlowFixture.numbers(guides).get(guide).endsWith("_F27_COPY")) {
			guide++;
		}
		((BillList) guides.getControl("billlistap")).clickHyperLink("number", guide);
		FormView again = guides.getChild("iscx_dc_to_data_stream");
		assertEquals("success", again.getModel().getEntryEntity("entryentity").get(0).get("status"));
		// The reopened guide keeps its success status and has trans disabled.
		assertFalse(again.isEnabled("trans"));
	}
}
