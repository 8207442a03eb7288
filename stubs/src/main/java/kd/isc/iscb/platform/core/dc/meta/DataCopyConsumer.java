// Replacement for the base platform's DataCopyConsumer: what a data-copy target (a table, an entity, a service or a message queue) tells the writers; the project implements it.
package kd.isc.iscb.platform.core.dc.meta;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public interface DataCopyConsumer {
	int getBatchSize();

	Counter getCounter();

	String getDataProducerDesc();

	Map<String, Object> getFilterParams();

	List<String> getJudgeFields();

	String getProxyUser(Map<String, Object> data);

	DynamicObject getPublisherQueue();

	List<DynamicObject> getPublisherQueueList();

	List<String> getTargetActions();

	ConnectionWrapper getTargetConnection();

	String getTargetDataHandler();

	Script getTargetDataScript();

	Map<String, Pair<Table, String>> getTargetEntryTables();

	Collection<String> getTargetFields(String tableName);

	Map<String, List<String>> getTargetJudgeFields();

	String getTargetPrimaryKey();

	DynamicObject getTargetSchema();

	Table getTargetTable();

	String getTargetTableName();

	Pair<String, String> getTaskInfo();

	boolean isBatchMode();

	boolean isBreakOnError();

	boolean isRollbackOnError();

	void saveTargetErrorLog(Throwable error, Map<String, Object> data);

	boolean supportsBizBatchAction();

	boolean targetIsEntity();

	boolean targetIsMQS();

	boolean targetIsService();

	boolean targetIsTable();

	boolean targetToMQ();
}
