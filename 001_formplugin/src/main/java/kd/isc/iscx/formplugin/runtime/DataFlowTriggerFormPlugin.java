/*
 * Edits a start scheme that binds a data flow to an event model, and keeps read-only detail grids
 * in step with the chosen resources. When the form binds data or the data_flow field changes, the
 * flow's connectors are copied into the connectors grid and its event model is set, which in turn
 * fills the params grid and the event_type field. Each grid is rewritten only when a compare
 * helper finds a difference. Saving or modifying an enabled scheme is cancelled behind a confirm
 * box, and a Yes answer disables the scheme and then re-runs modify. A successful save opened with
 * isGuide returns the saved header fields to the parent and closes the form.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dw.ConnectorInfo;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

/**
 * 启动方案编辑
 */
public class DataFlowTriggerFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);

		// 绑定资源字段的选择与详情查看
		ResourceEditorUtil.bindResourceDetailsViewer(this, "data_flow", "event_model", "failed_notice", "success_notice");

		//构建F7选择过滤条件
		DynamicObject event = (DynamicObject)getModel().getValue("event_model");
		// Zero stands for no event model, and in that case the listener adds no extra filter to
		// the notice pickers.
		long id = 0L;
		if(event != null) {

			AbstractEventModel meta = ResourceUtil.getResource(event.getLong("id"));
			// The filter key is the id of the event model's params, not of the event model row;
			// notice resources are matched against it on their input_data_model field.
			id = meta.getParams().getId();
		}
		// The filter value is read when listeners register, which the host does again at each
		// request, so a picker opened later filters by the event model chosen by then.
		final long finalId = id;
		// Both notice fields share this one listener instance, so both pickers apply the same
		// filter.
		BeforeF7SelectListener beforeF7SelectListener = new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				if(finalId !=0){
					beforeF7SelectEvent.addCustomQFilter(new QFilter("input_data_model", "=", finalId));
				}
			}
		};

		BasedataEdit failed_notice = getView().getControl("failed_notice");
		failed_notice.addBeforeF7SelectListener(beforeF7SelectListener);
		BasedataEdit success_notice = getView().getControl("success_notice");
		success_notice.addBeforeF7SelectListener(beforeF7SelectListener);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		// 资源编辑/查看界面返回时刷新
		ResourceEditorUtil.closedResourceSelector(this, evt);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		//读取要添加的数据流
		Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
		long flow_id = D.l(map.get("flow_id"));
		// A nonzero flow_id in the show parameters presets data_flow and locks that field, so the
		// scheme stays tied to the flow that opened it.
		if(flow_id != 0){
			DynamicObject obj= BusinessDataServiceHelper.loadSingle(flow_id,"iscx_resource");
			getModel().setValue("data_flow",obj);
			getView().setEnable(false,"data_flow");
		}

		// 根据当前数据流定义填写连接器明细和绑定事件模型
		DynamicObject flow = (DynamicObject) getModel().getValue("data_flow");
		if (flow != null) {
			resetConnectors(flow);
			resetEventModel(flow);
		}

		// 根据事件模型填写事件类型和对应的参数明细
		DynamicObject event = (DynamicObject) getModel().getValue("event_model");
		// This runs after the flow step so that it sees any event model that resetEventModel has
		// just set; when that already happened, the change checks mean this second pass writes no
		// grid rows.
		if (event != null) {
			resetParams(event);
			setEventType(event);
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		//每当选中的数据流变化时，重置连接器和事件模型
		if ("data_flow".equals(e.getProperty().getName())) {
			IDataModel m = getModel();
			DynamicObject flow = (DynamicObject) m.getValue("data_flow");
			if (flow != null) {
				// 根据当前数据流修改连接器和事件模型
				resetConnectors(flow);
				
				resetEventModel(flow);
			}
		} 
		//名称变化且编号为空时，根据名称自动生成编号
		else if ("name".equals(e.getProperty().getName())) {
			IDataModel m = getModel();
			String name = D.s(m.getValue("name"));
			String number = D.s(m.getValue("number"));
			// Only an empty number is filled, so a number typed by the user or loaded with the
			// record is kept when the name changes.
			if (name != null && number == null) {
				m.setValue("number", Hash.mur24(name));
			}
		}
	}

	//根据数据流，获取事件模型并初始化到model中
	private void resetEventModel(DynamicObject flow) {
		DataFlow meta = ResourceUtil.getResource(flow.getLong("id"));
		AbstractEventModel eventModel = meta.getEventModel();
		// A flow without an event model leaves event_model, params and event_type as they were.
		if(eventModel!=null){
			IDataModel m = getModel();
			m.setValue("event_model",eventModel.getId());
			// The field is read back after being set by id, so the helpers below get the row
			// object with its id and type.
			DynamicObject event = (DynamicObject) m.getValue("event_model");
			resetParams(event);
			setEventType(event);

		}
	}

	//根据事件模型修改事件类型，始终与事件模型保持一致
	private void setEventType(DynamicObject event) {
		String type = event.getString("type.id");
		// Writing only on a difference avoids a needless property change on the model.
		if (!type.equals(getModel().getValue("event_type"))) {
			getModel().setValue("event_type", type);
		}
	}

	// 重置连接器明细数据
	private void resetConnectors(DynamicObject flow) {
		DataFlow meta = ResourceUtil.getResource(flow.getLong("id"));
		List<ConnectorInfo> connectors = meta.getConnectors();
		DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("connectors");

		// 若数据发生变化，则批量刷新汇总所有更新并向界面发送刷新命令
		if (isConnectorsChanged(connectors, entries)) {
			adjustCollectionSize(entries, connectors.size());
			for (int i = 0; i < connectors.size(); i++) {
				ConnectorInfo item = connectors.get(i);
				DynamicObject row = entries.get(i);
				row.set("connector_type", item.getType());
				row.set("connector_number", item.getNumber());
				row.set("connector_name", item.getName());
			}
			getModel().getDataEntity(true).set("connectors", entries);
			getView().updateView("connectors");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// 保存或点击修改按钮时，检查当前任务是否已经启用
		final AbstractOperate operate = (AbstractOperate) args.getSource();
		final String operationKey = operate.getOperateKey();
		if ("modify".equals(operationKey) || "save".equals(operationKey)) {
			checkEnable(args);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		// 当点击修改按钮后，会自动将界面切换为编辑
		final String operateKey = args.getOperateKey();
		if ("modify".equals(operateKey)) {
			getView().setStatus(OperationStatus.EDIT);
		}
		// 保存操作成功后，检查如下条件后选择性的关闭表单
		else if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			// 是否由向导造成的保存
			if (D.x(getView().getFormShowParameter().getCustomParam("isGuide"))) {
				// 向父界面返回新创建的明细数据
				long trigger_id = D.l(getModel().getValue("id"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", trigger_id);
				map.put("number", getModel().getValue("number"));
				map.put("name", getModel().getValue("name"));
				map.put("modifytime", D.t(getModel().getValue("modifytime")));
				map.put("createtime", D.t(getModel().getValue("createtime")));
				map.put("creator", getModel().getValue("creator"));
				map.put("modifier", getModel().getValue("modifier"));
				getView().returnDataToParent(map);
				getView().close();
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);

		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		if ("disable_trigger".equals(evt.getCallBackId())) {
			// Disable runs first so that modify, passing back through beforeDoOperation, finds
			// enable no longer 1 and proceeds, and afterDoOperation then switches the view to
			// edit; a save cancelled by this check is not retried here.
			getView().invokeOperation("disable");
			getView().invokeOperation("modify");
		}
	}

	// 检查当前数据是否为启用状态，如果是则需要停用才能修改
	private void checkEnable(BeforeDoOperationEventArgs args) {
		long trigger_id = D.l(getModel().getValue("id"));
		// An unsaved scheme has no id yet and skips the check.
		if (trigger_id > 0) {
			// Only the stored enable field is loaded, so the check goes by the saved state rather
			// than the value on the form.
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(trigger_id, "iscx_data_flow_trigger", "enable");
			if (trigger.getInt("enable") == 1) {
				args.setCancel(true);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);
				// The wording follows the form status: a view-mode form asks about modifying, and
				// any other status asks about saving.
				String tips = OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())
						? ResManager.loadKDString("启动方案禁用后才能修改，是否禁用？", "DataFlowTriggerFormPlugin_0",
								"isc-iscx-platform-formplugin")
						: ResManager.loadKDString("启动方案禁用后才能保存，是否禁用？", "DataFlowTriggerFormPlugin_1",
								"isc-iscx-platform-formplugin");
				getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
			}
		}
	}

	// 判断数据流的连接器是否发生变化
	private boolean isConnectorsChanged(List<ConnectorInfo> connectors, DynamicObjectCollection entries) {
		// Rows are indexed by connector number and removed as each connector matches one; a
		// connector with no row, or with a different type or name, reports a change at once, and
		// rows left over at the end mean stale entries. Example: connectors A,B against rows A,B,C
		// leave C in the map and return true. Rows sharing a number keep only the last one in the
		// map, so rows A,A against a single connector A compare as unchanged.
		Map<String, DynamicObject> mapping = new HashMap<String, DynamicObject>(entries.size());
		for (DynamicObject row : entries) {
			mapping.put(row.getString("connector_number"), row);
		}
		for (ConnectorInfo item : connectors) {
			DynamicObject row = mapping.remove(item.getNumber());
			if (row == null) {
				return true;
			}
			if (!item.getType().equals(row.get("connector_type"))) {
				return true;
			}
			if (!item.getName().equals(row.get("connector_name"))) {
				return true;
			}
		}
		if (mapping.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	// 重置事件参数明细数据
	private void resetParams(DynamicObject event) {
		AbstractEventModel meta = ResourceUtil.getResource(event.getLong("id"));
		DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("params");

		// 只有数据拉取事件类型才有参数列表，否则清空参数数据并隐藏参数容器
		if (meta.isDataPulling()) {
			StructSchema schema = meta.getParams().getDataType();

			// 若数据发生变化，则批量刷新汇总所有更新并向界面发送刷新命令
			if (isParamsChanged(schema, entries)) {
				// Resizing first gives every index below fieldCount a row to overwrite.
				adjustCollectionSize(entries, schema.fieldCount());
				for (int i = 0; i < schema.fieldCount(); i++) {
					DynamicObject row = entries.get(i);
					Field field = schema.getField(i);
					row.set("param_number", field.getName());
					row.set("param_name", field.getLabel());
					row.set("param_type", field.getType().toString());
				}
				getModel().getDataEntity(true).set("params", entries);
				getView().updateView("params");
			}
		} else {
			// The grid is redrawn only when it held rows, but the panel is hidden on every
			// non-pulling call.
			if (!entries.isEmpty()) {
				entries.clear();
				getModel().getDataEntity(true).set("params", entries);
				getView().updateView("params");
			}
			getView().setVisible(false, "flexpanelap21");
		}
	}

	//调整集合大小
	private void adjustCollectionSize(DynamicObjectCollection entries, int size) {
		// Adds blank rows at the end, or drops rows from the end, until the size matches. For
		// example, 3 rows with size 1 removes index 2 and then index 1, and size 0 empties the
		// collection. Surviving rows keep their old values until the caller overwrites them.
		while (entries.size() < size) {
			entries.addNew();
		}
		while (entries.size() > size) {
			entries.remove(entries.size() - 1);
		}
	}

	// 判断事件参数是否发生变化
	private boolean isParamsChanged(StructSchema schema, DynamicObjectCollection entries) {
		// Uses the same compare as isConnectorsChanged, keyed by field name and checking the label
		// and the type's string form; resetParams stores that same string form, so a freshly
		// written grid compares as unchanged.
		Map<String, DynamicObject> mapping = new HashMap<String, DynamicObject>(entries.size());
		for (DynamicObject row : entries) {
			mapping.put(row.getString("param_number"), row);
		}
		for (int i = 0; i < schema.fieldCount(); i++) {
			Field field = schema.getField(i);
			DynamicObject row = mapping.remove(field.getName());
			if (row == null) {
				return true;
			}
			if (!field.getLabel().equals(row.get("param_name"))) {
				return true;
			}
			if (!field.getType().toString().equals(row.get("param_type"))) {
				return true;
			}
		}
		if (mapping.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

}
