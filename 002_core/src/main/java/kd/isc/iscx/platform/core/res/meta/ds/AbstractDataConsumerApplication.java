/*
 * The single-row consumer application. It takes a connection, lets the subclass write one row and
 * return a response map, post-processes that response, and closes the connection. The static
 * handleResponse is shared with the batch version. It writes the action and the returned id back
 * onto the row, counts NOP results as omitted, and reports FAILED results on the execution. Action
 * names are compared with SaveDataType names without regard to case.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractDataApplication;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public abstract class AbstractDataConsumerApplication extends AbstractDataApplication {

	private Connector connector;
	private Field pk;

	AbstractDataConsumerApplication(Connector connector, AbstractDataConsumer consumer) {
		super(consumer);
		this.connector = connector;
		this.pk = consumer.getInput().getDataType().getPrimaryKey();
	}

	@Override
	protected Map<String, Object> invoke(Execution e,Map<String, Object> data) {
		// Closed in finally, so the connection is released even when the subclass or the response
		// handling throws.
		ConnectionWrapper cn = this.connector.getConnection();
		try {
			Map<String, Object> resp = invoke(e, cn, data);
			handleResponse(e,this.getDataHandler(), data, resp, this.pk);
			return resp;
		} finally {
			cn.close();
		}
	}

	/**
	 * The row is rewritten first, so that the failed-data exception raised later carries the row
	 * with "$action" and the id already set.
	 */
	static void handleResponse(Execution e, DataHandler h, Map<String, Object> data, Map<String, Object> resp, Field pk) {
		resetTargetData(data, resp, pk);
		handleOmittedAction(e, resp);
		handleFailedAction(e, resp, h, data);
	}

	/**
	 * A type of "nop" or "NOP" both match and add one to the execution's omitted count, and any
	 * other type is ignored here.
	 */
	private static void handleOmittedAction(Execution e, Map<String, Object> resp) {
		String action = D.s(resp.get("type"));
		if (SaveDataType.NOP.name().equalsIgnoreCase(action))
			FiberTask.incOmmitedCount(e);
	}

	private static void handleFailedAction(Execution e, Map<String, Object> resp,
			DataHandler h, Map<String, Object> data) {
		String action = D.s(resp.get("type"));
		// A failure does not throw here. It is reported through e.appFailed with the node id, the
		// node title, the handler's input model and the row.
		if (SaveDataType.FAILED.name().equalsIgnoreCase(action)) {
			String nodeId = e.getDefine().getId();
			String nodeTitle = e.getDefine().getTitle();
			e.appFailed(new DataFlowException(nodeId, nodeTitle, String.format(ResManager.loadKDString("处理结果标记为失败，原因：%s", "AbstractDataConsumerApplication_1", "isc-iscx-platform-core"), D.s(resp
					.get("message"))), h.getInput(), data));
		}
	}

	// Copies the save action and the returned id back onto the input row
	private static void resetTargetData(Map<String, Object> tar, Map<String, Object> resp, Field pk) {
		// When the response has no type, the UNKNOWN enum constant itself is stored as "$action",
		// not its name.
		Object action = resp.get("type");
		if (action != null)
			tar.put("$action", action);
		else
			tar.put("$action", SaveDataType.UNKNOWN);
		// A null id leaves the row's key unchanged. With a primary key field named number, a
		// returned id 100 sets number to 100, and with no primary key it is stored under "$id".
		Object id = resp.get("id");
		if (id != null) {
			if (pk != null)
				tar.put(pk.getName(), id);
			else
				tar.put("$id", id);
		}
	}

	public abstract Map<String, Object> invoke(Execution e,ConnectionWrapper cn, Map<String, Object> data);
}
