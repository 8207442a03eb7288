/*
 * Edits a batch script load resource. bindResourceDetails fills the form from a stored details
 * map, and collectResourceDetails rebuilds that map from the form. A button opens a separate
 * script editor under the action id get_script, and closedCallBack copies the editor's result back
 * into the same two fields, so both handlers must keep the same key pairing. lockModel disables
 * input and output whenever the base class calls it.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

/**
 * 数据加载.脚本批量加载
 */
public class ScriptBatchLoadFormPlugin extends AbstractResourceEditorFormPlugin {

	@Override
	protected String getResourceType() {
		return "DataLoad.ScriptBatchLoad";
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_open_script_editor");
		// Besides input and output, the retry check and function reference fields also get a
		// details viewer.
		ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output", "check_state_before_retry", "function_ref");
	}

	@Override
	protected void lockModel() {
		this.getView().setEnable(Boolean.FALSE, "input", "output");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// The source is cast to Button without a check, so this handler assumes every click it
		// gets comes from a button; only the script editor button does anything here.
		if ("btn_open_script_editor".equals(((Button) src).getKey())) {
			HashMap<String, Object> params = new HashMap<>();
			// The keys cross over: the model's script field goes out as remark and script_tag goes
			// out as script, and closedCallBack reverses the same pairing when it reads the
			// result.
			params.put("remark", getModel().getValue("script"));
			params.put("script", getModel().getValue("script_tag"));
			params.put("billStatus", this.getView().getFormShowParameter().getStatus());
			params.put("env", "data_copy_target_script");

			// Both _tars and $tar are offered to the editor as variables typed by the input data
			// model.
			Map<String, String> dataModelVars = new HashMap<>();
			dataModelVars.put("_tars", "input");
			dataModelVars.put("$tar", "input");

			ScriptEditorUtil.setScriptEditorTips(this, params, Arrays.asList("_tars", "$tar"), dataModelVars, false);

			FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "ScriptBatchLoadFormPlugin_0", "isc-iscx-platform-formplugin"), params, "get_script");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("get_script".equals(e.getActionId())) {
			Map<String, Object> params = (Map<String, Object>) e.getReturnData();
			// A null result, as when the editor closes without returning data, leaves both fields
			// unchanged.
			if (params != null) {
				getModel().setValue("script", params.get("remark"));
				getModel().setValue("script_tag", params.get("script"));
				// Only script_tag is refreshed explicitly.
				this.getView().updateView("script_tag");
			}
		}
	}

	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		IDataModel model = this.getModel();
		ScriptEditorUtil.bindDataModel2(details, model);
		DataLoadUtil.setDefaultOutputModel(getModel());

		ScriptEditorUtil.setTimeout(details, model);
		ScriptEditorUtil.bindScript(details, model);

		model.setValue("check_state_before_retry", ResourceEditorUtil.fromMap((Map<String, Object>) details.get("check_state_before_retry")));

		// Only a batch size above 1 overrides the form's value; a stored 0, 1 or negative number
		// leaves the field's current value in place.
		int batchSize = D.i(details.get("batch_size"));
		if (batchSize > 1) {
			model.setValue("batch_size", batchSize);
		}

		ScriptEditorUtil.bindDepends(details, model);
		ScriptEditorUtil.bindWebApiDepends(details, model);
		this.getView().updateView("depends");
		this.getView().updateView("web_api_depends");

		// In view mode the entry add and delete buttons are hidden.
		if (mode == EditorMode.VIEW) {
			this.getView().setVisible(Boolean.FALSE, "newentry", "deleteentry");
		}
	}

	@Override
	protected Map<String, Object> collectResourceDetails() {
		IDataModel model = this.getModel();
		Map<String, Object> details = new HashMap<>();
		ScriptEditorUtil.collectDataModel2(details, model);
		ScriptEditorUtil.collectScript(details, model);
		ScriptEditorUtil.collectDepends(details, model);
		ScriptEditorUtil.collectWebApiDepends(details, model);
		ScriptEditorUtil.collectTimeout(details, model);

		// The batch size is stored as the model holds it, without the above-1 check applied when
		// binding.
		details.put("batch_size", model.getValue("batch_size"));
		// The retry check object is flattened to a map here and rebuilt by fromMap in
		// bindResourceDetails.
		details.put("check_state_before_retry", ResourceEditorUtil.toMap((DynamicObject) model.getValue("check_state_before_retry")));
		return details;
	}

}
