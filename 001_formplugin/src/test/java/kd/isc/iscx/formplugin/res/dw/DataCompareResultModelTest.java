/*
 * Opens a new data compare editor once the home form is set up, and checks that its output already
 * points at the built-in result model. It then loads that model by the same id through
 * ResourceUtil and checks its number and its field names in order.
 */
package kd.isc.iscx.formplugin.res.dw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

class DataCompareResultModelTest {

	/** The built-in result model is imported from its data package when a new data compare is first opened. */
	@Test
	void aNewDataCompareWritesToTheBuiltInResultModel() {
		// Called for its setup only; the home view is not used.
		FormFixture.home();
		FormShowParameter p = new FormShowParameter();
		p.setFormId("iscx_res_dw_data_compare");
		FormView editor = FormView.open(p);
		DynamicObject output = (DynamicObject) editor.getModel().getValue("output");
		assertEquals(1829619738544741376L, output.getLong("id"));

		AbstractDataModel model = ResourceUtil.getResource(1829619738544741376L);
		assertEquals("RESULT_OF_DATA_COMPARE", model.getNumber());
		List<String> fields = new ArrayList<>();
		// Names are collected in the model's order, so the list comparison checks the order as
		// well.
		for (Field f : model.getDataType().getFields()) {
			fields.add(f.getName());
		}
		assertEquals(List.of("id", "state", "field", "real_value", "mem_value"), fields);
	}
}
