/*
 * Edits a table load resource whose entry grid lists the fields to write and marks which of them
 * link entry tables to the main table. beforeDoOperation runs a candidate key check on save. Once
 * an input table is chosen, it also replaces the add-row operation with a multi-select field
 * picker. closedCallBack receives the picked fields, and appendSelectedResultFields adds the ones
 * not yet listed. On collect, the flagged link fields are grouped by entry alias, and collecting
 * fails unless at least one exists and no alias has two.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class XTableLoadFormPlugin extends DataLoaderFormPlugin {

    @Override
    protected String getResourceType() {
        return "DataLoad.XTableAction";
    }

    public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only output gets a details viewer here, besides whatever the parent class registers.
		ResourceEditorUtil.bindResourceDetailsViewer(this, "output");
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		// The key comparison ignores case, so Save and save both trigger the candidate key check.
		if ("save".equalsIgnoreCase(operationKey))
			DataTableLoadFormPlugin.checkCandidateKeys(args, getModel(), getView());
		if ((Object) operate instanceof NewEntry) {
			// 当选了数据表时，允许用户通过浏览字段树来添加字段
			DynamicObject res = (DynamicObject) getModel().getValue("input");
			// Without an input table the normal blank row is added; with one, that row is
			// cancelled and the picker opens instead.
			if (res != null) {
				args.setCancel(true);
				Map<String, Object> param = new HashMap<>();
				param.put("resourceId", res.getLong("id"));
				param.put("single", Boolean.FALSE); // 多选
				// The action id APPEND_RESULT_FIELDS routes the picker's result to
				// appendSelectedResultFields in closedCallBack.
				FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"), param, "APPEND_RESULT_FIELDS");
			}
		}
	}

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
    	super.bindResourceDetails(details, mode);
    	
        IDataModel model = this.getModel();
		ScriptEditorUtil.bindDataModel2(details, model);
		DataLoadUtil.setDefaultOutputModel(getModel());

        // An empty details map, as for a new resource, keeps the form's defaults for batch size
        // and data action.
        if (!details.isEmpty()) {
			model.setValue("batch_size", D.i(details.get("batch_size")));
			model.setValue("data_action", details.get("data_action"));
        }

		// In extends mode the input, output and data action fields stay fixed.
		if (EditorMode.EXTENDS == mode) {
			this.getView().setEnable(Boolean.FALSE, "input", "output", "data_action");
		}
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = this.getModel();
        Map<String, Object> details = new HashMap<>();
		ScriptEditorUtil.collectDataModel2(details, model);
		details.put("batch_size", model.getValue("batch_size"));
		details.put("data_action", model.getValue("data_action"));
		
		// The entry rows are converted once and reused both as the stored field list and as the
		// input to the link field check.
		List<Map<String, Object>> fields = ResourceEditorUtil.toList(model.getEntryEntity("fields"));
        details.put("fields", fields);

        // 判断、收集主从表关联字段
        details.put("entryTableFkFields", initEntryTableFkFields(fields));

		return details;
    }

    private Map<String, String> initEntryTableFkFields(List<Map<String, Object>> fields) {
		Map<String, String> map = new HashMap<>();
		for (Map<String, Object> field : fields) {
			// Only rows flagged as entry link fields count. A name is split at its first dot, so
			// items.head_id gives alias items and link field head_id.
			if (D.x(field.get("is_entry_fk_field"))) {
				String field_name = D.s(field.get("field_name"));
				int dotIndex = field_name.indexOf('.');
				// A name with no dot, or one that starts with a dot, is skipped without error.
				if (dotIndex > 0) {
					String entryAlias = field_name.substring(0, dotIndex);
					String fkField = field_name.substring(dotIndex + 1);
					// put returns the earlier value, so a second flagged field for the same alias
					// aborts with an error naming the resource and the alias.
					if (map.put(entryAlias, fkField) != null) {
						String message = String.format(ResManager.loadKDString("主从表操作（%1$s）的分录字段（%2$s）重复设置与主表的关联字段。", "XTableLoadFormPlugin_1", "isc-iscx-platform-formplugin"), getModel().getValue("name"), entryAlias);
						throw new KDBizException(message);
					}
				}
			}
		}

		if (!map.isEmpty()) {
			return Collections.unmodifiableMap(map);
		}

		// Reached when no flagged field had a usable alias, so collecting fails unless at least
		// one link field is set.
		String message = String.format(ResManager.loadKDString("主从表操作（%1$s）没有设置分录表与主表的关联字段。", "XTableLoadFormPlugin_2", "isc-iscx-platform-formplugin"), getModel().getValue("name"));
		throw new KDBizException(message);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String action = e.getActionId();
		try {
			// Any other return type, such as null when the picker closes without a choice, is
			// ignored.
			if ("APPEND_RESULT_FIELDS".equals(action) && e.getReturnData() instanceof List) {
				appendSelectedResultFields(e, getModel(), getView());
			}
		} catch (Throwable err) {
			getView().showTipNotification(StringUtil.getCascadeMessage(err));
		}
	}
	
	static void appendSelectedResultFields(ClosedCallBackEvent e, IDataModel model, IFormView view) {
		DynamicObjectCollection fields = model.getDataEntity(true).getDynamicObjectCollection("fields");
		// Names already in the grid before this call are skipped: with a.b listed, picking a.b and
		// a.c appends only a.c.
		Set<String> exists = new HashSet<>(); // 处理已有的字段
		for (DynamicObject field : fields) {
			exists.add(field.getString("field_name"));
		}

		List<Map<String, Object>> list = (List<Map<String, Object>>) e.getReturnData();
		for (Map<String, Object> item : list) {
			// The picker's fullnumber becomes the field name, and type and fulllabel fill the data
			// type and the label.
			Object field_name = item.get("fullnumber");
			if (!exists.contains(field_name)) {
				DynamicObject field = fields.addNew();
				field.set("field_name", field_name);
				field.set("data_type", item.get("type"));
				field.set("field_label", item.get("fulllabel"));
			}
		}

		// Writing the collection back and refreshing the grid makes the new rows visible.
		model.setValue("fields", fields);
		view.updateView("fields");
	}

}
