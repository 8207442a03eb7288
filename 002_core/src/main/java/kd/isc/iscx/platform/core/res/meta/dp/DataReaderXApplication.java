/*
 * Batch form of DataReader: for a batch of rows it fills the reader's filters once per row, runs
 * one combined query, groups the results by judge-field key and copies each row's match into its
 * output. Rows are paired with results through filter keys kept in batch order, so index i of
 * filterKeys belongs to batch row i.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public class DataReaderXApplication extends AbstractBatchApplication {
	private DataReader reader;
	private Connector connector;

	protected DataReaderXApplication(DataReader res, Connector connector) {
		super(res, res.getBatchSize());
		this.reader = res;
		this.connector = connector;
	}

	@Override
	public void doBatch(DataStream stream, List<Data> batch) {
		// The capacity assumes each row adds as many filters as the reader defines.
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>(reader.getFilters().size() * batch.size());
		List<String> filterKeys = new ArrayList<String>(batch.size());

		prepareFilters(batch, filters, filterKeys);

		List<Map<String, Object>> list = doQuery(batch, filters);

		Map<String, Map<String, Object>> outputMap = DataCompareUtil.groupBy(list, reader.getJudgeFields());

		writeOutput(batch, filterKeys, outputMap);

	}

	private void writeOutput(List<Data> batch, List<String> filterKeys, Map<String, Map<String, Object>> outputMap) {
		for (int i = 0; i < batch.size(); i++) {
			// Lookup is by the row's filter key, so rows with equal filter values receive the same
			// result, and a row with no group is tagged NOT_EXISTS.
			Map<String, Object> output = outputMap.get(filterKeys.get(i));
			if (output == null) {
				DataReader.setIgnoredAsNotExists(batch.get(i).getOutput());
			} else {
				batch.get(i).getOutput().putAll(output);
			}
		}
	}

	private List<Map<String, Object>> doQuery(List<Data> batch, List<Map<String, Object>> filters) {
		// The reader's output model serves as both the input and the output of this query.
		DataQuery query = new DataQuery(reader.getId(), reader.getNumber(), reader.getName(), reader.getOutput(), reader.getOutput(), reader.getRequired(), filters);
		try (ConnectionWrapper tar = connector.getConnection()) {
			// Passes the batch size where the single-row read passes 1.
			return DataCompareUtil.queryList(tar, query, batch.size(), reader.getJudgeFields());
		}
	}

	private void prepareFilters(List<Data> batch, List<Map<String, Object>> filters, List<String> filterKeys) {
		for (Data row : batch) {
			List<Map<String, Object>> list = DataCompareUtil.prepareFilters(reader.getOutput(), reader.getFilters(), row.getInput());
			filters.addAll(list);

			String key = DataCompareUtil.getKey(list);
			filterKeys.add(key);
		}
	}
}
