/*
 * Converts a field mapping from a data copy schema into a DataMapping.FieldMapping resource, and
 * along the way turns each value conversion rule it refers to into a resource of the matching
 * kind. build first returns any stored resource with the same number, type and catalog. Otherwise
 * it walks the mapping entries, replaces each Long vc_rule id with the map form of the resource
 * made by createRuleType, and stores the edited entries. createRuleType dispatches on rule_type to
 * XAutoMappingRule, XConstLookupTable, XSqlRule, XJavaRule or XScriptRule.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.mapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleConfig;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class XFieldMapping {

	private String number;
	private String name;
	private String remark;

	private DynamicObject solutionCatalog;
	/**
	 * Kept whole because XAutoMappingRule reads the source and target catalogs from it as well as
	 * the solution catalog.
	 */
	private Map<String, Object> catalogMap;
	private List<Map<String, Object>> mapping_entries;
	private Map<String, Object> inputMap;
	private Map<String, Object> inputDataCombMap;
	private Map<String, Object> outputMap;
	private Map<String, Object> outputDataCombMap;

	private static final String type = "DataMapping.FieldMapping";

	public XFieldMapping(String number, String name, Map<String, Object> catalog,
			List<Map<String, Object>> mapping_entries, Map<String, Object> inputMap, Map<String, Object> outputMap,
			Map<String, Object> inputDataCombMap, Map<String, Object> outputDataCombMap) {
		this.number = number;
		this.name = name;
		this.catalogMap = catalog;
		this.solutionCatalog = (DynamicObject) catalog.get("solutionCatalog");
		this.mapping_entries = mapping_entries;
		this.inputMap = inputMap;
		this.inputDataCombMap = inputDataCombMap;
		this.outputMap = outputMap;
		this.outputDataCombMap = outputDataCombMap;
		this.remark = "";
	}

	public DynamicObject build() {
		QFilter filter = new QFilter("number", "=", this.number).and("type", "=", type).and("catalog.id", "=", this.solutionCatalog.getPkValue());
		DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
		if (object != null) {
			return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
		}

		Map<String, Object> details = new HashMap<String, Object>();
		// A data-combination map, when given, replaces the plain input or output map in this
		// mapping's own details; the rule resources built in createRuleType still use inputMap and
		// outputMap.
		Map<String, Object> src_map = inputDataCombMap == null ? inputMap : inputDataCombMap;
		Map<String, Object> tar_map = outputDataCombMap == null ? outputMap : outputDataCombMap;

		details.put("input", src_map);
		details.put("src_system", ResourceUtil.getResource(D.l(src_map.get("id"))).getScopeName());
		details.put("output", tar_map);
		details.put("tar_system", ResourceUtil.getResource(D.l(tar_map.get("id"))).getScopeName());
		// Entries are changed in place, so the list handed to the constructor ends up holding
		// resource maps instead of rule ids.
		for (Map<String, Object> map : this.mapping_entries) {
			Object id = map.get("vc_rule");
			// An id that is not a Long, such as null, leaves the entry untouched. So does an entry
			// that has neither both columns nor a target column plus a fixed value; it keeps its
			// raw id.
			if ((id instanceof Long)) {
				String srcColumn = D.s(map.get("src_column"));
				String tarColumn = D.s(map.get("tar_column"));
				if ((srcColumn != null) && (tarColumn != null)) {
					DynamicObject rule = ValueConversionRuleConfig.getById(D.l(map.get("vc_rule")));
					DynamicObject iscx_rule = createRuleType(rule, srcColumn, tarColumn);
					map.put("vc_rule", ResEditorUtil.toMap(iscx_rule));
				} else if ((tarColumn != null) && (D.s(map.get("fixed_value")) != null)) {
					DynamicObject rule = ValueConversionRuleConfig.getById(D.l(map.get("vc_rule")));
					DynamicObject iscx_rule = createRuleType(rule, D.s(map.get("fixed_value")), tarColumn);
					map.put("vc_rule", ResEditorUtil.toMap(iscx_rule));
				}
			}
		}
		details.put("mapping_entries", this.mapping_entries);

		return ResEditorUtil.createResourceDynamic(type, this.number, this.name, this.remark, this.solutionCatalog,
				details);
	}

	// 根据对象创建规则
	public DynamicObject createRuleType(DynamicObject rule, String srcColumn, String tarColumn) {
		// 获取规则类型
		String ruleType = D.s(rule.get("rule_type"));
		// 构造要转换的map
		Map<String, Object> map = new HashMap<>(10);
		// 规则编号
		map.put("number", rule.getString("number"));
		// 规则名称
		map.put("name", rule.getString("name"));
		// 源字段
		map.put("srcColumn", srcColumn);
		// 目标字段
		map.put("tarColumn", tarColumn);
		// 默认值
		map.put("default_value", rule.getString("default_value"));

		// The "auto" case builds from the full rule and catalogMap and ignores map; every other
		// case adds its type-specific attributes to map first.
		switch (ruleType) {
		case "auto": {
			// 自动适配规则
			return new XAutoMappingRule(this.catalogMap, rule).build();
		}
		case "tlb": {
			// 常量转换表规则
			map.put("tlb", rule.getString("tlb"));
			map.put("tlb_tag", rule.getString("tlb_tag"));
			return new XConstLookupTable(map, this.solutionCatalog, this.inputMap, this.outputMap).build();
		}
		case "sql": {
			// SQL客扩点规则
			map.put("sql", rule.get("sql"));
			map.put("sql_tag", rule.get("sql_tag"));
			return new XSqlRule(map, this.solutionCatalog, this.inputMap, this.outputMap).build();
		}
		case "java": {
			// Java客扩点规则
			map.put("class_name", rule.get("class_name"));
			return new XJavaRule(map, this.solutionCatalog, this.inputMap, this.outputMap).build();
		}
		case "script": {
			// 脚本规则
			map.put("script", rule.get("isc_script"));
			map.put("script_tag", rule.get("isc_script_tag"));
			return new XScriptRule(map, this.solutionCatalog, this.inputMap, this.outputMap).build();
		}
		// Composite, manual mapping and unrecognised types are not converted. Each becomes a
		// script rule whose tag is a throw statement with a localized message, so the placeholder
		// fails when run until it is reimplemented.
		case "composite": {
			// 组合规则
			map.put("script", ResManager.loadKDString("//当前未支持组合规则快速转换", "XFieldMapping_0", "isc-iscx-platform-core", new Object[0]));
			map.put("script_tag", String.format(ResManager.loadKDString("throw '请参考数据集成的组合规则【%s】，使用脚本实现本规则或手工创建数据流的组合规则。';",
					"XFieldMapping_1", "isc-iscx-platform-core", new Object[0]), D.s(rule.get("number"))));
			return new XScriptRule(map, this.solutionCatalog, this.inputMap, this.outputMap).build();
		}
		case "mapping": {
			// 人工映射
			map.put("script", ResManager.loadKDString("//当前未支持人工映射快速转换", "XFieldMapping_2", "isc-iscx-platform-core", new Object[0]));
			map.put("script_tag", ResManager.loadKDString("throw '不支持人工映射，请根据具体情况重新实现';", "XFieldMapping_3", "isc-iscx-platform-core", new Object[0]));
			return new XScriptRule(map, this.solutionCatalog, this.inputMap, this.outputMap).build();
		}
		default: {
			// 其余未处理类型，都不支持快速转换
			map.put("script", ResManager.loadKDString("//当前类型未支持快速转换", "XFieldMapping_4", "isc-iscx-platform-core", new Object[0]));
			map.put("script_tag", String.format(ResManager.loadKDString("throw '不支持类型为%s的转换，请根据具体情况重新实现';",
					"XFieldMapping_5", "isc-iscx-platform-core", new Object[0]), ruleType));
			return new XScriptRule(map, this.solutionCatalog, this.inputMap, this.outputMap).build();
		}
		}
	}
}
