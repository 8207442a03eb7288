/*
 * Base editor for value-conversion resources: the user picks an input and an output data model,
 * one or more fields of each through a modal field selector, and a default value. Picking a model
 * fills its system name from the parent of its catalog and clears the field chosen from the
 * previous model. The form stays open after saving; the new id is kept in the page cache, so
 * getResourceId returns it afterwards, which the test operation and the data returned to the
 * parent on close rely on. Selected fields are rejected if any has a reference, struct or entries
 * type, and are otherwise stored as their comma-joined full numbers. Subclasses can override
 * fieldSelectSingle to allow only one field.
 */
package kd.isc.iscx.formplugin.res.vc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

public abstract class AbstractValueConvertBaseFormPlugin extends AbstractResourceEditorFormPlugin {
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("src_field", "tar_field");
		// Input and output get both a details viewer and a resource selector; selector results are
		// handled in closedCallBack.
		ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output");
		ResourceEditorUtil.bindResourceSelector(this, "input", "output");
	}

	/**
	 * Returning false keeps the editor open after save, so the user can go on to run the test.
	 */
	protected boolean isAutoClosed() {
		return false;
	}

	protected long save() {
		long id = super.save();
		// The id is cached as a string so later calls to getResourceId on this page see the saved
		// resource.
		getView().getPageCache().put("id", D.s(Long.valueOf(id)));
		getView()
				.showSuccessNotification(ResManager.loadKDString("保存成功", "AbstractValueConvertBaseFormPlugin_8",
						"isc-iscx-platform-formplugin", new Object[0]));
		return id;
	}

	protected long getResourceId() {
		// Example: after a save that returned 1001 the cache holds "1001" and 1001 is returned;
		// until a save fills the cache, the parent's lookup is used.
		long alreadySaveId = D.l(getView().getPageCache().get("id"));
		if (alreadySaveId > 0L) {
			return alreadySaveId;
		}
		return super.getResourceId();
	}

	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Map result = new HashMap();
		// The parent form receives the resource id under "id" whenever this form closes.
		result.put("id", Long.valueOf(getResourceId()));
		getView().returnDataToParent(result);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String property = e.getProperty().getName();
		if ("input".equals(property)) {
			setSystem("src_system", (DynamicObject) getModel().getValue("input"));
			// The selected field belonged to the previous model, so it is cleared.
			getModel().setValue("src_field", "");
		} else if ("output".equals(property)) {
			setSystem("tar_system", (DynamicObject) getModel().getValue("output"));
			getModel().setValue("tar_field", "");
		}
	}

	protected void lockModel() {
		getView().setEnable(Boolean.FALSE, new String[] {"input", "output" });
	}

	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		// Empty details bind nothing and leave the form's defaults.
		if (!details.isEmpty()) {
			Object input = details.get("input");
			if (input != null) {
				// Input and output are stored as maps, and only their id is written to the model.
				getModel().setValue("input", ((Map) details.get("input")).get("id"));
			}
			Object output = details.get("output");
			if (output != null) {
				getModel().setValue("output", ((Map) details.get("output")).get("id"));
			}
			getModel().setValue("src_system", details.get("src_system"));
			getModel().setValue("tar_system", details.get("tar_system"));
			getModel().setValue("src_field", details.get("src_field"));
			getModel().setValue("tar_field", details.get("tar_field"));
			getModel().setValue("default_value", details.get("default_value"));
		}
	}

	protected Map<String, Object> collectResourceDetails() {
		Map details = new HashMap();
		DynamicObject input = (DynamicObject) getModel().getValue("input");
		DynamicObject output = (DynamicObject) getModel().getValue("output");
		details.put("input", ResourceEditorUtil.toMap(input));
		details.put("output", ResourceEditorUtil.toMap(output));
		details.put("src_system", getModel().getValue("src_system"));
		details.put("tar_system", getModel().getValue("tar_system"));
		details.put("src_field", getModel().getValue("src_field"));
		details.put("tar_field", getModel().getValue("tar_field"));
		details.put("default_value", getModel().getValue("default_value"));
		return details;
	}

	private void setSystem(String field, DynamicObject res) {
		// A null resource, as when the picker is cleared, leaves the system name as it was.
		if (res != null) {
			long catalogId = D.l(res.get("catalog_id"));
			DynamicObject catalog = BusinessDataServiceHelper.loadSingle(Long.valueOf(catalogId), "iscx_catalog",
					"parent.name");
			getModel().setValue(field, catalog.get("parent.name"));
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// Any exception raised while preparing the field selector is shown as an error message
		// instead of escaping the click handler.
		try {
			doClick(source);
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void doClick(Control source) {
		if ("src_field".equals(source.getKey())) {
			DynamicObject input = (DynamicObject) getModel().getValue("input");
			if (input == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择源数据", "AbstractValueConvertBaseFormPlugin_0",
						"isc-iscx-platform-formplugin", new Object[0]));
			} else {
				// The resource is loaded by id and read as a data model; an empty field list stops
				// with a tip before the selector opens.
				Resource resource = ResourceUtil.getResource(input.getLong("id"));
				List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
				if (fields.isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("【源数据】没有字段可选，请检查。",
							"AbstractValueConvertBaseFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
					return;
				}
				Map<String, Object> params = new HashMap();
				// The selector gets the resource, the single-selection flag and the current value
				// to preselect.
				params.put("resourceId", input.getPkValue());
				params.put("single", Boolean.valueOf(fieldSelectSingle()));
				params.put("value", getModel().getValue("src_field"));
				// The action id SRC_RES_FIELD_SELECT is matched in closedCallBack to write
				// src_field.
				FormOpener.showModalForm(this, "iscx_res_field_select", "", params, "SRC_RES_FIELD_SELECT");
			}
		} else if ("tar_field".equals(source.getKey())) {
			DynamicObject output = (DynamicObject) getModel().getValue("output");
			if (output == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择目标数据",
						"AbstractValueConvertBaseFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
			} else {
				Resource resource = ResourceUtil.getResource(output.getLong("id"));
				List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
				if (fields.isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("【目标数据】没有字段可选，请检查。",
							"AbstractValueConvertBaseFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
					return;
				}
				Map<String, Object> params = new HashMap();
				params.put("resourceId", output.getPkValue());
				params.put("single", Boolean.valueOf(fieldSelectSingle()));
				params.put("value", getModel().getValue("tar_field"));
				// TAR_RES_FIELD_SELECT is matched in closedCallBack to write tar_field.
				FormOpener.showModalForm(this, "iscx_res_field_select", "", params, "TAR_RES_FIELD_SELECT");
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("test".equals(e.getOperateKey())) {
			long resourceId = getResourceId();
			// A resource id of 0 means nothing has been saved yet, so testing is refused.
			if (resourceId == 0L) {
				getView().showTipNotification(ResManager.loadKDString("请先保存，再测试",
						"AbstractValueConvertBaseFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]));
			} else {
				Map<String, Object> params = new HashMap();
				params.put("id", Long.valueOf(resourceId));
				FormOpener.showForm(this, "iscx_res_vc_test", params);
			}
		}
	}

	/**
	 * False lets the selector return several fields; a subclass returning true limits it to one.
	 */
	protected boolean fieldSelectSingle() {
		return false;
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		ResourceEditorUtil.closedResourceSelector(this, evt);
		if ("SRC_RES_FIELD_SELECT".equals(evt.getActionId())) {
			// Null return data means the selector returned nothing, and the field keeps its value.
			if (evt.getReturnData() != null) {
				// The whole selection is dropped if any selected field is of a complex type.
				boolean check = checkFieldType(evt);
				if (check) {
					getModel().setValue("src_field", getLabel(evt.getReturnData()));
				}
			}
		} else if (("TAR_RES_FIELD_SELECT".equals(evt.getActionId())) && (evt.getReturnData() != null)) {
			boolean check = checkFieldType(evt);
			if (check)
				getModel().setValue("tar_field", getLabel(evt.getReturnData()));
		}
	}

	private boolean checkFieldType(ClosedCallBackEvent evt) {
		// The return data is a list of maps, each with at least type and fullnumber.
		List list = (List) evt.getReturnData();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Object o = it.next();
			Map field = (Map) o;
			String type = D.s(field.get("type"));
			// REF, REF(?), STRUCT and ENTRIES are refused, and the tip names the first such field
			// with its type.
			if (("REF".equals(type)) || ("REF(?)".equals(type)) || ("STRUCT".equals(type))
					|| ("ENTRIES".equals(type))) {
				getView().showTipNotification(
						String.format(
								ResManager.loadKDString("您选择的%1$s字段是%2$s类型的，只能选择简单值字段",
										"AbstractValueConvertBaseFormPlugin_7", "isc-iscx-platform-formplugin",
										new Object[0]),
								new Object[] {field.get("fullnumber"), type }));

				return false;
			}
		}
		return true;
	}

	private String getLabel(Object returnData) {
		StringBuilder labels = new StringBuilder();
		if (returnData != null) {
			List list = (List) returnData;
			for (Iterator it = list.iterator(); it.hasNext();) {
				Object o = it.next();
				Map field = (Map) o;
				labels.append(D.s(field.get("fullnumber"))).append(',');
			}
		}
		// The trailing comma is removed. Example: fields a.b and c give "a.b,c," and then "a.b,c".
		String label = labels.substring(0, labels.length() - 1);
		// strip a trailing locale suffix from a multi-language field
		if ((label.endsWith(".zh_CN")) || (label.endsWith(".zh_TW")) || (label.endsWith(".en_US"))) {
			// Six is the length of each suffix, and only the end of the joined string is checked,
			// so "name.zh_CN" becomes "name".
			label = label.substring(0, label.length() - 6);
		}
		return label;
	}
}
