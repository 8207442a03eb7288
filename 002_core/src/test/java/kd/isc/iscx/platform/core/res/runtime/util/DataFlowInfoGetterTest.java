/*
 * Checks the feature and description strings that the white-list getter builds for an
 * iscx_resource row. A data flow is described by its event resource and its connectors, and a
 * script mapping by its input and output models. The getter is looked up through ServiceLoader,
 * and each collect call fills fresh builders.
 */
package kd.isc.iscx.platform.core.res.runtime.util;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscx.platform.core.res.StoreFixture;

/** C28: what the licence white list is told of a data flow (its event and connectors) and of a data handler (its models). */
class DataFlowInfoGetterTest {

	private static String[] collect(long resourceId) {
		// Takes the first DataFlowInfoGetter on the service path and fails if there is none.
		IscWhiteListUtil.DataFlowInfoGetter getter = ServiceLoader.load(IscWhiteListUtil.DataFlowInfoGetter.class).findFirst().orElseThrow();
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		getter.collect(BusinessDataServiceHelper.loadSingle(resourceId, "iscx_resource"), feature, description);
		return new String[] { feature.toString(), description.toString() };
	}

	@Test
	void aFlowIsDescribedByItsEventAndConnectorsAndAHandlerByItsModels() {
		StoreFixture.login();
		long in = model("DataModel.Struct", "WL_IN", "code:string");
		long out = model("DataModel.Struct", "WL_OUT", "code:string");
		long event = resource("EventModel.API", "WL_API", row("data_model", ref(in)));
		long flow = resource("DataWeaver.DataFlow", "WL_FLOW", row("define", row("nodes", List.of(row("id", "1", "details", row("resource", ref(event))))),
				"connectors", List.of(row("connector_number", "src", "connector_type", "H2", "connector_name", "erp"),
						row("connector_number", "tar", "connector_type", "MySQL", "connector_name", "crm"))));
		// Feature: the event id, then one line per connector giving its type, a tab and its
		// number, in declared order.
		assertEquals(event + "\nH2\tsrc\nMySQL\ttar", collect(flow)[0]);
		// Description: the event as type:number, then each connector type followed by an empty
		// colon, all joined by semicolons.
		assertEquals("EventModel.API:WL_API;H2:;MySQL:", collect(flow)[1]);

		long mapping = resource("DataMapping.ScriptMapping", "WL_MAP", row("input", ref(in), "output", ref(out), "default_script_tag", "tar.code = src.code"));
		String[] handler = collect(mapping);
		// For a handler the feature is the input and output model ids, joined by a comma.
		assertEquals(in + "," + out, handler[0]);
		// Both models are listed in input, output order, separated by a semicolon and a space.
		assertEquals("WL_IN［WL_IN］/ DataModel.Struct; WL_OUT［WL_OUT］/ DataModel.Struct", handler[1]);
	}
}
