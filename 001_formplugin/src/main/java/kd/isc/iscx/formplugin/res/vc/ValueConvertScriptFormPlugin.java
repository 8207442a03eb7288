/*
 * Edits a value-conversion resource whose rule is a script ("ValueConvert.ScriptRule"), layered on
 * the shared value-convert base plugin. The base class drives loading and saving:
 * bindResourceDetails copies script_remark, script and script_tag from the details map into the
 * model, and collectResourceDetails reads the same three keys back. Clicking the editor button or
 * the remark field opens a script editor under action id "get_script". closedCallBack writes the
 * editor's returned map into those fields. afterBindData records view status in the page cache
 * under "form_status", which openScriptEditor reads later to open the editor read-only.
 */
package kd.isc.iscx.formplugin.res.vc;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class ValueConvertScriptFormPlugin extends AbstractValueConvertBaseFormPlugin {

    @Override
    protected String getResourceType() {
        return "ValueConvert.ScriptRule";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button is shown only in view mode, so outside view mode the editor is reached by
        // clicking the script_remark field.
        addClickListeners("open_script_editor", "script_remark");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // "form_status" is written only in view mode and never cleared, so when it is absent the
        // editor opens in add-new status.
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            getView().setVisible(Boolean.TRUE, "open_script_editor");
            getView().getPageCache().put("form_status", "view");
        } else {
            getView().setVisible(Boolean.FALSE, "open_script_editor");
        }
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        // Detail keys match the model field keys one to one, so collectResourceDetails can write
        // them back under the same names.
        super.bindResourceDetails(details, mode);
        // 脚本规则
        this.getModel().setValue("script_remark", details.get("script_remark"));
        this.getModel().setValue("script", details.get("script"));
        this.getModel().setValue("script_tag", details.get("script_tag"));

    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        Map<String, Object> details = super.collectResourceDetails();

        // 收集脚本定义
        details.put("script_remark", this.getModel().getValue("script_remark"));
        details.put("script", this.getModel().getValue("script"));
        details.put("script_tag", this.getModel().getValue("script_tag"));
        return details;
    }
    
    @Override
    protected boolean fieldSelectSingle() {
    	return true;
    }
    
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
        if ("open_script_editor".equals(source.getKey()) || "script_remark".equals(source.getKey())) {
            openScriptEditor();
        }
	}
	
	private void openScriptEditor() {
		// The editor receives the model's "script" as its "remark" and "script_tag" as its
		// "script"; closedCallBack reverses this mapping, so both sides must change together.
		HashMap<String, Object> params = new HashMap<>();  
		params.put("remark", this.getModel().getValue("script"));
		params.put("script", this.getModel().getValue("script_tag"));
		String formStatus = this.getView().getPageCache().get("form_status");
		params.put("billStatus", "view".equals(formStatus) ? OperationStatus.VIEW : OperationStatus.ADDNEW);
		params.put("env", "value_convert_script");
		// Exposes a single context variable named "param" to the script being edited.
		params.put("context_variables", Collections.singletonList("param"));
		// The action id "get_script" must match the check in closedCallBack, or the edited script
		// is never written back.
		FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "ValueConvertScriptFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]),
				params, "get_script");
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Resource-selector results are handled on every close before the action id is checked.
		ResourceEditorUtil.closedResourceSelector(this, e);
		
		if ("get_script".equals(e.getActionId())) {
			 @SuppressWarnings("unchecked")
             Map<String, Object> params = (Map<String, Object>) e.getReturnData();
             // When the editor returns no data the three fields keep their current values.
             if (params != null) {
                 // The returned "remark" fills both script_remark and script, and the returned
                 // "script" fills script_tag; these writes happen whatever "form_status" holds.
                 this.getModel().setValue("script_remark", params.get("remark"));
                 this.getModel().setValue("script", params.get("remark"));
                 this.getModel().setValue("script_tag", params.get("script"));
                 this.getView().updateView("script_tag");
             }
		}
	}
}
