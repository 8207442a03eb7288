/*
 * Resource for a compare step: records of the input model are matched against the target system
 * and their differences are judged. The constructor reads the field settings once into compared
 * and queried field maps, judging fields and a nested tree of allowed differences per field path.
 * Runtime applications read these through the getters, and getDiffLimit and getStructSchema walk
 * the same chain of parent fields. build picks a batch or single-record application, and
 * shouldStopFiber decides from abort_fiber_when which difference states end the flow thread.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.AbstractCollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.util.Numeric;
import kd.isc.iscb.util.script.util.Symbol;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * 数据比对
 * 
 */
public class DataCompare extends Resource implements DataHandler, BatchSupportable {
	private AbstractDataModel input;
	private AbstractDataModel output;
	/**
	 * Values above 1 switch the node to batch mode.
	 */
	private int batchSize;

	private Map<String, List<String>> judgeFields;
	private Map<String, Object> comparedFieldsMap;
	private Map<String, Object> queryFieldsMap;
	/**
	 * State names joined by '+'; read by shouldStopFiber.
	 */
	private String abort_fiber_when;
	/**
	 * Nested by field path: "entry.qty" is stored under key entry, then qty. Leaves are a parsed
	 * number or a predicate Script.
	 */
	private Map<String, Object> diff_limits;

