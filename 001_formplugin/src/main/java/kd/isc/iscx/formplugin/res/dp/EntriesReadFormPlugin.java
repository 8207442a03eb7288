/*
 * Drives the editor form for a DataExtract.EntriesRead resource, which reads the rows of one entry
 * model of the DataComb resource chosen in data_model. Stored details are loaded into the form by
 * bindResourceDetails and written back by collectResourceDetails. In between, clicks on the field
 * boxes and the add-row operation open the iscx_res_field_select form, and closedCallBack writes
 * the picks back through ReferReadFormPlugin's static helpers. The entry_alias options are rebuilt
 * from the DataComb's entry models when data_model changes. Changing data_model or entry_alias
 * clears the result fields and the entry key and sort fields.
 */
package kd.isc.iscx.formplugin.res.dp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;

public class EntriesReadFormPlugin extends AbstractResourceEditorFormPlugin {

	@Override
	protected String getResourceType() {
		return "DataExtract.EntriesRead";
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model");
		// closedCallBack takes a Map returned under resource_select_closed_key and stores its id
		// into data_model.
		ResourceEditorUtil.bindResourceSelector(this, "data_model");
		
		// click routes these keys by prefix, so a new key starting with entry or master goes to
		// the matching selector without further changes.
		addClickListeners("field_name", "entry_sort_field", "master_pk_field", "entry_fk_field", "entries_model");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
        Object source = evt.getSource();
        String fieldKey = ((Control) source).getKey();
        try {
            // entries_model does not start with entry (its fifth letter is i), so it reaches its
            // own branch below and is not sent to the entry field selector.
            if (fieldKey.startsWith("entry")) {
                showEntryFieldSelector(fieldKey);
            } else if (fieldKey.startsWith("master")) {
                showMasterFieldSelector(fieldKey);
            } else if (fieldKey.equals("field_name")) {
                showResultFieldSelector(fieldKey);
            } else if (fieldKey.equals("entries_model")) {
            	showEntriesModel();
            }
        } catch (Exception e) {
        	// Failures in any selector or lookup are shown to the user as an error message instead
        	// of propagating.
        	FormOpener.showErrorMessage(getView(), e);
        }
	}
	
	/**
	 * Opens the viewer for the model behind the current entry_alias, found through the relations
	 * list in the details of the data_model resource.
	 */
	private void showEntriesModel() {
		IDataModel model = getModel();
		DynamicObject dataEntity = model.getDataEntity();
    	long dataModel = dataEntity.getLong("data_model_id");
    	
    	Map<String, Object> detailsByResId = ResourceUtil.getDetailsByResId(dataModel);
		List<Map<String, Object>> relations = (List<Map<String, Object>>)detailsByResId.get("relations");
		for (Map<String, Object> relation : relations) {
			// The first relation whose field_alias equals entry_alias wins; if none matches, no
			// viewer opens.
			if (relation.get("field_alias").equals(dataEntity.getString("entry_alias"))) {
				long id = D.l(ResourceUtil.getValue(relation, "relation_model", "id"));
				ResourceEditorUtil.openResourceViewer(id, this);
				break;
			}
		}
		
	}

	/**
	 * Single-select picker over the entry model. The action tag carries the current result_fields
	 * row, so setSelectedField fills that row: key field_name at row 2 gives
	 * SELECT_FOR:field_name,2. Nothing opens while getEntryModelResId returns 0.
	 */
	private void showResultFieldSelector(String fieldKey) {
		long resId = getEntryModelResId();
        if (resId > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("resourceId", resId);
            param.put("single", Boolean.TRUE);
            int row = getModel().getEntryCurrentRowIndex("result_fields");
            FormOpener.showForm(this, "iscx_res_field_select",
                    ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"),
                    param, "SELECT_FOR:" + fieldKey + "," + row);
        }
	}

	/**
	 * Picks from the DataComb's main model rather than the entry model, so it works once
	 * data_model is set, even with no entry_alias.
	 */
	private void showMasterFieldSelector(String fieldKey) {
		DataComb res = getDataCombRes();
        if (res != null) {
            Map<String, Object> param = new HashMap<>();
            param.put("resourceId", res.getMainModel().getId());
            param.put("single", Boolean.TRUE);
            FormOpener.showForm(this, "iscx_res_field_select",
                    ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"),
                    param, "SELECT_FOR:" + fieldKey);
        }
	}

	private void showEntryFieldSelector(String fieldKey) {
		long resId = getEntryModelResId();
        if (resId > 0L) {
            Map<String, Object> param = new HashMap<>();
            param.put("resourceId", resId);
            param.put("single", Boolean.TRUE);
            // The tag has no comma, so setSelectedField stores the pick in the field named after
            // the colon: SELECT_FOR:entry_fk_field sets entry_fk_field.
            FormOpener.showForm(this, "iscx_res_field_select",
                    ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"),
                    param, "SELECT_FOR:" + fieldKey);
        }
	}

