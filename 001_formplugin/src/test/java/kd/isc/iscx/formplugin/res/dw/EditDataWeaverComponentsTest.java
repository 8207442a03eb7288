/*
 * Covers the filter, filterX, compare and comb init editors in the DataWeaver group. The filter
 * test loops over both filter forms: it checks which context variables the script editor offers
 * with and without connection_required, then saves a script and evaluates the parsed condition.
 * The compare test checks the candidate key rule and the default output, and then that a comb init
 * outputs its comb.
 */
package kd.isc.iscx.formplugin.res.dw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.res.EditorFixture;
import kd.isc.iscx.platform.core.res.meta.dw.DataCombInit;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompare;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilter;

/** F18: the data-weaver editors (filter, filterX, compare, comb init) save components their parser reads. */
class EditDataWeaverComponentsTest {

	@Test
	void filtersOfferTheirRecordOrBatchWithOrWithoutTheConnection() {
		DynamicObject module = EditorFixture.module("f18f");
		DynamicObject orders = EditorFixture.struct("f18.orders", module, "fid", "long", "fqty", "int");
		for (String form : new String[] { "iscx_res_dw_data_filter", "iscx_res_dw_data_filterx" }) {
			FormView editor = EditorFixture.open("DataWeaver", form, module);
			editor.getModel().setValue("name", "F18 " + form);
			editor.getModel().setValue("data_model", orders.getPkValue());
			// filterX passes the whole batch as $batch, while filter passes one record as $data.
			String records = form.endsWith("x") ? "$batch" : "$data";
			editor.getControl("btn_open_script_editor").click();
			FormView script = editor.getChild("isc_script_editor");
			assertEquals(List.of(records), script.getFormShowParameter().getCustomParam("context_variables"));
			script.close();
			// Turning connection_required on adds $connection after the record variable; the
			// script editor is opened again to see the new parameters.
			editor.getModel().setValue("connection_required", true);
			editor.getControl("btn_open_script_editor").click();
			script = editor.getChild("isc_script_editor");
			assertEquals(List.of(records, "$connection"), script.getFormShowParameter().getCustomParam("context_variables"));
			List<?> tips = (List<?>) script.getFormShowParameter().getCustomParam("dynamic_tips");
			assertEquals(records, ((Map<?, ?>) tips.get(0)).get("text"));
			// Each form gets a script over its own variable; the values map holds both, so the
			// same map works for either: fqty 2 is over 1, and the batch length 2 is over 1, so
			// both give true.
			script.returnDataToParent(new HashMap<>(Map.of("remark", "big", "script", records.equals("$data") ? "$data.fqty > 1" : "$batch.length > 1")));
			script.close();
			DataFilter filter = EditorFixture.saved(editor);
			assertTrue(filter.isConnectionRequired());
			Map<String, Object> values = new HashMap<>(Map.of("$data", Map.of("fqty", 2), "$batch", List.of(1, 2)));
			assertEquals(true, filter.getCondition().eval(values));
		}
	}

	@Test
	void compareNeedsACandidateKeyAndCombInitReadsItsComb() {
		DynamicObject module = EditorFixture.module("f18c");
		DynamicObject orders = EditorFixture.struct("f18.orders2", module, "fid", "long", "fqty", "int");
		FormView editor = EditorFixture.open("DataWeaver", "iscx_res_dw_data_compare", module);
		editor.getModel().setValue("name", "F18 compare");
		editor.getModel().setValue("input", orders.getPkValue());
		editor.invokeOperation("auto_fill");
		editor.getModel().setValue("abort_fiber_when", "S");
		// The first save is refused for lack of a candidate key; marking row 0 (fid) lets the next
		// save pass.
		editor.invokeOperation("save");
		assertTrue(editor.getMessages().contains("单据需要设置候选键字段"), editor.getMessages().toString());
		editor.getModel().setValue("is_candidate_key", true, 0);
		DataCompare compare = EditorFixture.saved(editor);
		// output is never set, so the built-in RESULT_OF_DATA_COMPARE model is the default.
		assertEquals("RESULT_OF_DATA_COMPARE", compare.getOutput().getNumber());

		editor = EditorFixture.open("DataWeaver", "iscx_res_dw_data_comb_ini", module);
		editor.getModel().setValue("name", "F18 comb init");
		DynamicObject comb = EditorFixture.comb("f18c", module);
		editor.getModel().setValue("data_model", comb.getPkValue());
		// The comb init's output must be the comb chosen as its data_model.
		assertEquals(comb.getLong("id"), EditorFixture.<DataCombInit>saved(editor).getOutput().getId());
	}
}
