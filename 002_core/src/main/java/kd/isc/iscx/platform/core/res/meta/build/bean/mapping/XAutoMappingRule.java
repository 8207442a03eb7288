/*
 * Converts a candidate-key value conversion rule from data integration into a
 * ValueConvert.AutoMappingRule resource under a solution catalog. The constructor does all lookups
 * up front. It first copies the candidate-key entries of the rule's data copy schema. preBuild
 * then reloads the rule, checks that its source and target objects match that schema, builds the
 * input and output models and resolves the key columns. build either returns a stored resource
 * with the same number, type and catalog, or creates a new one from this state.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleConfig;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.util.ModelUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class XAutoMappingRule {

	private String number;
	private String name;
	private String srcColumn;
	private String tarColumn;
	private String default_value;

	private DynamicObject solutionCatalog;
	private DynamicObject srcCatalog;
	private DynamicObject tarCatalog;
	private DynamicObject rule;
	private Map<String, Object> input;
	private Map<String, Object> output;
	/**
	 * One map per candidate-key entry of the data copy schema, each holding a newly generated id
	 * plus the source and target column, description and fixed value.
	 */
	private List<Map<String, Object>> fields_mapping;

	public XAutoMappingRule(Map<String, Object> catalogMap, DynamicObject rule) {
		this.number = D.s(rule.get("number"));
		this.name = D.s(rule.get("name"));
		this.default_value = D.s(rule.get("default_value"));
		this.srcCatalog = (DynamicObject) catalogMap.get("srcCatalog");
		this.tarCatalog = (DynamicObject) catalogMap.get("tarCatalog");
		this.solutionCatalog = (DynamicObject) catalogMap.get("solutionCatalog");
		this.rule = rule;
		// Runs before preBuild replaces this.rule, so the entries are read from the rule object
		// passed in, not from the reloaded one.
		this.fields_mapping = this.getFieldsMappings(rule);
		this.preBuild();
	}

	private void preBuild() {
		// 重新获取一下最新的值转换规则
		this.rule = ValueConversionRuleConfig.getById(D.l(this.rule.get("id")));
		
		// The schema is looked up by the data_copy_schema_id of the reloaded rule. Both id
		// comparisons below throw IscBizException with the rule number, so no models are built for
		// a rule whose objects differ from its schema.
		DynamicObject dataCopySchema = DataCopySchema.get(this.rule.getLong("data_copy_schema_id"));
		DynamicObject schemaSrcObj = dataCopySchema.getDynamicObject("source_schema");
		DynamicObject srcObj = this.rule.getDynamicObject("source_data_schema");
		if (schemaSrcObj.getLong("id") != srcObj.getLong("id")) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("在集成管理中编码为【%s】的候选键类型的值转换规则里，源对象和数据集成方案的源对象不一致。",
							"XAutoMappingRule_0", "isc-iscx-platform-core", new Object[0]),
					this.rule.getString("number")));
		}

		DynamicObject schemaTarObj = dataCopySchema.getDynamicObject("target_schema");
		DynamicObject tarObj = this.rule.getDynamicObject("target_data_schema");
		if (schemaTarObj.getLong("id") != tarObj.getLong("id")) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("在集成管理中编码为【%s】的候选键类型的值转换规则里，目标对象和数据集成方案的目标对象不一致。",
							"XAutoMappingRule_1", "isc-iscx-platform-core", new Object[0]),
					this.rule.getString("number")));
		}

		// Each model is created from a data schema id and a catalog id: the source schema goes
		// with the source catalog and the target schema with the target catalog. The resulting
		// maps carry an "id" that getRuleStructSchema and build later resolve as a resource.
		this.input = ResEditorUtil.toMap(ModelUtil.createModel(D.l(srcObj.getPkValue()), D.l(this.srcCatalog.getPkValue())));
		this.output = ResEditorUtil.toMap(ModelUtil.createModel(D.l(tarObj.getPkValue()), D.l(this.tarCatalog.getPkValue())));
		this.srcColumn = this.getRuleStructSchema(this.input).getPrimaryKey().getName();
		// The target column falls back to the output model's primary key only when value_attribute
		// yields null; otherwise the configured attribute is used as given.
		String value = D.s(this.rule.getString("value_attribute"));
		if(value == null) {
			value = this.getRuleStructSchema(this.output).getPrimaryKey().getName();
		}
		this.tarColumn = value ;
	}

	/**
	 * Resolves the resource whose id is stored in a model map and reads its struct type; the cast
	 * requires that resource to be an AbstractDataModel, otherwise ClassCastException.
	 */
	private StructSchema getRuleStructSchema(Map<String, Object> map) {
		Resource resource = ResourceUtil.getResource(D.l(map.get("id")));
		return ((AbstractDataModel) resource).getDataType();
	}

	public DynamicObject build() {
		String type = "ValueConvert.AutoMappingRule";
		QFilter filter = new QFilter("number", "=", this.number).and("type", "=", type).and("catalog.id", "=",
				this.solutionCatalog.getPkValue());
		// The lookup fetches only the id, so a match is reloaded in full by id and returned
		// without building details, instead of creating a second resource.
		DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[] { filter });
		if (object != null) {
			return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
		}

		Map<String, Object> details = new HashMap<>();
		details.put("input", this.input);
		details.put("output", this.output);
		// src_system and tar_system are the scope names of the resources behind the input and
		// output model ids.
		details.put("src_system", ResourceUtil.getResource(D.l(this.input.get("id"))).getScopeName());
		details.put("tar_system", ResourceUtil.getResource(D.l(this.output.get("id"))).getScopeName());
		details.put("src_field", this.srcColumn);
		details.put("tar_field", this.tarColumn);
		details.put("default_value", this.default_value);
		details.put("fields_mapping", this.fields_mapping);
		return ResEditorUtil.createResourceDynamic(type, this.number, this.name, "", this.solutionCatalog, details);
	}

	private List<Map<String, Object>> getFieldsMappings(DynamicObject rule) {
		DynamicObject dataCopySchema = DataCopySchema.get(rule.getLong("data_copy_schema_id"));
		DynamicObjectCollection childMappingEntries = dataCopySchema.getDynamicObjectCollection("mapping_entries");
		List<Map<String, Object>> list = new ArrayList<>();

		for (DynamicObject childMappingEntry : childMappingEntries) {
			// Only entries flagged candidate_key are copied; if none are flagged the result is an
			// empty list, not null.
			boolean isCandidateKey = childMappingEntry.getBoolean("candidate_key");
			if (isCandidateKey) {
				Map<String, Object> map = new HashMap<>();
				map.put("id", Long.valueOf(IDService.get().genLongId()));
				map.put("tar_column", childMappingEntry.getString("mapping_tar_column"));
				map.put("tar_desc", childMappingEntry.getString("tar_desc"));
				map.put("fixed_value", childMappingEntry.getString("fixed_value"));
				map.put("src_column", childMappingEntry.getString("mapping_src_column"));
				map.put("src_desc", childMappingEntry.getString("src_desc"));
				list.add(map);
			}
		}
		return list;
	}

}
