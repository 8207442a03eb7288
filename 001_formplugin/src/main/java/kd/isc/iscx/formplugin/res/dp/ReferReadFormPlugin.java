/*
 * Drives the editor form for a DataExtract.ReferRead resource, which reads from one referenced
 * model of the DataComb chosen in data_model. It follows the same flow as EntriesReadFormPlugin:
 * details are bound into fields and collected back, the field boxes and the add-row operation open
 * iscx_res_field_select, and closedCallBack writes the picks back. The static helpers
 * appendSelectedResultFields and setSelectedField are also called by EntriesReadFormPlugin, so
 * both editors share their action-tag format and result-field column names. Changing data_model
 * resets ref_alias, both key fields and the result fields. Changing ref_alias clears the result
 * fields and presets ref_pk_field.
 */
package kd.isc.iscx.formplugin.res.dp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.NewEntry;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * 引用查询
 */
public class ReferReadFormPlugin extends AbstractResourceEditorFormPlugin {

	@Override
	protected String getResourceType() {
		return "DataExtract.ReferRead";
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model");
		ResourceEditorUtil.bindResourceSelector(this, "data_model");

		addClickListeners("field_name", "master_fk_field", "ref_pk_field");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Every control registered in registerListener must be a TextEdit; the cast runs before
		// the try, so a failed cast is not shown as an error message.
		TextEdit source = (TextEdit) evt.getSource();
		String fieldKey = source.getFieldKey();
		try {
			// ref_pk_field goes to the referenced-model selector and master_fk_field to the
			// main-model selector.
			if (fieldKey.startsWith("ref")) {
				// 引用主表所选字段
				showRefDataFieldSelector(fieldKey);
			} else if (fieldKey.startsWith("master")) {
				// 主表所选字段
				showMasterFieldSelector(fieldKey);
			} else if (fieldKey.equals("field_name")) {
				// 查询结果所选字段
				showResultFieldSelector(fieldKey);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * Single-select picker over the referenced model. The tag ends with the current result_fields
	 * row, so setSelectedField fills that row.
	 */
	private void showResultFieldSelector(String fieldKey) {
		long resId = getRefModelResId();
		if (resId > 0) {
			Map<String, Object> param = new HashMap<>();
			param.put("resourceId", resId);
			param.put("single", Boolean.TRUE);
			int row = getModel().getEntryCurrentRowIndex("result_fields");
			FormOpener.showForm(this, "iscx_res_field_select",
					ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"), param,
					"SELECT_FOR:" + fieldKey + "," + row);
		}
	}

	/**
	 * Uses the DataComb's main model, so it needs only data_model and not ref_alias.
	 */
	private void showMasterFieldSelector(String fieldKey) {
		DataComb res = getDataCombRes();
		if (res != null) {
			Map<String, Object> param = new HashMap<>();
			param.put("resourceId", res.getMainModel().getId());
			param.put("single", Boolean.TRUE);
			FormOpener.showForm(this, "iscx_res_field_select",
					ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"), param,
					"SELECT_FOR:" + fieldKey);
		}
	}

	/**
	 * Uses the same referenced model as the result fields. The tag has no comma, so the pick lands
	 * in the field named after the colon.
	 */
	private void showRefDataFieldSelector(String fieldKey) {
		long resId = getRefModelResId();
		if (resId > 0) {
			Map<String, Object> param = new HashMap<>();
			param.put("resourceId", resId);
			param.put("single", Boolean.TRUE);
			FormOpener.showForm(this, "iscx_res_field_select",
					ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"), param,
					"SELECT_FOR:" + fieldKey);
		}
	}

	/**
	 * The ref_alias options must be populated before ref_alias is set, so the stored alias is
	 * offered as a choice, and the result fields come after ref_alias, whose change clears them.
	 */
	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		IDataModel model = getModel();
		// Empty details leave the form as it is.
		if (!details.isEmpty()) {
			// 基础属性
			model.setValue("batch_size", details.get("batch_size"));
			ScriptEditorUtil.bindDataModel(details, model);

			DataComb res = getDataCombRes();
			if (res != null) {
				// 初始化下拉列表值
				initRefAliasOptions(res);
			}

			// 引用主表
			model.setValue("ref_alias", details.get("ref_alias"));
			// 查询结果字段
			model.setValue("result_fields",
					DataQueryUtil.toObjectCollection((List<Map<String, Object>>) details.get("result_fields"), "result_fields", model));
			// 主表所选字段
			model.setValue("master_fk_field", details.get("master_fk_field"));
			// 引用主表所选字段
			model.setValue("ref_pk_field", details.get("ref_pk_field"));
		}
	}

	/**
	 * Writes back the same keys that bindResourceDetails reads.
	 */
	@Override
	protected Map<String, Object> collectResourceDetails() {
		IDataModel model = getModel();
		Map<String, Object> details = new HashMap<>();

		ScriptEditorUtil.collectDataModel(details, model);
		details.put("batch_size", model.getValue("batch_size"));
		details.put("result_fields", DataQueryUtil.toList(model, "result_fields"));

		details.put("ref_alias", model.getValue("ref_alias"));
		details.put("master_fk_field", model.getValue("master_fk_field"));
		details.put("ref_pk_field", model.getValue("ref_pk_field"));
		return details;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String action = e.getActionId();
		try {
			// A return value of the wrong type, or null, matches no branch and changes nothing.
			if ("resource_select_closed_key".equals(action) && e.getReturnData() instanceof Map) {
				// 选择资源返回值
				getModel().setValue("data_model", ((Map<?, ?>) e.getReturnData()).get("id"));
			} else if (action.startsWith("SELECT_FOR:") && e.getReturnData() instanceof List) {
				setSelectedField(getModel(), e, action);
			} else if ("APPEND_RESULT_FIELDS".equals(action) && e.getReturnData() instanceof List) {
				appendSelectedResultFields(e, getModel(), getView());
			}
		} catch (Throwable err) {
			// Any error becomes a tip notification rather than escaping the callback.
			getView().showTipNotification(StringUtil.getCascadeMessage(err));
		}
	}

	/**
	 * Appends one result_fields row per picked field, skipping names already present in the grid.
	 * With rows a and b and picks b and c, only c is added. A name repeated within one returned
	 * list is added each time, because exists is not updated inside the loop.
	 */
	static void appendSelectedResultFields(ClosedCallBackEvent e, IDataModel model, IFormView view) {
		DynamicObjectCollection fields = model.getDataEntity(true).getDynamicObjectCollection("result_fields");
		// 去重
		Set<String> exists = new HashSet<>();
		for (DynamicObject field : fields) {
			exists.add(field.getString("field_name"));
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) e.getReturnData();
		for (Map<String, Object> item : list) {
			Object fieldName = item.get("fullnumber");
			if (!exists.contains(fieldName)) {
				// Maps the picker's fullnumber, type and fulllabel onto the field_name, data_type
				// and field_label columns.
				DynamicObject field = fields.addNew();
				field.set("field_name", fieldName);
				field.set("data_type", item.get("type"));
				field.set("field_label", item.get("fulllabel"));
			}
		}

		// The rows were added straight to the data entity, so the value is set back and the grid
		// is redrawn to show them.
		model.setValue("result_fields", fields);
		view.updateView("result_fields");
	}

	/**
	 * Parses the action tag. SELECT_FOR:master_fk_field has no comma, so master_fk_field gets the
	 * fullnumber. SELECT_FOR:field_name,3 has a comma, so row 3 of the grid gets field_name,
	 * data_type and field_label. The field key is then ignored. Only the first pick is used, and
	 * an empty list changes nothing.
	 */
	static void setSelectedField(IDataModel model, ClosedCallBackEvent e, String action) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) e.getReturnData();
		if (!list.isEmpty()) {
			int colonIndex = action.indexOf(':');
			int commaIndex = action.indexOf(',');
			Map<String, Object> map = list.get(0);
			if (commaIndex < 0) {
				String field = action.substring(colonIndex + 1);
				model.setValue(field, map.get("fullnumber"));
			} else {
				int row = Integer.parseInt(action.substring(commaIndex + 1));
				model.setValue("field_name", map.get("fullnumber"), row);
				model.setValue("data_type", map.get("type"), row);
				model.setValue("field_label", map.get("fulllabel"), row);
			}
		}
	}

