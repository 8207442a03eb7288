/*
 * Converts a source value to a target value through a fixed table of constant pairs that is loaded
 * once from the rule's details. The nested parser builds the rule from a resource record, the
 * constructor fills the table, and each later innerCast call only reads it. A value with no
 * matching pair either yields null, when a default value is configured, or raises an error that
 * shows the whole table and the rule number.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class ConstLookupTable extends AbstractValueConverter {
	public static class ConstLookupTableParser extends ResourceType {

		public ConstLookupTableParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ConstLookupTable(id, number, name, this, details);
		}

	}

	/**
	 * Source-to-target pairs filled only by createMapping during construction, so it is complete
	 * before any cast runs.
	 */
	private Map<String, String> mapping = new HashMap<String, String>();

	private ConstLookupTable(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		createMapping(details);
	}

	/**
	 * Reads "lookup_table" as a JSON list of objects with "src" and "tar" keys, so
	 * [{"src":"A","tar":"1"}] maps "A" to "1". If two entries share the same src, the later one
	 * wins. A missing or empty list falls through to the exception, so a rule cannot be built
	 * without at least one pair.
	 */
	private void createMapping(Map<String, Object> details) {
		String mappingJson = D.s(details.get("lookup_table"));
		if (mappingJson != null) {
			List<Map<String, String>> lookup_table = Json.toObject(mappingJson);
			if (!lookup_table.isEmpty()) {
				for (Map<String, String> m : lookup_table) {
					mapping.put(m.get("src"), m.get("tar"));
				}
				return;
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("规则（%s）没有配置常量转换表", "ConstLookupTable_11", "isc-iscx-platform-core", new Object[0]), getName()));
	}

	@Override
	protected Object innerCast(ConnectionWrapper src, ConnectionWrapper tar, Object param) {
		// The parameter is matched as a string, so a numeric 1 looks up the key "1".
		String key = D.s(param);
		String value = mapping.get(key);
		if (value != null) {
			// The stored target text is narrowed to the target data type, so "1" can come back as
			// a number if the target type is numeric.
			return getTarDataType().narrow(value);
		} else if (getDefaultValue() != null) {
			return null;
		} else {
			String msg = String.format(ResManager.loadKDString("源字段的值为\"%s\"，到目标字段转换失败。", "ConstLookupTable_43", "isc-iscx-platform-core", new Object[0]), param) + "\n"
					+ String.format(ResManager.loadKDString("值转换规则的映射表为：%s", "ConstLookupTable_44", "isc-iscx-platform-core", new Object[0]), Json.toString(mapping)) + "\n"
					+ String.format(ResManager.loadKDString("失败原因：常量转换规则的转换表中不存在源值为\"%s\"的映射关系。", "ConstLookupTable_45", "isc-iscx-platform-core", new Object[0]), param) + "\n"
					+ String.format(ResManager.loadKDString("解决办法：请打开值转换规则或资源列表，使用编码\"%s\"过滤出本次转换失败的规则，在其常量转换表中维护源数据和目标数据的映射关系。", "ConstLookupTable_46", "isc-iscx-platform-core", new Object[0]), getNumber());
			throw new IscBizException(msg);
		}
	}
}
