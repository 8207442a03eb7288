/*
 * Adds list actions for start schemes: opening the related definition and stream lists, listing
 * every resource a scheme depends on, and starting a data stream. Starting checks that the scheme
 * is enabled and then picks a path by event type. Manual and timer schemes build a job from the
 * flow, while business-event schemes open a parameter form whose close callback confirms
 * submission. The debug toolbar items open the script debugger and re-invoke start_data_stream
 * with a #DEBUG option, which afterDoOperation then picks up.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.tools.ScriptDebuggerFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;

/**
 * 启动方案列表
 */
public class DataFlowTriggerListPlugin extends AbstractListPlugin {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("view_define_list".equals(e.getOperateKey())) {
			FormOpener.showList(this, "iscx_data_flow_define", "data_flow_trigger", e);
		} else if ("view_stream_list".equals(e.getOperateKey())) {
			FormOpener.showList(this, "iscx_data_stream", "data_flow_trigger", e);
		} else if ("start_data_stream".equals(e.getOperateKey())) {
			// Any failure while starting is shown to the user as an error message instead of
			// propagating out of the operation handler.
			try {
				Object id = FormOpener.getSelectedId(this, e);
				if (id != null) {
					startDataStream(D.l(id), e);
				}
			} catch (Exception x) {
				FormOpener.showErrorMessage(getView(), x);
			}
		} else if ("show_all_resources".equals(e.getOperateKey())) {
			long id = D.l(FormOpener.getSelectedId(this, e));
			// An id of zero or less means no usable row is selected, and nothing is shown.
			if (id > 0) {
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
				long model_id = trigger.getLong("event_model_id");
				long data_flow_id = trigger.getLong("data_flow_id");
				// The set gathers both resources and everything they reference, and because it is
				// a set it drops ids reached through both.
				Set<Long> resourcesIds = ResourceUtil.findAllResourcesIds(model_id);
				resourcesIds.addAll(ResourceUtil.findAllResourcesIds(data_flow_id));
				resourcesIds.add(model_id);
				resourcesIds.add(data_flow_id);
				FormOpener.showList(this, "iscx_resource", new QFilter("id", "in", resourcesIds));
			}
		}
	}

	// 启动一个数据流
	private void startDataStream(long id, AfterDoOperationEventArgs e) {
		DataFlowTrigger task = DataFlowTrigger.get(id);
		// 只有启用的启动方案才能运行
		if (!task.isEnabled()) {
			getView().showTipNotification(ResManager.loadKDString("请先启用所选启动方案", "DataFlowTriggerListPlugin_0",
					"isc-iscx-platform-formplugin"));
		} else {
			// This is the option passed to invokeOperation; startFlowDebugger puts the collector
			// mode under #DEBUG, while a plain toolbar start has no such variable and gets the
			// empty default.
			final OperateOption option = ((Donothing) e.getSource()).getOption();
			final String debug = D.s(option.getVariableValue("#DEBUG", ""));
			switch (task.getEventType()) {
			// Manual and timer schemes share one path: a job built straight from the flow
			// definition.
			case "EventModel.Manual": // 手动触发，直接提交异步作业或调试
			case "EventModel.Timer"://定时触发，直接提交异步作业或调试
				startDataStreamByQuery(task, debug);
				break;
			case "EventModel.BizEvent"://业务事件触发，需跳转FORM表单进行弹出执行
				startEventDataStream(task, debug);
				break;
			default:
				FormOpener.showErrorMessage(getView(),
						ResManager.loadKDString("所选任务不支持立即执行。", "DataFlowTriggerListPlugin_1",
								"isc-iscx-platform-formplugin"),
						String.format(ResManager.loadKDString("所选任务启动类型（%s）待实现。", "DataFlowTriggerListPlugin_6",
								"isc-iscx-platform-formplugin"), task.getEventType()));
			}
		}
	}

	// 直接异步提交作业或调试启动数据流
	private void startDataStreamByQuery(DataFlowTrigger task, String debug) {
		DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());
		// A null debug value starts the job through FormOpener; any other value submits it to
		// JobEngine directly.
		if (debug == null) {
			FormOpener.startJob(this, DataFlowHelper.buildJobByFlow(flow, debug));
		} else {
			JobEngine.submit(DataFlowHelper.buildJobByFlow(flow, debug));
		}
	}

	// 如果是业务事件数据流，弹出窗口收集参数并在确认后提交流程执行
	private void startEventDataStream(DataFlowTrigger task, String debug) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", task.getId());
		// The id lets the parameter form find the scheme, and the debug value carries the same
		// debug setting into that form.
		params.put("#DEBUG", debug);
		FormOpener.showForm(this, "iscx_trigger_event_param",
				ResManager.loadKDString("事件触发补偿", "DataFlowTriggerListPlugin_4",
						"isc-iscx-platform-formplugin"),
				params, "execute_event");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String action = evt.getActionId();
		Object data = evt.getReturnData();
		// The notice appears only for the execute_event callback when the return value is exactly
		// "success"; closing the form any other way shows nothing.
		if ("execute_event".equals(action) && "success".equals(data)) {
			getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行!",
					"DataFlowTriggerListPlugin_5", "isc-iscx-platform-formplugin"));
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 取消默认的超链接处理，改为打开启动方案查看界面
		args.setCancel(true);

		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
		// Opens the scheme's view form by primary key in place of the cancelled default link
		// action.
		if (id > 0) {
			FormOpener.showView(this, "iscx_data_flow_trigger", id);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("node_debug".equals(evt.getItemKey())) {
			startFlowDebugger(LineCollector.NODE_LINE);
		} else if ("command_debug".equals(evt.getItemKey())) {
			startFlowDebugger(LineCollector.COMMAND_LINE);
		}
	}

	// 启动流程调试器
	private void startFlowDebugger(final LineCollector mode) {
		// Nothing happens when enableDebug returns false.
		if (ScriptDebuggerFormPlugin.enableDebug(this)) {
			// 打开脚本调试器
			FormOpener.showAppIdTabForm(this, "isc_script_debugger",
					ResManager.loadKDString("流程调试", "ServiceFlowListPlugin_17", "isc-iscb-platform-formplugin"),
					new HashMap<String, Object>());
			// The debugger tab is opened before the operation runs, and the mode name becomes the
			// #DEBUG value that startDataStream reads back.
			OperateOption option = new OperateOptionPrivate();
			option.setVariableValue("#DEBUG", mode.name());
			getView().invokeOperation("start_data_stream", option);
		}
	}
}
