/*
 * Runs a flow twice with a target connector created without an ITEM table, so both streams fail at
 * node 3. It then opens the error logs of both streams from the stream list. download_txt needs
 * exactly one selected row, and download_zip obeys the isc.allow.max.export system property or
 * else returns one zip entry per log. The form of a log lists the fiber's variables and draws the
 * diagram with node 1 completed and node 3 failed. Its node details open on the F23_SAVE resource.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.FlowFixture;

/** F23: the error logs of a failed stream are read in their list and form, drawn on the flow's diagram and downloaded as text or zip. */
class ReadStreamErrorLogsTest {

	@Test
	void theLogsOfAFailedStreamAreReadDrawnAndDownloaded() throws IOException {
		FlowFixture.home();
		long flow = FlowFixture.pullFlow("F23");
		long src = FlowFixture.connector("f23src", "CREATE TABLE ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))", "INSERT INTO ITEM VALUES (1, 'one'), (2, 'two')");
		long tar = FlowFixture.connector("f23tar");
		long define = FlowFixture.publish(FlowFixture.trigger("F23_T", flow, "src", src, "tar", tar));
		// Two runs of the same definition give two streams, and selecting both puts one log row
		// per stream in the list, two in all.
		String number = BusinessDataServiceHelper.loadSingle(FlowFixture.run(define, Map.of()), "iscx_data_stream").getString("number");
		String other = BusinessDataServiceHelper.loadSingle(FlowFixture.run(define, Map.of()), "iscx_data_stream").getString("number");
		FormView streams = FlowFixture.menu("iscx_run_iscx_data_stream");
		BillList streamRows = streams.getControl("billlistap");
		streamRows.selectRows(FlowFixture.indexOf(streamRows, number), true);
		streamRows.selectRows(FlowFixture.indexOf(streamRows, other), true);
		streams.invokeOperation("view_log");
		FormView list = streams.getChild("bos_list");
		BillList rows = list.getControl("billlistap");
		assertEquals(2, rows.getCurrentListAllRowCollection().size());

		list.invokeOperation("download_txt");
		// Nothing is selected at this point, so download_txt is refused; it needs a single row.
		assertTrue(list.getMessages().contains("只能选择一行"), list.getMessages().toString());
		rows.selectRows(0, true);
		list.invokeOperation("download_txt");
		// getOpenedUrls keeps the URLs in the order they were opened, so index 0 is this text file
		// and index 1 below is the zip.
		String text = new String(FlowFixture.download(list.getOpenedUrls().get(0)), StandardCharsets.UTF_8);
		// The text carries the log as JSON fields, namely node 3 and a stream number starting with
		// S, plus the ITEM(ITEM) label of the failed record's variable.
		assertTrue(text.contains("\"node_id\":\"3\"") && text.contains("\"stream_number\":\"S") && text.contains("ITEM(ITEM)"), text);

		rows.selectRows(1, true);
		// Lowering the limit to 1 makes the two selected rows too many. The finally block clears
		// the property so the next export and later tests run without it.
		System.setProperty("isc.allow.max.export", "1");
		try {
			list.invokeOperation("download_zip");
			assertTrue(list.getMessages().contains("最大支持1行的导出。"), list.getMessages().toString());
		} finally {
			System.clearProperty("isc.allow.max.export");
		}
		// Without the property, the same two selected rows are exported as one zip with an entry
		// per log.
		list.invokeOperation("download_zip");
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FlowFixture.download(list.getOpenedUrls().get(1))))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				entries.add(e.getName());
			}
		}
		assertEquals(2, entries.size());
		// Each entry name starts with its stream number and a dash. The entry order is not fixed,
		// so either of the two may belong to the first stream.
		assertTrue(entries.get(0).startsWith(number + "-") || entries.get(1).startsWith(number + "-"), entries.toString());

		// the form of a log shows the records of the fiber and draws it on the flow's diagram
		rows.clearSelection();
		rows.selectRows(0, true);
		list.invokeOperation("modify");
		FormView log = list.getChild("iscx_data_stream_log");
		assertEquals("ITEM", log.getModel().getEntryEntity("variables").get(0).getString("number"));
		log.invokeOperation("flow_diagram");
		// The diagram control's data is a map whose define.nodes list holds, for each node, its id
		// and its run state.
		Map<?, ?> data = (Map<?, ?>) ((CustomControl) log.getChild("iscx_res_df_flow_diagram").getControl("editor")).getData();
		List<String> states = new ArrayList<>();
		for (Object n : (List<?>) ((Map<?, ?>) data.get("define")).get("nodes")) {
			states.add(((Map<?, ?>) n).get("id") + ":" + ((Map<?, ?>) n).get("state"));
		}
		assertTrue(states.contains("1:completed") && states.contains("3:failed"), states.toString());
		log.invokeOperation("show_node_details");
		assertEquals(FlowFixture.resourceId("F23_SAVE"), Long.parseLong(String.valueOf(log.getChild("iscx_res_ds_table_action").getFormShowParameter().getCustomParam("id"))));
	}
}