	/**
	 * Unlike the entry editor, a data_model change blanks master_fk_field instead of presetting
	 * it.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("data_model".equals(propertyName)) {
			// 主表变更：清除字段选择
			clearResultFields();
			getModel().setValue("ref_alias", "");
			getModel().setValue("ref_pk_field", "");
			getModel().setValue("master_fk_field", "");
			DataComb res = getDataCombRes();
			if (res != null) {
				initRefAliasOptions(res);
			}
		} else if ("ref_alias".equals(propertyName)) {
			// 引用主表变更：清除结果字段并带出主键
			clearResultFields();
			// When ref_alias resolves, ref_pk_field is set to the primary key name of the
			// referenced model. With no primary key or no resolvable model, ref_pk_field keeps its
			// value.
			long resId = getRefModelResId();
			if (resId > 0L) {
				AbstractDataModel res = (AbstractDataModel) ResourceUtil.getResource(resId);
				Field pk = res.getDataType().getPrimaryKey();
				if (pk != null) {
					getModel().setValue("ref_pk_field", pk.getName());
				}
			}
		}
	}

	/**
	 * Each referenced model becomes one option, with the alias as its value and "alias - model
	 * name" as its caption, in map iteration order.
	 */
	private void initRefAliasOptions(DataComb res) {
		ComboEdit combo = (ComboEdit) getView().getControl("ref_alias");
		Map<String, AbstractDataModel> refModels = res.getRefModels();
		List<ComboItem> items = new ArrayList<ComboItem>(refModels.size());

		for (Map.Entry<String, AbstractDataModel> ref : refModels.entrySet()) {
			ComboItem item = new ComboItem();
			AbstractDataModel refModel = ref.getValue();
			item.setCaption(new LocaleString(ref.getKey() + " - " + refModel.getName()));
			item.setValue(ref.getKey());
			items.add(item);
		}
		combo.setComboItems(items);
	}

