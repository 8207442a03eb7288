// Stand-in for the base platform's DataCopyConsumer (signatures only until its issue gives it behaviour).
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
	default int getBatchSize() {
		throw new UnsupportedOperationException();
	}

	default Counter getCounter() {
		throw new UnsupportedOperationException();
	}

	default String getDataProducerDesc() {
		throw new UnsupportedOperationException();
	}

	default Map<String,Object> getFilterParams() {
		throw new UnsupportedOperationException();
	}

	default List<String> getJudgeFields() {
		throw new UnsupportedOperationException();
	}

	default String getProxyUser(Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	default DynamicObject getPublisherQueue() {
		throw new UnsupportedOperationException();
	}

	default List<DynamicObject> getPublisherQueueList() {
		throw new UnsupportedOperationException();
	}

	default List<String> getTargetActions() {
		throw new UnsupportedOperationException();
	}

	default ConnectionWrapper getTargetConnection() {
		throw new UnsupportedOperationException();
	}

	default String getTargetDataHandler() {
		throw new UnsupportedOperationException();
	}

	default Script getTargetDataScript() {
		throw new UnsupportedOperationException();
	}

	default Map<String,Pair<Table,String>> getTargetEntryTables() {
		throw new UnsupportedOperationException();
	}

	default Collection<String> getTargetFields(String text) {
		throw new UnsupportedOperationException();
	}

	default Map<String,List<String>> getTargetJudgeFields() {
		throw new UnsupportedOperationException();
	}

	default String getTargetPrimaryKey() {
		throw new UnsupportedOperationException();
	}

	default DynamicObject getTargetSchema() {
		throw new UnsupportedOperationException();
	}

	default Table getTargetTable() {
		throw new UnsupportedOperationException();
	}

	default String getTargetTableName() {
		throw new UnsupportedOperationException();
	}

	default Pair<String,String> getTaskInfo() {
		throw new UnsupportedOperationException();
	}

	default boolean isBatchMode() {
		throw new UnsupportedOperationException();
	}

	default boolean isBreakOnError() {
		throw new UnsupportedOperationException();
	}

	default boolean isRollbackOnError() {
		throw new UnsupportedOperationException();
	}

	default void saveTargetErrorLog(Throwable throwable, Map<String,Object> map) {
	}

	default boolean supportsBizBatchAction() {
		throw new UnsupportedOperationException();
	}

	default boolean targetIsEntity() {
		throw new UnsupportedOperationException();
	}

	default boolean targetIsMQS() {
		throw new UnsupportedOperationException();
	}

	default boolean targetIsService() {
		throw new UnsupportedOperationException();
	}

	default boolean targetIsTable() {
		throw new UnsupportedOperationException();
	}

	default boolean targetToMQ() {
		throw new UnsupportedOperationException();
	}
}
