/*
 * The batch version of the consumer application: it takes one connection per batch, lets the
 * subclass write the whole batch, and closes the connection. It then runs the shared response
 * handling from AbstractDataConsumerApplication on every row. The primary key of the input model
 * decides where each returned id is written.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public abstract class AbstractDataBatchConsumerApplication extends AbstractBatchApplication {

	private Connector connector;
	/**
	 * May be null when the input model has no primary key, and the shared handling then stores
	 * returned ids under "$id".
	 */
	protected Field pk;

	AbstractDataBatchConsumerApplication(Connector connector, AbstractDataConsumer consumer, int batchSize) {
		super(consumer, batchSize);
		this.connector = connector;
		this.pk = consumer.getInput().getDataType().getPrimaryKey();
	}

	@Override
	public final void doBatch(DataStream stream, List<Data> batch) {
		// The connection is closed in finally even if the subclass throws, and handleResponse runs
		// only when doBatch returns normally.
		ConnectionWrapper cn = this.connector.getConnection();
		try {
			doBatch(stream, cn, batch);
		} finally {
			cn.close();
		}
		handleResponse(batch);
	}

	private void handleResponse(List<Data> batch) {
		for (Data row:batch) {
			// Each row looks up its own execution through its task's flow runtime, so failures and
			// omitted counts are recorded for each row separately.
			Execution e =  row.getTask().getFlowRuntime().getExecution(row.getExecutionId());
			Map<String,Object> data = row.getInput();
			Map<String,Object> resp = row.getOutput();
			AbstractDataConsumerApplication.handleResponse(e, this.getDataHandler(), data, resp, this.pk);
		}
	}

	/**
	 * Afterwards each row's output is read as the response map, with "type", "id" and "message"
	 * keys.
	 */
	public abstract void doBatch(DataStream stream,ConnectionWrapper cn, List<Data> batch);
}
