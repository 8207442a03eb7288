/*
 * Adapts a publish topic to the DataCopyConsumer contract for a target that is only a message
 * queue. The constructor loads the topic's publisher configuration, and the consumer reports an MQ
 * target with the given batch size. Details that a table, entity or service target would need
 * return null, false or an empty list, or throw UnsupportedOperationException, so callers must
 * stay on the MQ path.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public class TriggerMessageParam implements DataCopyConsumer {

	private DynamicObject publisher;
	private int batchSize;

	/**
	 * Reads the topic schema once, keeping its config for getPublisherQueue; the batch size is
	 * stored as given.
	 */
	public TriggerMessageParam(long topicId, int batchSize) {
		PublishTopicSchema publishTopicSchema = PublishTopicSchema.get(topicId);
		this.publisher = publishTopicSchema.getConfig();
		this.batchSize = batchSize;
	}

	@Override
	public DynamicObject getTargetSchema() {
		return null;
	}

	/**
	 * This and every other member that throws UnsupportedOperationException fails as soon as a
	 * caller leaves the MQ-only path.
	 */
	@Override
	public Counter getCounter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getJudgeFields() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, List<String>> getTargetJudgeFields() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only the MQ flag is true; targetIsMQS and the table, entity and service flags below are all
	 * false.
	 */
	@Override
	public boolean targetToMQ() {
		return true;
	}

	@Override
	public boolean targetIsMQS() {
		return false;
	}

	/**
	 * Names the producer after the user of the current request context.
	 */
	@Override
	public String getDataProducerDesc() {
		return RequestContext.get().getUserName();
	}

	@Override
	public String getTargetDataHandler() {
		return null;
	}

	@Override
	public Script getTargetDataScript() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reports non-batch mode, even though getBatchSize returns the configured size.
	 */
	@Override
	public boolean isBatchMode() {
		return false;
	}

	@Override
	public boolean targetIsTable() {
		return false;
	}

	@Override
	public boolean targetIsEntity() {
		return false;
	}

	@Override
	public boolean targetIsService() {
		return false;
	}

	@Override
	public boolean isRollbackOnError() {
		return false;
	}

	@Override
	public boolean isBreakOnError() {
		return false;
	}

	@Override
	public Map<String, Pair<Table, String>> getTargetEntryTables() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean supportsBizBatchAction() {
		return false;
	}

	@Override
	public DynamicObject getPublisherQueue() {
		return publisher;
	}

	@Override
	public List<DynamicObject> getPublisherQueueList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getTargetFields(String table_name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Table getTargetTable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getProxyUser(Map<String, Object> data) {
		return null;
	}

	/**
	 * Target errors are dropped here without being recorded.
	 */
	@Override
	public void saveTargetErrorLog(Throwable e, Map<String, Object> data) {
    }

	/**
	 * Returns an empty list rather than throwing, so callers can iterate over it.
	 */
	@Override
	public List<String> getTargetActions() {
		return Collections.<String> emptyList();
	}

	@Override
	public int getBatchSize() {
		return this.batchSize;
	}

	@Override
	public String getTargetPrimaryKey() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Pair<String, String> getTaskInfo() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, Object> getFilterParams() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTargetTableName() {
		throw new UnsupportedOperationException();
	}
}
