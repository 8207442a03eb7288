/*
 * Runs a flow whose target connector is created without an ITEM table, so the stream ends in state
 * F. In the stream list, the failed row's state cell is red. Its diagram is read-only, with node 3
 * failed and one failure counted in the node title, and its error list has one entry. After the
 * table is created, a retry runs in the background, so the test polls until the state is S and
 * then checks the copied row. A second retry on the succeeded stream is refused. state() reloads
 * the stream record on each call, so every poll sees the stored state.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.FlowFixture;

/** F22: the streams of the data flows are watched in their list: a failed one shows red, opens its diagram where it failed, and is retried. */
class WatchDataStreamsTest {

	@Test
	void aFailedStreamShowsWhereItFailedAndIsRetried() throws InterruptedException {
		FlowFixture.home();
		long flow = FlowFixture.pullFlow("F22");
		long src = FlowFixture.connector("f22src", "CREATE TABLE ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))", "INSERT INTO ITEM VALUES (1, 'one')");
		long tar = FlowFixture.connector("f22tar");
		long stream = FlowFixture.run(FlowFixture.publish(FlowFixture.trigger("F22_T", flow, "src", src, "tar", tar)), Map.of());
		assertEquals("F", state(stream));

		FormView list = FlowFixture.menu("iscx_run_iscx_data_stream");
		BillList rows = list.getControl("billlistap");
		int row = FlowFixture.indexOf(rows, BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream").getString("number"));
		boolean red = false;
		// The flag is OR-ed over all styles, so one matching style on this row's state cell is
		// enough, and styles of other rows or fields are ignored.
		for (CellStyle s : rows.getCellStyles()) {
			red |= s.getRow() == row && "state".equals(s.getFieldKey()) && "rgb(251,35,35)".equals(s.getForeColor());
		}
		assertTrue(red);

		rows.clickHyperLink("number", row);
		FormView diagram = list.getChild("iscx_res_df_flow_diagram");
		// Nodes are keyed by their id exactly as the control returns it, so the Integer keys 1 and
		// 3 below only match ids held as Integer.
		Map<Object, Map<?, ?>> nodes = new HashMap<>();
		for (Object n : (List<?>) ((Map<?, ?>) ((Map<?, ?>) ((CustomControl) diagram.getControl("editor")).getData()).get("define")).get("nodes")) {
			nodes.put(((Map<?, ?>) n).get("id"), (Map<?, ?>) n);
		}
		assertEquals("completed", nodes.get(1).get("state"));
		assertEquals("failed", nodes.get(3).get("state"));
		// The title of the failed node includes a failure count of 1, for one failed run.
		assertTrue(String.valueOf(nodes.get(3).get("title")).contains("失败次数：1"), nodes.toString());
		assertEquals(Boolean.TRUE, ((Map<?, ?>) ((CustomControl) diagram.getControl("editor")).getData()).get("isReadOnly"));
		diagram.invokeOperation("view_error");
		assertEquals(1, FlowFixture.numbers(diagram.getChild("bos_list")).size());

		// Creating the missing target table before retrying is what lets the retried stream
		// succeed.
		FlowFixture.scalar("f22tar", "CREATE TABLE ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))");
		rows.selectRows(row, true);
		list.invokeOperation("retry");
		assertTrue(list.getMessages().contains("本次重试操作一共提交了1个数据流的后台任务，请稍候刷新列表查看状态。"), list.getMessages().toString());
		// The retry runs asynchronously, so the state is polled up to 100 times with 50 ms sleeps,
		// about 5 seconds at most, before the final assertion.
		for (int i = 0; i < 100 && !"S".equals(state(stream)); i++) {
			Thread.sleep(50);
		}
		assertEquals("S", state(stream));
		assertEquals("one", FlowFixture.scalar("f22tar", "SELECT NAME FROM ITEM WHERE ID = 1"));
		// The stream is now in state S, so this second retry is refused with a message.
		list.invokeOperation("retry");
		assertTrue(list.getMessages().contains("只有失败、创建中的任务支持重试。"), list.getMessages().toString());

		// the stream's own form shows the micro programs of its flow
		list.invokeOperation("modify");
		FormView bill = list.getChild("iscx_data_stream");
		// micro_program shows only "...", while micro_program_tag holds the full program text,
		// which begins with "flow ".
		assertEquals("...", bill.getModel().getValue("micro_program"));
		assertTrue(String.valueOf(bill.getModel().getValue("micro_program_tag")).startsWith("flow "), bill.getModel().getValue("micro_program_tag").toString());
	}

	private static String state(long stream) {
		return BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream").getString("state");
	}
}
