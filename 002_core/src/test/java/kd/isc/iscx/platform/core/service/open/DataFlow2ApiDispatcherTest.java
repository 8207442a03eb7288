/*
 * Builds a struct model, a public API event of array type over it, and a data flow OA_T whose
 * first node is that event. Enabling the flow's trigger must publish a custom API record, stored
 * under the trigger's id, with the URL, handler, body and response parameters checked here. A call
 * that carries the API's number then reaches the dispatcher and is refused by the licence, and
 * disabling marks the record disabled. The @AfterEach hook clears the request set during the test.
 */
package kd.isc.iscx.platform.core.service.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;

/** C5: enabling a public API event publishes the API; a call names its trigger by the API number of the request. */
class DataFlow2ApiDispatcherTest {

	/**
	 * Clears the request after each test so that no later test sees the API request set here.
	 */
	@AfterEach
	void leave() {
		ServiceApiContext.setRequest(null);
	}

	@Test
	void enablingPublishesTheApiAndACallStartsItsTrigger() {
		StoreFixture.login();
		// code is a required string and qty a long; in the published API they become String with
		// must 1 and Long with must 0.
		long model = LinkedDatabase.resource("DataModel.Struct", "OA_ROW", Map.of("fields", List.of(
				Map.of("field", "code", "data_type", "string", "is_required", true), Map.of("field", "qty", "data_type", "long"))));
		// Because is_array is true, the API body wraps the rows in a $batch parameter.
		long event = LinkedDatabase.resource("EventModel.API", "OA_API", Map.of("data_model", LinkedDatabase.ref(model), "is_public", true, "is_array", true));
		// Node 1 is the event and node 2 has no event.
		DataFlowDefine define = DataFlowDefine.get(DataFlowFixture.define("OA_T", event, new Object[0], Map.of(),
				DataFlowFixture.node("1", event), DataFlowFixture.node("2", null)));

		// enabling runs behind the licence check of DataFlowEngine.enable
		define.getTrigger().enable();
		// The custom API record is loaded by the trigger's id, so enabling stores it under that
		// id.
		DynamicObject api = BusinessDataServiceHelper.loadSingle(define.getDataFlowTriggerId(), "openapi_customapi");
		assertEquals("/v2/iscx/data_flow/OA_T", api.getString("urlformat"));
		assertEquals(DataFlow2ApiDispatcher.class.getName() + ".route", api.getString("classname") + "." + api.getString("methodname"));
		List<String> inputs = new ArrayList<>();
		for (DynamicObject e : api.getDynamicObjectCollection("bodyentryentity")) {
			// Each body parameter reads as level, name, :type, then must; for example
			// 2code:String1 is level 2, code, String, required.
			inputs.add(e.getInt("body_level") + e.getString("paramname") + ":" + e.getString("paramtype") + e.getString("must"));
		}
		// The $batch struct sits at level 1 and the row fields sit under it at level 2.
		assertEquals(List.of("1$batch:Struct0", "2code:String1", "2qty:Long0"), inputs);
		assertEquals("Long", api.getDynamicObjectCollection("respentryentity").get(0).getString("respparamtype"));

		// The request carries the API number, by which the dispatcher finds the trigger.
		ServiceApiContext.setRequest(new OpenApiRequest<>(new ServiceApiData(api.getString("number"))));
		// The body is a batch of one row with code A.
		CustomApiResult<Object> result = new DataFlow2ApiDispatcher().route(Map.of("$batch", List.of(Map.of("code", "A"))));
		// the trigger is found and its stream refused by the licence
		assertFalse(result.getStatus());
		assertEquals("500", result.getErrorCode());
		assertTrue(result.getMessage().contains("许可"), result.getMessage());

		// Disabling keeps the API record but sets status D and enable 0.
		define.getTrigger().disable();
		api = BusinessDataServiceHelper.loadSingle(define.getDataFlowTriggerId(), "openapi_customapi");
		assertEquals("D", api.getString("status"));
		assertEquals("0", api.getString("enable"));
	}
}
