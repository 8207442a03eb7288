/*
 * Builds DataFlowDefine objects straight from saved definition records to check how a diagram
 * becomes a flow. One API event over a one-field struct model is stored for the class. Each test
 * saves a definition whose diagram edges are given as "from-to" strings, then either expects a
 * refusal or inspects the nodes, outgoing edges and reachability of the resulting flow.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static kd.isc.iscx.platform.core.res.DataFlowFixture.define;
import static kd.isc.iscx.platform.core.res.DataFlowFixture.node;
import static kd.isc.iscx.platform.core.res.DataFlowFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.trigger.ApiEventTrigger;

/** The diagram of a published data flow becomes the flow its streams run, or is refused. */
class DataFlowParserTest {
	/**
	 * Id of the FP_EVENT API resource, which is the event of every definition here and the
	 * resource of node 1.
	 */
	private static long eventId;

	@BeforeAll
	static void apiEvent() {
		StoreFixture.login();
		long model = save("iscx_resource", "FP_ROW", Map.of("type", "DataModel.Struct", "details_tag",
				Map.of("fields", List.of(Map.of("field", "code", "data_type", "string")))));
		eventId = save("iscx_resource", "FP_EVENT", Map.of("type", "EventModel.API", "details_tag", Map.of("data_model", Map.of("id", model))));
	}

	@Test
	void aDiagramWithACycleIsRefused() {
		// Edges 2-3 and 3-2 form a cycle, so building fails with a message that names the cycle.
		long id = define("FP_CYCLE", eventId, new Object[0], Map.of(), List.of("1-2", "2-3", "3-2", "3-4"),
				node("1", eventId), node("2", null), node("3", null), node("4", null));
		IscBizException e = assertThrows(IscBizException.class, () -> build(id));
		assertTrue(e.getMessage().contains("环"), e.getMessage());
	}

	@Test
	void aValidDiagramBecomesTheFlowOfItsNodesAndEdges() {
		// Node 1 splits to 2 and 3, both join at 4, and the edge 2-4 appears twice.
		DataFlowDefine def = build(define("FP_SPLIT", eventId, new Object[0], Map.of(), List.of("1-2", "1-3", "2-4", "3-4", "2-4"),
				node("1", eventId), node("2", null), node("3", null), node("4", null)));
		Flow flow = def.getFiberFlow();
		// Nodes keep the order in which the diagram lists them.
		assertEquals(List.of("1", "2", "3", "4"), List.copyOf(flow.getNodes().keySet()));
		// The duplicate 2-4 edge is kept once, so node 2 has a single outgoing edge.
		assertEquals(1, flow.getNode("2").getOutGoing().size());
		assertTrue(flow.getRoot().getGraph().reach("1", "4"));
		// 2 and 3 sit on parallel branches, so neither reaches the other.
		assertFalse(flow.getRoot().getGraph().reach("2", "3"));
		// An API event resource yields an ApiEventTrigger.
		assertTrue(def.getTrigger() instanceof ApiEventTrigger);
	}

	/**
	 * Constructs the definition directly from the loaded record, so each call parses the diagram
	 * anew.
	 */
	private static DataFlowDefine build(long id) {
		return new DataFlowDefine(BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_define"));
	}
}