	/**
	 * Returns null while data_model is empty; otherwise the resource is looked up by id and cast
	 * to DataComb.
	 */
	private DataComb getDataCombRes() {
		DynamicObject obj = (DynamicObject) getModel().getValue("data_model");
		if (obj == null) {
			return null;
		}
		return (DataComb) ResourceUtil.getResource(obj.getLong("id"));
	}

	/**
	 * Returns 0 with no data_model or when ref_alias is not a key of the referenced models.
	 * Callers open a picker only for values above 0.
	 */
	private long getRefModelResId() {
		DataComb res = getDataCombRes();
		if (res == null) {
			return 0;
		}
		AbstractDataModel ref = res.getRefModels().get(getModel().getValue("ref_alias"));
		return ref == null ? 0 : ref.getId();
	}

	/**
	 * Clears the collection in place, sets it back and redraws the grid so the view shows no rows.
	 */
	private void clearResultFields() {
		DynamicObjectCollection fields = getModel().getDataEntity(true).getDynamicObjectCollection("result_fields");
		fields.clear();
		getModel().setValue("result_fields", fields);
		getView().updateView("result_fields");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// When a referenced model resolves, the add-row operation is cancelled and replaced by a
		// multi-select picker whose picks are appended in closedCallBack. Otherwise the normal add
		// row proceeds.
		if (source instanceof NewEntry) {
			// 增行时改为弹出选择字段
			long resId = getRefModelResId();
			if (resId > 0) {
				args.setCancel(true);
				Map<String, Object> param = new HashMap<>();
				param.put("resourceId", resId);
				param.put("single", Boolean.FALSE);
				FormOpener.showForm(this, "iscx_res_field_select",
						ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"), param,
						"APPEND_RESULT_FIELDS");
			}
		}
	}
}