	/**
	 * Order matters here. The entry_alias combo items are rebuilt from the data model before
	 * entry_alias is set, so the stored value exists among the options, and the result fields
	 * come after entry_alias, whose change clears them.
	 */
	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		IDataModel model = getModel();
		// Empty details leave the form exactly as it is.
		if (!details.isEmpty()) {
			// 基础属性
			model.setValue("batch_size", details.get("batch_size"));
			// Runs before getDataCombRes, which reads data_model from the model.
			ScriptEditorUtil.bindDataModel(details, model);
			
			DataComb res = getDataCombRes();
            if (res != null) {
            	//初始化下拉列表值
                initEntryAliasOptions(res);
            }
			
            //所引用的字段或子表
            model.setValue("entry_alias", details.get("entry_alias"));
            // 查询结果字段
            model.setValue("result_fields", DataQueryUtil.toObjectCollection((List<Map<String, Object>>) details.get("result_fields"), "result_fields", model));
            //主表字段
            model.setValue("master_pk_field", details.get("master_pk_field"));
            //子表字段
            model.setValue("entry_fk_field", details.get("entry_fk_field"));
            //排序字段
            model.setValue("entry_sort_field", details.get("entry_sort_field"));
		}
	}

	/**
	 * Writes the same keys that bindResourceDetails reads, so a save followed by a load
	 * round-trips every field.
	 */
	@Override
	protected Map<String, Object> collectResourceDetails() {
		IDataModel model = getModel();
		Map<String, Object> details = new HashMap<>();
		
		details.put("batch_size", model.getValue("batch_size"));
		ScriptEditorUtil.collectDataModel(details, model);
		details.put("result_fields", DataQueryUtil.toList(model, "result_fields"));
		
		details.put("entry_alias", model.getValue("entry_alias"));
		details.put("master_pk_field", model.getValue("master_pk_field"));
		details.put("entry_fk_field", model.getValue("entry_fk_field"));
		details.put("entry_sort_field", model.getValue("entry_sort_field"));
		return details;
	}

	/**
	 * Each action tag also requires the expected return type, so null return data matches no
	 * branch and changes nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        try {
	        if ("resource_select_closed_key".equals(action)
	                && e.getReturnData() instanceof Map) {
	            // 选择资源返回值
	            getModel().setValue("data_model", ((Map<?, ?>) e.getReturnData()).get("id"));
	        } else if (action.startsWith("SELECT_FOR:")
	                && e.getReturnData() instanceof List) {
	            // The shared helper parses the field key and optional row out of the action tag.
	            ReferReadFormPlugin.setSelectedField(getModel(), e, action);
	        } else if ("APPEND_RESULT_FIELDS".equals(action)
	                && e.getReturnData() instanceof List) {
	            ReferReadFormPlugin.appendSelectedResultFields(e, getModel(), getView());
	        }
        } catch (Throwable err) {
        	// Any error, including a Throwable that is not an Exception, becomes a tip
        	// notification, so a failed callback never breaks the form.
        	getView().showTipNotification(StringUtil.getCascadeMessage(err));
        }
	}

	/**
	 * A change to data_model resets everything that depends on it and presets master_pk_field to
	 * the DataComb's primary key name. A change to entry_alias clears only the fields picked from
	 * the old entry model.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
        if ("data_model".equals(propertyName)) {
            // 主表变更：清除字段选择
            clearResultFields();
            clearEntryFields();
            // Blanked because the old alias need not exist among the options rebuilt below.
            getModel().setValue("entry_alias", "");
            DataComb res = getDataCombRes();
            if (res != null) {
                getModel().setValue("master_pk_field", res.getDataType().getPrimaryKey().getName());
                initEntryAliasOptions(res);
            }
        } else if ("entry_alias".equals(propertyName)) {
            // 子表变更：清除已选子表字段
            clearResultFields();
            clearEntryFields();
        }
	}
	
	private void clearEntryFields() {
		getModel().setValue("entry_fk_field", "");//子表字段
		getModel().setValue("entry_sort_field", "");//排序字段
	}

	/**
	 * Each entry model becomes one option, with the alias as its value and "alias - model name" as
	 * its caption: alias items with a model named Lines shows "items - Lines". Options follow the
	 * map's iteration order.
	 */
	private void initEntryAliasOptions(DataComb res) {
		ComboEdit combo = (ComboEdit)getView().getControl("entry_alias");
		Map<String, AbstractDataModel> entryModels = res.getEntryModels();
		List<ComboItem> items = new ArrayList<ComboItem>(entryModels.size());
		
		for (Map.Entry<String, AbstractDataModel> entry : entryModels.entrySet()) {
            ComboItem item = new ComboItem();
            AbstractDataModel entryModel = entry.getValue();
            item.setCaption(new LocaleString(entry.getKey() + " - " + entryModel.getName()));
            item.setValue(entry.getKey());
            items.add(item);
        }
		combo.setComboItems(items);
	}

	/**
	 * Returns null while data_model is empty; otherwise the resource is looked up by id and cast
	 * to DataComb.
	 */
	private DataComb getDataCombRes() {
		DynamicObject obj = (DynamicObject)getModel().getValue("data_model");
        if (obj == null) {
            return null;
        }
        return (DataComb) ResourceUtil.getResource(obj.getLong("id"));
	}
	
	/**
	 * Returns 0 when there is no data_model or when entry_alias is not a key of the entry models
	 * (an alias of "" usually finds nothing). Callers treat only a value above 0 as a usable entry
	 * model.
	 */
	private long getEntryModelResId() {
        DataComb res = getDataCombRes();
        if (res == null) {
            return 0;
        }
        AbstractDataModel entry = res.getEntryModels().get(getModel().getValue("entry_alias"));
        return entry == null ? 0 : entry.getId();
    }

	/**
	 * The collection is cleared in place on the data entity, then set back and the grid is redrawn
	 * so the view shows the empty list.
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
		// When an entry model resolves, the add-row operation is cancelled and replaced by a
		// multi-select picker whose results are appended in closedCallBack. Otherwise the normal
		// add row proceeds.
		if (source instanceof NewEntry) {
            // 增行时改为弹出选择字段
            long resId = getEntryModelResId();
            if (resId > 0) {
                args.setCancel(true);
                Map<String, Object> param = new HashMap<>();
                param.put("resourceId", resId);
                param.put("single", Boolean.FALSE);
                FormOpener.showForm(this, "iscx_res_field_select",
                        ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"),
                        param, "APPEND_RESULT_FIELDS");
            }
        } 
	}
}
