/*
 * Saves a disabled trigger for a timer flow over a linked-database table and drives enable and
 * disable through IscDataFlowServiceImpl. Each enable publishes the next version of the definition
 * before the licence refuses activation, so the test reads that version with DataFlowDefine.get
 * and checks what was copied from the trigger form. To test disabling, the test first activates
 * the published version and marks the trigger enabled itself, then expects disable to remove the
 * job and clear the flag. Class setup builds the connector, models, query, timer event and flow
 * resource that every trigger refers to.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.trigger.TimerEventTrigger;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;

/**
 * C2, C6: enabling a trigger through the data flow service publishes a new version of its
 * definition, which the licence then refuses to activate; disabling deactivates the newest version.
 */
class DataFlowTriggerEnableTest {
	/**
	 * Id of the iscx_connector record for the trigger_src database, bound to the trigger's src
	 * connector.
	 */
	private static long connector;
	/**
	 * Id of the TRG_TIMER event resource, which is the trigger's event model and node 1 of the
	 * flow.
	 */
	private static long timer;
	/**
	 * Id of the TRG_FLOW resource the trigger runs.
	 */
	private static long flow;

	@BeforeAll
	static void timerFlowOverATable() {
		StoreFixture.login();
		// connector returns the number of the record it creates, so the id is looked up by that
		// number.
		String number = LinkedDatabase.connector("trigger_src", "CREATE TABLE T_ITEM (CODE VARCHAR(20) PRIMARY KEY, TS TIMESTAMP)");
		connector = BusinessDataServiceHelper.loadSingle("iscx_connector", "id", new QFilter[] { new QFilter("number", "=", number) })
				.getLong("id");
		long params = LinkedDatabase.model("DataModel.Struct", "TRG_PARAMS", "code:string");
		long table = LinkedDatabase.model("DataModel.Table", "T_ITEM", "CODE:string:pk", "TS:datetime");
		// The query reads CODE from T_ITEM, uses TS as its timestamp field, and has no filters.
		long query = resource("DataExtract.DataQuery", "TRG_QUERY", Map.of("input", ref(params), "output", ref(table), "ts_field", "TS",
				"result_fields", List.of(row("field_name", "CODE")), "filters", List.of()));
		// The timer takes its data from the query and fires on the given cron schedule.
		timer = resource("EventModel.Timer", "TRG_TIMER", Map.of("data_provider", ref(query), "schedule", "0 0 0 1 1 ? 2099"));
		// Node 1 is the timer reading from src and node 2 is the end; the flow declares one
		// database-link connector named src.
		flow = resource("DataWeaver.DataFlow", "TRG_FLOW", Map.of(
				"define", Map.of("nodes", List.of(DataFlowFixture.node("1", timer, "$src", "src"), DataFlowFixture.node("2", null)),
						"edges", List.of(row("src_node_id", "1", "dst_node_id", "2"))),
				"connectors", List.of(row("connector_number", "src", "connector_type", "isc_database_link", "connector_name", "source"))));
	}

	/** A disabled trigger of the timer flow, as the trigger form saves it. */
	private static long trigger(String number) {
		// The trigger starts disabled, with 2 threads, 3 retries and intervals "1,5", all of which
		// the published version must carry.
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		t.set("number", number);
		t.set("name", number);
		t.set("data_flow", flow);
		t.set("event_model", timer);
		t.set("event_type", "EventModel.Timer");
		t.set("enable", "0");
		t.set("max_threads", 2);
		t.set("log_level", "ALL");
		t.set("max_retry_times", 3);
		t.set("retry_interval", "1,5");
		DynamicObject param = t.getDynamicObjectCollection("params").addNew();
		param.set("param_number", "code");
		// A script parameter, which evaluates to "A1" in the published version.
		param.set("param_value", "<%'A' + 1%>");
		DynamicObject cn = t.getDynamicObjectCollection("connectors").addNew();
		cn.set("connector_number", "src");
		cn.set("connector_type", "isc_database_link");
		// Binds the flow's src connector to the connector record made in setup.
		cn.set("connector_ref", connector);
		return (Long) SaveServiceHelper.save(new DynamicObject[] { t })[0];
	}

	/**
	 * Follows the trigger's data flow id to its definition, the version the starters read.
	 */
	private static DataFlowDefine newest(long trigger) {
		return DataFlowDefine.get(DataFlowTrigger.get(trigger).getDataFlowId());
	}

	@Test
	void enablingPublishesTheDefineAndIsRefusedByTheLicence() {
		long trigger = trigger("TRG_ON");
		// The service's enable fails with a message that names the licence.
		KDBizException refused = assertThrows(KDBizException.class, () -> new IscDataFlowServiceImpl().enable("TRG_ON"));
		assertTrue(refused.getMessage().contains("许可"), refused.getMessage());
		// No job is registered for the trigger, and it stays disabled.
		assertTrue(JobEngine.getJobsWithOwnerId(trigger).isEmpty());
		assertFalse(DataFlowTrigger.get(trigger).isEnabled());

		// the published version, read as the starters read it
		DataFlowDefine def = newest(trigger);
		// The first enable published version 1.
		assertEquals(1, def.getVesion());
		assertEquals(flow, def.getDataFlowResId());
		assertEquals("TRG_ON", def.getDataFlowTriggerNumber());
		assertEquals(timer, def.getEventModel().getId());
		assertEquals(connector, def.getConnector("src").getId());
		assertEquals("A1", def.evalParamValues().get("code"));
		assertInstanceOf(TimerEventTrigger.class, def.getTrigger());
		assertEquals(2, def.getMaxThreads());
		assertEquals(LoggerLevel.ALL, def.getLoggerLevel());
		assertEquals(3, def.getMaxRetryTimes());
		// Index 1 of "1,5" gives 5.
		assertEquals(5, def.getRetryInterval(1));
		// The published version itself stays inactive.
		assertFalse(def.isEnabled());

		// each enable publishes the next version
		assertThrows(KDBizException.class, () -> new IscDataFlowServiceImpl().enable("TRG_ON"));
		// The second refused enable still published version 2.
		assertEquals(2, newest(trigger).getVesion());
	}

	@Test
	void disablingDropsTheTimerAndMarksTheTriggerDisabled() {
		long trigger = trigger("TRG_OFF");
		assertThrows(KDBizException.class, () -> new IscDataFlowServiceImpl().enable("TRG_OFF"));
		// from behind the licence: the published version activated and the trigger marked enabled
		newest(trigger).getTrigger().enable();
		DynamicObject t = BusinessDataServiceHelper.loadSingle(trigger, "iscx_data_flow_trigger");
		t.set("enable", "1");
		// The record is marked enabled by hand, since the refused enable left it at "0".
		SaveServiceHelper.save(new DynamicObject[] { t });
		assertEquals(1, JobEngine.getJobsWithOwnerId(trigger).size());

		// Disabling removes the timer job and stores the trigger as disabled.
		new IscDataFlowServiceImpl().disable("TRG_OFF");
		assertTrue(JobEngine.getJobsWithOwnerId(trigger).isEmpty());
		assertFalse(DataFlowTrigger.get(trigger).isEnabled());
	}
}
