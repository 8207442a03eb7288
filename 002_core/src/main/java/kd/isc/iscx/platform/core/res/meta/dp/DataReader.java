/*
 * Looks up one existing record per input row, using filters whose values come from the row and
 * judge fields that identify the match. doRead builds a one-off DataQuery, takes the first result
 * and copies it into the output only when its judge-field key equals the filter key; otherwise the
 * output is tagged as ignored with a reason. A batch size above 1 selects batch mode, where
 * DataReaderXApplication uses the same filters, required fields and judge fields.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;

public class DataReader extends AbstractDataReader implements BatchSupportable{
	private Map<String, Object> requires;
	private List<Map<String, Object>> filters;
	private List<String> judgeFields;
	private int batch_size;

	public static class DataReaderParser extends ResourceType {
		public DataReaderParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataReader(id, number, name, this, details);
		}
		
		@Override
		public boolean isExtensible() {
			return true;
		}
	}
	
	private DataReader(long id, String number, String name, ResourceType type, Map<String, Object> details) {
		super(id, number, name, type, details);
		requires = QueryUtil.createRequiredFieldsMap(getOutput(), (List<Map<String, Object>>) details.get("result_fields"));
		filters = QueryUtil.createFilters((List<Map<String, Object>>) details.get("filters"));
		// The last filter's link is set to OR; filters must hold at least one entry here, or get
		// fails.
		filters.get(filters.size() -1).put("filter_link", "OR");
		// Judge fields are the filters' filter_column values, in filter order, one per filter,
		// duplicates included.
		judgeFields = createJudgeFields(filters);
		batch_size = D.i(details.get("batch_size"));
	}
	
	private List<String> createJudgeFields(List<Map<String, Object>> filters) {
		List<String> judgeFields = new ArrayList<String>(filters.size());
		for(Map<String, Object> filter : filters) {
			judgeFields.add((String)filter.get("filter_column"));
		}
		return judgeFields;
	}

	List<Map<String, Object>> getFilters() {
		return filters;
	}

	Map<String, Object> getRequired() {
		return requires;
	}
	
	public List<String> getJudgeFields() {
		return judgeFields;
	}

	@Override
	public void doRead(Execution e, ConnectionWrapper src, Map<String, Object> params, Map<String, Object> data) {
		List<Map<String, Object>> filters = DataCompareUtil.prepareFilters(getOutput(), this.filters, params);
		DataQuery query = new DataQuery(getId(), getNumber(), getName(), getInput(), getOutput(), requires, filters); 
		// Asks for a single row, where the batch path passes the batch size.
		List<Map<String, Object>> list = DataCompareUtil.queryList(src, query, 1, judgeFields);
		if(list.isEmpty()) {
			setIgnoredAsNotExists(data);
		}
		else {
			Map<String, Object> output = list.get(0);
			
			// Both keys are built over the judge fields, one from the found row and one from the
			// filled filters, so the row is taken only when its values equal those the filters
			// asked for.
			String outputKey = DataCompareUtil.getKey(output, judgeFields);
			String filterKey = DataCompareUtil.getKey(filters);
			if(outputKey.equals(filterKey)) {
				data.putAll(output);
			} else {
				//查到的数据与判断字段的值不一致，标记为忽略并记录两边的键值
				data.put("#_IGNORE_TAG", Boolean.TRUE);
				data.put("#_IGNORE_REASON", "JUDGE_FIELDS_NOT_MATCHED");
				data.put("#FILTER_KEY", filterKey);
				data.put("#REAL_KEY", outputKey);
			}
		}
	}
	
	/**
	 * Shared with DataReaderXApplication to mark an output row whose record was not found.
	 */
	static void setIgnoredAsNotExists(Map<String, Object> data) {
		data.put("#_IGNORE_TAG", Boolean.TRUE);
		data.put("#_IGNORE_REASON", "NOT_EXISTS");
	}

	public int getBatchSize() {
		return batch_size;
	}
	
	@Override
	public boolean isBatchMode(){
		// Only sizes of 2 or more select batch mode; 0 or 1 keep reading row by row.
		return batch_size > 1;
	}
}
