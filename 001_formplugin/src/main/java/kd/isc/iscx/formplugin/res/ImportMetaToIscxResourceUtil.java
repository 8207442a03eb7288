/*
 * Opens the editor that matches an import result map and shows a notification for 3500 ms. If
 * IsByImport_addNew is set, Model_Type picks the entity, table or view form, and any other type
 * opens nothing. Otherwise, if IsByImport_update is set, the existing resource editor opens by
 * iscx_resource_ID. If neither flag is set, nothing happens.
 */
package kd.isc.iscx.formplugin.res;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class ImportMetaToIscxResourceUtil {
	
	public static void showImportModel(Map<String, Object> data, AbstractFormPlugin form,String callback)
	{
		if(D.x(data.get("IsByImport_addNew")))
        {
			if ("ENTITY".equals(D.s(data.get("Model_Type")))) {
				FormOpener.showForm(form, "iscx_res_data_entity", null, data, callback);
				// Entity imports get a prompt to check each field's data type and sub-fields,
				// while table and view imports get a success message.
				form.getView().showTipNotification(ResManager.loadKDString(
						"请校验属性分录中各字段的【数据类型】及各字段的【下级字段】是否正确，并保存。",
						"ImportMetaToIscxResourceUtil_13", "isc-iscx-platform-formplugin"),
						3500);
			} else if ("TABLE".equals(D.s(data.get("Model_Type")))) {
				FormOpener.showForm(form, "iscx_res_data_table", null, data, callback);
				form.getView().showSuccessNotification(
						ResManager.loadKDString("导入模型成功，请编辑后进行保存。",
								"ImportMetaToIscxResourceUtil_14",
								"isc-iscx-platform-formplugin"),
						3500);
			} else if ("VIEW".equals(D.s(data.get("Model_Type")))) {
				FormOpener.showForm(form, "iscx_res_data_view", null, data, callback);
				form.getView().showSuccessNotification(
						ResManager.loadKDString("导入模型成功，请编辑后进行保存。",
								"ImportMetaToIscxResourceUtil_14",
								"isc-iscx-platform-formplugin"),
						3500);
			}
        }
        else if(D.x(data.get("IsByImport_update")))
        {
			ResourceEditorUtil.openResourceEditorByImport(D.l(data.get("iscx_resource_ID")), form, data,callback);
			form.getView().showSuccessNotification(
					ResManager.loadKDString("导入覆盖模型成功，请编辑修改后重新保存。",
							"ImportMetaToIscxResourceUtil_15",
							"isc-iscx-platform-formplugin"),
					3500);
        }
	}
}
