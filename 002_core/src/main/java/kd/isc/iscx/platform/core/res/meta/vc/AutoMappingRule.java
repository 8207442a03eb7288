/*
 * Converts a value by matching candidate keys across two systems. From the source field value it
 * reads the candidate-key columns of the matching source record, and CandidateFieldRow maps them
 * to target column names or fixed values. It then finds the target record holding those key values
 * and returns its target field, or its primary key when no target field is set. Each side must be
 * an entity, queried through the connection factory with filter maps, or a table, queried with
 * SQL; only the first record read is used. When nothing matches, the result is null if a default
 * value exists, so the base class applies it; otherwise an error is thrown.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * 数据值转换类（自动映射转换）<br>
 */
public class AutoMappingRule extends AbstractValueConverter {
	
    /**
     * Never empty after construction; its order sets the order of source columns read and of
     * target filter conditions.
     */
    private List<CandidateFieldRow> fieldMappings; // 候选键字段映射

	/**
	 * Builds AutoMappingRule instances from resource details; the private constructor is reached
	 * only through this parser.
	 */
	public static class AutoMappingRuleParser extends ResourceType {

		public AutoMappingRuleParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new AutoMappingRule(id, number, name, this, details);
		}
    }
    
    private AutoMappingRule(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // The "fields_mapping" list must be present, since createCandidateRowList calls size on
        // it.
        fieldMappings = CandidateFieldRow.createCandidateRowList((List<Map<String, Object>>) details.get("fields_mapping"));
        if (fieldMappings.isEmpty()) {
            throw new IscBizException(String.format(ResManager.loadKDString("候选键规则（%s）没有配置候选键字段映射，请检查并配置", "AutoMappingRule_11", "isc-iscx-platform-core", new Object[0]), getNumber()));
        }
    }

	@Override
	protected Object innerCast(ConnectionWrapper src, ConnectionWrapper tar, Object param) {
		// A null result means no source record has the given value in the source field.
		Map<String, Object> src_data = loadSourceJudgeKeys(param, src);
		if (src_data == null) {
			if (getDefaultValue() == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("字段%1$s=%2$s的资源“%3$s”不存在！", "AutoMappingRule_12", "isc-iscx-platform-core", new Object[0]), getSrcField(), D.s(param), getInput().getName()));
			} else {
				// Returning null lets cast evaluate the configured default value.
				return null;
			}
		}
		// Keys of tar_data are target column names; values are either copied from src_data or
		// taken from fixed values.
		Map<String, Object> tar_data = translateJudgeFieldsOnly(src_data); // 值转换中自动映射，只处理候选键
		Object target = loadTargetValue(tar_data, tar);
		// checkTarget throws only when no target matched and no default exists; otherwise a null
		// target flows back to cast.
		checkTarget(src_data, target);
		return target;
	}

	/**
	 * 检查是否找到目标数据
	 */
	private void checkTarget(Map<String, Object> src_data, Object target) {
		// 如果没匹配成功
		if (target == null && getDefaultValue() == null) {
			// For entity inputs the $id and $pk entries, if present in the read map, are removed
			// before the map is formatted into the message.
			if (getInput().getResourceType().getNumber().equals("DataModel.Entity")) {
				src_data.remove("$id");
				src_data.remove("$pk");
			}
			throw new IscBizException(new StringBuilder().append(String.format(ResManager.loadKDString("根据转换规则（%1$s：%2$s）无法将源系统字段值（%3$s）转换为目标系统值！", "AutoMappingRule_13", "isc-iscx-platform-core", new Object[0]), getNumber(), getName(), src_data)).append("\r\n")
					.append("解决办法：请检查（1）依赖的基础资料是否已同步；（2）使用的值转换规则是否恰当；（3）值转换规则的实现是否正确，参考资料：club.kdcloud.com/article/45419。").toString());
		}
	}

	/**
	 * 在目标系统中查找其它字段（可取主键id）的值，注意，这里只用候选键字段的值进行匹配！
	 * @param tar
	 * @return 使用候选键映射关系找到匹配的目标对象，取指定的属性具体的值
	 */
	private Object loadTargetValue(Map<String, Object> data, ConnectionWrapper tar) {
		// Dispatches on the output model's resource type number; any type other than entity or
		// table throws.
		ResourceType resourceType = getOutput().getResourceType();
		if (resourceType.getNumber().equals("DataModel.Entity")) {
			return loadTargetValueFromEntity(data, tar);
		} else if (resourceType.getNumber().equals("DataModel.Table")) {
			return loadTargetValueFromTable(data, tar);
		} else {
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("候选键转换规则（%1$s）的目标数据不是数据表或实体，不能用于候选键转换规则（%2$s）！", "AutoMappingRule_14", "isc-iscx-platform-core", new Object[0]), getNumber(), getName()));
		}
	}

	/**
	 * 从数据表读取
	 */
	private Object loadTargetValueFromTable(Map<String, Object> data, ConnectionWrapper tar) {
		// 构造SQL并从目标表中装载
		Table table = ConnectionManager.getTable(tar, getOutput().getNumber());
		// The list is non-empty because the constructor rejects empty mappings, so get(0) is safe;
		// the first key is passed separately to the SQL generator.
		List<String> judgeFields = getJudgeFields();
		String jf = judgeFields.get(0);
		String attribute = getTargetValueAttribute();
		List<Object> values = new ArrayList<>();
		// values and types are filled by generateQuerySingleValueSQL as the bound parameters of
		// the generated query.
		List<Integer> types = new ArrayList<>();
		// 按候选键字段查询目标属性的值
		String sql = TableUtil.generateQuerySingleValueSQL(table, attribute, data, jf, judgeFields, values, types);
		ObjectReader<DataRow> reader = tar.executeQuery(sql, values, types);
		try {
			// Only the first row is read and its first column returned; any further matching rows
			// are ignored.
			DataRow row = reader.read();
			if (row == null) {
				return null;
			}
			return row.getValue(0);
		} finally {
			// Closing in finally releases the reader even when read throws.
			reader.close();
		}
	}
	
    /**
     *	候选键列表
     */
    private List<String> getJudgeFields() {
		// Returns target column names in mapping order, one per candidate-key row.
		List<String> judgeFields = new ArrayList<>(fieldMappings.size());
		for (CandidateFieldRow key : fieldMappings) {
			judgeFields.add(key.getTarColumn());
		}
		return judgeFields;
	}

	/**
	 * 从实体读取
	 */
	private Object loadTargetValueFromEntity(Map<String, Object> tar_data, ConnectionWrapper tar) {
		Map<String, Object> requires = new HashMap<>();
		String attribute = getTargetValueAttribute();
		// Only the single attribute to be returned is requested from the target entity.
		requires.put(attribute, 1);
		List<Map<String, Object>> filter = new ArrayList<>(fieldMappings.size());
		// Builds one equality condition per candidate key, chained by AND; with keys number and
		// org this gives [number = v1 AND, org = v2].
		for (CandidateFieldRow key : fieldMappings) {
			Map<String, Object> item = new HashMap<>();
			filter.add(item);
			item.put("filter_column", key.getTarColumn()); // 使用候选键字段中的目标字段
			item.put("filter_compare", "=");
			// Values are looked up by target column; if two rows share a target column, the later
			// value overwrote the earlier in tar_data and both conditions use it.
			item.put("filter_value", tar_data.get(key.getTarColumn()));
			item.put("filter_link", "AND");
		}
		// The last condition loses its link so the chain does not end in a dangling AND; the list
		// is non-empty by the constructor check.
		filter.get(filter.size() - 1).remove("filter_link");
		String entity = getOutput().getNumber();
		ObjectReader<Map<String, Object>> reader = tar.getFactory().query(tar, entity, requires, filter, null);
		try {
			Map<String, Object> map = reader.read();
			return map == null ? null : map.get(attribute);
		} finally {
			reader.close();
		}
	}
	
	/**
	 * 如果目标值映射字段为空，则取主键字段，否则取目标值映射字段
	 */
	private String getTargetValueAttribute() {
		// When no target field is configured, the output model's primary key name is used, so the
		// rule returns the matched record's primary key value.
		if(getTarField() == null) {
			return getOutput().getDataType().getPrimaryKey().getName();
		}
		return getTarField();
	}
    
    /**
     * 将源数据中的候选键字段，转换为目标数据中的字段。若候选键字段映射盘配置了固定值，则用固定值，这里只处理候选键<br/>
     * 结果Map的Key与目标数据中的字段一致。
     */
    private Map<String, Object> translateJudgeFieldsOnly(Map<String, Object> src_data) {
		Map<String, Object> tar_data = new HashMap<>(fieldMappings.size());
		for (CandidateFieldRow key : fieldMappings) {
			// A fixed value, when configured, replaces the source value for that target column.
			Pair<String, Object> pair = key.mapping(src_data);
			tar_data.put(pair.getA(), pair.getB());
		}
		return tar_data;
	}

    /**
     * 从源系统中，读取转换字段对应记录的候选键字段值。<br/>
     * 注意，这里要读取源系统所有候选键字段
     */
    private Map<String, Object> loadSourceJudgeKeys(Object param, ConnectionWrapper src) {
		ResourceType resourceType = getInput().getResourceType();
		if (resourceType.getNumber().equals("DataModel.Entity")) {
			return loadSourceJudgeKeysFromEntity(param, src);
		} else if (resourceType.getNumber().equals("DataModel.Table")) {
			return loadSourceJudgeKeysFromTable(param, src);
		} else {
			throw new UnsupportedOperationException(
					String.format(ResManager.loadKDString("候选键转换规则（%1$s）的源数据不是数据表或实体，不能用于候选键转换规则（%2$s）！", "AutoMappingRule_15", "isc-iscx-platform-core", new Object[0]), getNumber(), getName()));
		}
	}

    /**
     * 从源系统查找，从实体读取
     */
    private Map<String, Object> loadSourceJudgeKeysFromEntity(Object param, ConnectionWrapper src) {
    	// Every source candidate column is requested, including those of rows that use a fixed
    	// value.
    	Map<String, Object> requires = new HashMap<>(fieldMappings.size());
    	for (CandidateFieldRow mapping : fieldMappings) {
    		requires.put(mapping.getSrcColumn(), 1);
		}
    	List<Map<String, Object>> filter = new ArrayList<>();
    	// A single condition: the source field equals the incoming value.
    	Map<String, Object> item = new HashMap<>();
    	filter.add(item);
    	item.put("filter_column", getSrcField());
    	item.put("filter_compare", "=");
    	item.put("filter_value", param);
		String entity = getInput().getNumber();
		ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, entity, requires, filter, null);
		try {
			// Yields null when no record matched, which innerCast treats as a missing source
			// record.
			return reader.read();
		} finally {
			reader.close();
		}
	}

	/**
     * 从表读取
     */
    private Map<String, Object> loadSourceJudgeKeysFromTable(Object param, ConnectionWrapper src) {
    	// 构造SQL并从源表中装载
    	Table table = ConnectionManager.getTable(src, getInput().getNumber());
    	StringBuilder sql = new StringBuilder();
    	sql.append("SELECT ");
    	for (CandidateFieldRow mapping : fieldMappings) {
    		Column f = table.getField(mapping.getSrcColumn());
			// A comma is added before each column after the first; with columns a and b the
			// statement becomes "SELECT a, b FROM t WHERE c=?".
			if (sql.length() > "SELECT ".length()) {
				sql.append(", ");
			}
			sql.append(f.getBinding());
		}
    	sql.append(" FROM ").append(table.getQuotedName());
    	Column filterField = table.getField(getSrcField());
    	sql.append(" WHERE ").append(filterField.getBinding()).append("=?");
    	// The value is converted by the filter column and bound as the only parameter with that
    	// column's SQL type.
    	List<Object> values = Collections.singletonList(filterField.toSqlParam(param));
    	List<Integer> types = Collections.singletonList(filterField.getSqlType());
    	ObjectReader<DataRow> reader = src.executeQuery(sql.toString(), values, types);
		try {
			// The first row serves as the map of source candidate-key values; null when no row
			// matched.
			return (Map) reader.read();
		} finally {
			reader.close();
		}
	}
}