	public static class DataCompareParser extends ResourceType {
		public DataCompareParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataCompare(id, number, name, this, details);
		}
	}

	@SuppressWarnings("unchecked")
	private DataCompare(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		long input = D.l(ResourceUtil.getValue(details, "input", "id"));
		long output = D.l(ResourceUtil.getValue(details, "output", "id"));
		this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, input);
		this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, output);
		List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");
		this.diff_limits = initDiffLimits(fields);
		this.comparedFieldsMap = Util.initRequiresMap(fields);
		this.queryFieldsMap = Util.initRequiresMap(fields);
		// Every primary key field of the input model is added to the query fields with value 1, so
		// key fields are always queried even when they are not among the compared fields.
		for (Field f : this.input.getDataType().getPrimaryKeyFields()) {
			queryFieldsMap.put(f.getName(), 1);
		}
		this.judgeFields = Util.initJudgeFields(fields);
		this.batchSize = D.i(details.get("batch_size"));
		// Trimmed, and a missing value becomes empty, so shouldStopFiber can call methods on it
		// without a null check.
		this.abort_fiber_when = StringUtil.trim((String) details.get("abort_fiber_when"), "");
	}

	/**
	 * Fields without a diff_limit are skipped. Example: field_name "entry.qty" with limit "5"
	 * stores the parsed number 5 at diff_limits.entry.qty.
	 */
	private Map<String, Object> initDiffLimits(List<Map<String, Object>> fields) {
		Map<String, Object> diff_limits = new HashMap<String, Object>(4);
		for (Map<String, Object> field : fields) {
			String diff_limit = D.s(field.get("diff_limit"));
			if (diff_limit == null) {
				continue;
			}
			String[] path = D.s(field.get("field_name")).split("\\.");
			String lastKey = path[path.length - 1];
			getMap(diff_limits, path).put(lastKey, parseDiffLimit(diff_limit));
		}
		return diff_limits;
	}

	/**
	 * Text made only of number characters is parsed as a number. Anything else must compile to a
	 * predicate script; otherwise IllegalArgumentException names the expression.
	 */
	private Object parseDiffLimit(String diff_limit) {
		if (isNumber(diff_limit)) {
			return Numeric.parse(diff_limit);
		}
		Script script = Script.compileSimpleScript(diff_limit);
		if (script.getProgram().isPredicate()) {
			return script;
		}
		throw new IllegalArgumentException("'" + diff_limit + "' is invalid expr.");
	}

	private boolean isNumber(String diff_limit) {
		for (int i = 0, j = diff_limit.length(); i < j; i++) {
			char c = diff_limit.charAt(i);
			if (!Symbol.isNumber(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取指定路径的map，不存在则创建
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getMap(Map<String, Object> map, String[] path) {
		// Walks every segment but the last and creates a HashMap where none exists. A non-map
		// value already stored at that key is replaced by the new map.
		for (int i = 0; i < path.length - 1; i++) {
			Object value = map.get(path[i]);
			if (value instanceof Map) {
				map = (Map<String, Object>) value;
			} else {
				map.put(path[i], value = new HashMap<String, Object>(4));
				map = (Map<String, Object>) value;
			}
		}
		return map;
	}

	public Map<String, Object> getDiffLimits() {
		return diff_limits;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public Map<String, Object> getComparedFieldsMap() {
		return comparedFieldsMap;
	}

	public Map<String, Object> getQueryFieldsMap() {
		return this.queryFieldsMap;
	}

	public Map<String, List<String>> getJudgeFields() {
		return this.judgeFields;
	}

	/**
	 * 是否因出入两端存在数据差异而终止贯通线程
	 * 
	 * @param state
	 *            差异状态
	 */
	public boolean shouldStopFiber(String state) {
		// Example with abort_fiber_when "A+B": state "A" is found at index 0, and state "B" is
		// found at index 2 right after a '+', so both return true. A state absent from the text
		// returns false. Only the first occurrence found by indexOf is tested.
		if (abort_fiber_when.equals(state)) {
			return true;
		}
		int i = abort_fiber_when.indexOf(state);
		if (i < 0) {
			return false;
		}
		if (i == 0) {
			return true;
		}
		return abort_fiber_when.charAt(i - 1) == '+';
	}

	@Override
	public boolean isFiberTerminal() {
		return false;
	}

	@Override
	public List<SystemInfo> requiredConnectors() {
		// Declares one target connector slot named $tar, which build later takes from the
		// connectors map.
		return Collections.singletonList(new SystemInfo("$tar", getScopeName(),
				ResManager.loadKDString("目标系统", "AbstractDataConsumer_2", "isc-iscx-platform-core", new Object[0])));
	}

	@Override
	public AbstractDataModel getInput() {
		return input;
	}

	@Override
	public AbstractDataModel getOutput() {
		return output;
	}

	@Override
	public boolean isBatchMode() {
		return batchSize > 1;
	}

	/**
	 * 获取比较字段允许的误差范围
	 */
	@SuppressWarnings("unchecked")
	public Object getDiffLimit(List<DataCompareUtil.Item> parentFields, String field) {
		// Descends one nested level per parent item by field name and returns null as soon as a
		// level has no entry. The leaf is a number, a predicate Script, or null when the field has
		// no limit.
		Map<String, Object> diff_limits = this.diff_limits;
		for (DataCompareUtil.Item parent : parentFields) {
			diff_limits = (Map<String, Object>) diff_limits.get(parent.getField());
			if (diff_limits == null) {
				return null;
			}
		}
		return diff_limits.get(field);
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors,
			boolean batchMode) {
		Connector $tar = connectors.get("$tar");
		if (batchMode) {
			// Batch mode runs the batch application with WAIT_FOR_BATCH_TASK; otherwise each
			// record is compared on its own.
			node.biz(new DataCompareXApplication(this, $tar), WAIT_FOR_BATCH_TASK);
		} else {
			node.biz(new DataCompareApplication(this, $tar));
		}
		// 输出被忽略时停止线程
		node.listener(Event.ON_APP_COMPLETED, new StopOnIgnored(getOutput()));
	}

	/**
	 * 获取给定路径下子字段的{@link StructSchema StructSchema}。
	 * 
	 * @param parentFields
	 *            父级字段链表
	 * @param field
	 *            待获取{@link StructSchema StructSchema}的字段
	 * @return 给定路径下子字段的{@link StructSchema StructSchema}
	 */
	public StructSchema getStructSchema(List<DataCompareUtil.Item> parentFields, String field) {
		StructSchema schema = getInput().getDataType();
		for (DataCompareUtil.Item parent : parentFields) {
			// getField looks up top-level names only, so each parent item must name a single field
			// of the current schema.
			schema = getFieldSchema(schema.getField(parent.getField()));
			if (schema == null) {
				return null;
			}
		}
		return getFieldSchema(schema.getField(field));
	}

	/**
	 * @param field
	 *            字段对象
	 * @return 该字段的{@link StructSchema StructSchema}对象。<br/>
	 *         若字段不存在，则返回null。<br/>
	 *         若字段存在且为结构或引用，则返回相应的{@link StructSchema StructSchema}对象。<br/>
	 *         若字段存在且为元素是结构的集合，则返回集合元素的{@link StructSchema StructSchema}对象。<br/>
	 *         其余情况返回null。
	 */
	private StructSchema getFieldSchema(Field field) {
		if (field == null) {
			return null;
		}
		DataType t = field.getType();
		if (t instanceof StructSchema) {
			return (StructSchema) t;
		} else if (t instanceof RefSchema) {
			return ((RefSchema) t).getEntity();
		} else if (t instanceof AbstractCollectionDataType) {
			DataType et = ((AbstractCollectionDataType) t).getElementType();
			if (et instanceof StructSchema) {
				return (StructSchema) et;
			}
			return null;
		}
		return null;
	}
}
