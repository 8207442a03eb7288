/*
 * Edits a script-mapping resource made of an input and an output data model, the source and target
 * system names derived from them, and two scripts (default and extension) that are written in a
 * separate script-editor form. Choosing a model checks that input and output differ and then fills
 * the matching system name from the model's catalog. A script button opens the editor with that
 * field's remark and script and the action id "get_" plus the field name, and closedCallBack uses
 * that id to copy the returned remark and script back. bindResourceDetails loads saved details
 * into the model and shows or locks controls by editor mode, and collectResourceDetails gathers
 * the same keys for saving. The script variables, their model bindings and the script environment
 * are supplied by overridable methods.
 */
package kd.isc.iscx.formplugin.res.tr;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class ScriptMappingFormPlugin extends AbstractResourceEditorFormPlugin {
	protected String getResourceType() {return "DataMapping.ScriptMapping";
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both script buttons are routed to click, and input, output and function_ref get a
		// details viewer.
		addClickListeners("btn_open_default_script", "btn_open_ext_script");
		ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output", "function_ref");
	}

	/**
	 * Once the models are fixed, input and output are disabled so the mapping cannot be pointed at
	 * other models.
	 */
	protected void lockModel() {
		getView().setEnable(Boolean.FALSE, new String[] {"input", "output" });
	}

	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// The field name passed on names both the remark field and, with "_tag" appended, the
		// field that holds the script text.
		if ("btn_open_default_script".equals(((Button) src).getKey()))
			openScriptEditor("default_script");
		else if ("btn_open_ext_script".equals(((Button) src).getKey()))
			openScriptEditor("ext_script");
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String property = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first entry of the change set is read, which is taken as the changed value.
		Object newValue = changeSet[0].getNewValue();
		IDataModel model = getModel();
		if ("input".equals(property)) {
			// Clearing the input also clears its system name, so no stale system is shown.
			if (newValue == null) {
				model.setValue("src_system", null);
			} else {
				long id = ((DynamicObject) newValue).getLong("id");
				DynamicObject output = (DynamicObject) model.getValue("output");
				// Example: with output id 42 already chosen, picking input id 42 shows the tip and
				// restores the input's previous value, so the two models never end up equal.
				if ((output != null) && (output.getLong("id") == id)) {
					getView().showTipNotification(ResManager.loadKDString("输入模型与输出模型不能相同。", "ScriptMappingFormPlugin_1",
							"isc-iscx-platform-formplugin", new Object[0]));
					model.setValue("input", changeSet[0].getOldValue());
				} else {
					// The system is looked up from the value now in the model, not from the change
					// set.
					setSystem("src_system", (DynamicObject) getModel().getValue("input"));
				}
			}
		} else if ("output".equals(property))
			if (newValue == null) {
				model.setValue("tar_system", null);
			} else {
				long id = ((DynamicObject) newValue).getLong("id");
				DynamicObject input = (DynamicObject) model.getValue("input");
				if ((input != null) && (input.getLong("id") == id)) {
					getView().showTipNotification(ResManager.loadKDString("输入模型与输出模型不能相同。", "ScriptMappingFormPlugin_1",
							"isc-iscx-platform-formplugin", new Object[0]));
					model.setValue("output", changeSet[0].getOldValue());
				} else {
					setSystem("tar_system", (DynamicObject) getModel().getValue("output"));
				}
			}
	}

	/**
	 * The system name is the name of the parent of the resource's catalog, loaded by catalog_id
	 * with only parent.name fetched.
	 */
	private void setSystem(String field, DynamicObject res) {
		long catalogId = D.l(res.get("catalog_id"));
		DynamicObject catalog = BusinessDataServiceHelper.loadSingle(Long.valueOf(catalogId), "iscx_catalog",
				"parent.name");
		getModel().setValue(field, catalog.get("parent.name"));
	}

	private void openScriptEditor(String field) {
		HashMap params = new HashMap();
		// The editor receives the current remark and script, the form's status and the script
		// environment.
		params.put("remark", getModel().getValue(field));
		params.put("script", getModel().getValue(new StringBuilder().append(field).append("_tag").toString()));
		params.put("billStatus", getView().getFormShowParameter().getStatus());
		params.put("env", getScriptEnv());
		Map vars = getDataModelVars();
		// Tips list the context variables and which model field each data variable is bound to.
		ScriptEditorUtil.setScriptEditorTips(this, params, getScriptContextVariables(), vars, true);
		// The action id is "get_default_script" or "get_ext_script", which closedCallBack matches
		// to pick the target field.
		FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
				ResManager.loadKDString("脚本编辑", "ScriptMappingFormPlugin_0", "isc-iscx-platform-formplugin",
						new Object[0]),
				params, new StringBuilder().append("get_").append(field).toString());
	}

	/**
	 * Binds the script variable src to the input model and tar to the output model.
	 */
	protected Map<String, String> getDataModelVars() {
		Map vars = new HashMap();
		vars.put("src", "input");
		vars.put("tar", "output");
		return vars;
	}

	/**
	 * Names shown to the script editor as variables available in the mapping script.
	 */
	protected List<String> getScriptContextVariables() {
		return Arrays.asList(new String[] {"src", "tar", "$tar", "$src", "$this" });
	}

	/**
	 * Passed to the editor as env; the X variant returns its own value.
	 */
	protected String getScriptEnv() {
		return "data_copy_mapping_script";
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("get_default_script".equals(e.getActionId()))
			setScriptFromEditor(e, "default_script");
		else if ("get_ext_script".equals(e.getActionId()))
			setScriptFromEditor(e, "ext_script");
	}

	private void setScriptFromEditor(ClosedCallBackEvent e, String field) {
		// Null return data, as when the editor returns nothing, leaves both fields unchanged.
		Map params = (Map) e.getReturnData();
		if (params != null) {
			getModel().setValue(field, params.get("remark"));
			getModel().setValue(new StringBuilder().append(field).append("_tag").toString(), params.get("script"));
			// The tag field is refreshed so the new script shows at once.
			getView().updateView(new StringBuilder().append(field).append("_tag").toString());
		}
	}

	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		IDataModel model = getModel();
		model.setValue("src_system", details.get("src_system"));
		model.setValue("tar_system", details.get("tar_system"));
		// Models, scripts, dependencies and timeout are bound in the same order that
		// collectResourceDetails collects them.
		ScriptEditorUtil.bindDataModel2(details, model);
		ScriptEditorUtil.bindScript2(details, model);
		ScriptEditorUtil.bindDepends(details, model);
		ScriptEditorUtil.setTimeout(details, model);
		getView().updateView("depends");
		// Adding and deleting functions is hidden only in view mode.
		getView().setVisible(EditorMode.VIEW != mode, new String[] {"del_function", "add_function" });
		// The extension script is shown only when extending or viewing; otherwise only the default
		// script is edited.
		getView().setVisible(
				EditorMode.EXTENDS == mode || EditorMode.VIEW == mode,
				new String[] {"ext_script", "btn_open_ext_script", "flex_ext" });
		// When extending, the models and the default script are locked, so only the extension
		// script can change.
		if (EditorMode.EXTENDS == mode)
			getView().setEnable(Boolean.FALSE, new String[] {"input", "output", "btn_open_default_script" });
	}

	/**
	 * Mirrors bindResourceDetails so a saved resource reloads with the same keys.
	 */
	protected Map<String, Object> collectResourceDetails() {
		IDataModel model = getModel();
		Map details = new HashMap();
		details.put("src_system", model.getValue("src_system"));
		details.put("tar_system", model.getValue("tar_system"));
		ScriptEditorUtil.collectDataModel2(details, model);
		ScriptEditorUtil.collectScript2(details, model);
		ScriptEditorUtil.collectDepends(details, model);
		ScriptEditorUtil.collectTimeout(details, model);
		return details;
	}
}
