/*
 * Edits a value-conversion resource whose rule is an SQL statement ("ValueConvert.SQLRule"), on
 * top of the shared value-convert base plugin. bindResourceDetails and collectResourceDetails move
 * sql_text, sql and sql_tag between the details map and the model. Clicking the editor button or
 * the sql_text field opens the "isc_sql_editor" form under action id "get_sql". closedCallBack
 * applies the returned map only outside view mode, then checks the SQL for an "as result" alias.
 * afterBindData stores view status in the page cache for that check.
 */
package kd.isc.iscx.formplugin.res.vc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscx.formplugin.res.EditorMode;

public class ValueConvertSqlFormPlugin extends AbstractValueConvertBaseFormPlugin {

    @Override
    protected String getResourceType() {
        return "ValueConvert.SQLRule";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The sql_editor button is visible only in view mode, so otherwise the editor is opened by
        // clicking sql_text.
        addClickListeners("sql_editor", "sql_text");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            getView().setVisible(Boolean.TRUE, "sql_editor");
            // Only view mode writes "form_status"; closedCallBack treats any other value,
            // including absence, as editable.
            getView().getPageCache().put("form_status", "view");
        } else {
            getView().setVisible(Boolean.FALSE, "sql_editor");
        }
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        super.bindResourceDetails(details, mode);
        // 增加 SQL
        this.getModel().setValue("sql_text", details.get("sql_text"));
        this.getModel().setValue("sql", details.get("sql"));
        this.getModel().setValue("sql_tag", details.get("sql_tag"));

    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        Map<String, Object> details = super.collectResourceDetails();

        // 收集 SQL定义
        details.put("sql_text", this.getModel().getValue("sql_text"));
        details.put("sql", this.getModel().getValue("sql"));
        details.put("sql_tag", this.getModel().getValue("sql_tag"));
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
        if ("sql_editor".equals(source.getKey()) || "sql_text".equals(source.getKey())) {

            Map<String, Object> params = new HashMap<>();
            // The editor gets the model's "sql" as "remark" and "sql_tag" as "script";
            // closedCallBack maps them back the same way.
            params.put("remark", this.getModel().getValue("sql"));
            params.put("script", this.getModel().getValue("sql_tag"));
            // The plugin name is the current form's entity id followed by "_sql".
            params.put("plugin_name", this.getView().getEntityId() + "_" + "sql");
            params.put("field", "sql");

            // The action id "get_sql" must match the check in closedCallBack.
            FormOpener.showForm(this, "isc_sql_editor", ResManager.loadKDString("SQL编辑","ValueConvertSqlFormPlugin_0","isc-iscx-platform-formplugin",new Object[0]), params, "get_sql");
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("get_sql".equals(e.getActionId())) {
			String formStatus = this.getView().getPageCache().get("form_status");
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) e.getReturnData();
			// In view mode the returned values are discarded, so a read-only resource is left
			// unchanged.
			if (params != null && !"view".equals(formStatus)) {
				this.getModel().setValue("sql_text", params.get("remark"));
				// The returned "remark" fills both sql_text and sql, and the returned "script"
				// fills sql_tag.
				this.getModel().setValue("sql", params.get("remark"));
				this.getModel().setValue("sql_tag", params.get("script"));
				this.getView().updateView("sql_tag");
				// A case-sensitive substring test: "AS RESULT" or a null script triggers the
				// warning. It only notifies, and the values above are already stored.
				if (params.get("script") == null || !params.get("script").toString().contains("as result")) {
					this.getView().showTipNotification(
							ResManager.loadKDString("警告：SQL脚本没有设置返回值as result.", "ValueConvertSqlFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
				}
			}
		}
	}
}
