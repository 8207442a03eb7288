/*
 * Edits a resource of type `ValueConvert.CompositeRule`, whose details hold an ordered `sub_rules`
 * list. Each item names a nested value-conversion rule plus source and target connection values.
 * Binding loads each nested rule as an `iscx_resource` object into the `sub_rules` grid.
 * Collecting turns each grid row back into a map and rejects any row without a rule.
 */
package kd.isc.iscx.formplugin.res.vc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class ValueConvertCompositeFormPlugin extends AbstractValueConvertBaseFormPlugin {

	@Override
	protected String getResourceType() {
		return "ValueConvert.CompositeRule";
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ResourceEditorUtil.bindResourceDetailsViewer(this, "vc_rule");
	}

	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		super.bindResourceDetails(details, mode);
		this.getModel().setValue("sub_rules", toObjectCollection((List<Map<String, Object>>) details.get("sub_rules")));
	}

	private DynamicObjectCollection toObjectCollection(List<Map<String, Object>> subRules) {
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("sub_rules");
		entries.clear();
		if (!CollectionUtils.isEmpty(subRules)) {
			for (Map<String, Object> rule : subRules) {
				DynamicObject entry = entries.addNew();
				// Each stored item keeps the nested rule as a map, and only its `id` is used here
				// to load the `iscx_resource` record shown in the row.
				DynamicObject vc = BusinessDataServiceHelper.loadSingle(((Map<?, ?>) rule.get("rule")).get("id"), "iscx_resource");
				entry.set("vc_rule", vc);
				entry.set("src_conn", rule.get("src_conn"));
				entry.set("tar_conn", rule.get("tar_conn"));
			}
		}
		return entries;
	}

	@Override
	protected Map<String, Object> collectResourceDetails() {
		Map<String, Object> details = super.collectResourceDetails();
		details.put("sub_rules", this.toList(getModel().getEntryEntity("sub_rules")));
		return details;
	}

	private List<Map<String, Object>> toList(DynamicObjectCollection subRules) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (DynamicObject rule : subRules) {
			Map<String, Object> m = new HashMap<>();
			// Both the id and a map snapshot of the rule are stored; bindResourceDetails later
			// reads only rule.id. Each row must have a vc_rule; a row without one is reported.
			if (rule.getDynamicObject("vc_rule") == null) {
				// `list.size()` counts rows already converted, so when the third row lacks a rule
				// the message names row 3. The exception ends the collection there.
				throw new IscBizException(String.format(ResManager.loadKDString("第%d行子规则没有选择值转换规则。", "ValueConvertCompositeFormPlugin_0", "isc-iscx-platform-formplugin"), list.size() + 1));
			}
			m.put("id", rule.getDynamicObject("vc_rule").getPkValue());
			m.put("rule", ResourceEditorUtil.toMap(rule.getDynamicObject("vc_rule")));
			m.put("src_conn", rule.get("src_conn"));
			m.put("tar_conn", rule.get("tar_conn"));
			list.add(m);
		}
		return list;
	}

	@Override
	protected boolean fieldSelectSingle() {
		return true;
	}

}
