/*
 * Shows one data stream record, optionally copied in from a pk_id show parameter, together with
 * the micro programs of its flow definition. Toolbar operations open the flow diagram, the log
 * list or the trace list for the stream. Binding fills the model and then clears the changed flag,
 * so the form opens with no unsaved edits.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;

public class DataStreamFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		if ("flow_diagram".equals(args.getOperateKey())) {
			DataFlowEditorUtil.openDataFlowProcess(this, getModel().getDataEntity().getLong("id"));
		} else if ("view_log".equals(args.getOperateKey())) {
			FormOpener.showList(this, "iscx_data_stream_log", "data_stream", args);
		} else if ("view_trace".equals(args.getOperateKey())) {
			FormOpener.showList(this, "iscx_data_stream_trace", "data_stream", args);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		long pk_id = D.l(params.get("pk_id"));
		if (D.l(pk_id) > 0) {
			initData(pk_id);
		}
		// This must follow initData, because setMicroProgram reads data_flow_def from the model
		// that initData fills.
		setMicroProgram();
		// 填充数据后重置变更标志
		getModel().setDataChanged(false);
	}

	//设置FP执行微程序信息
	private void setMicroProgram() {
		long data_flow_def = D.l(getModel().getValue("data_flow_def"));
		try {
			// Any failure to load the definition or dump its programs is caught and reported in
			// the same two fields.
			DataFlowDefine define = DataFlowDefine.get(data_flow_def);
			String s = define.getFiberFlow().dumpMicroPrograms();
			// The full dump goes to micro_program_tag, while micro_program shows only a
			// placeholder.
			getModel().setValue("micro_program_tag", s);
			getModel().setValue("micro_program", "...");
		} catch (Exception err) {
			// 如果无法加载微程序，则显示错误，可以查看错误详细信息
			getModel().setValue("micro_program_tag", StringUtil.toString(err));
			getModel().setValue("micro_program", StringUtil.trim(StringUtil.getCascadeMessage(err), 10));
		}
	}

	//加载数据初始化至model中
	private void initData(long pk_id) {
		// The record is loaded with the form's own entity type name, so the property names
		// iterated below match it.
		DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(pk_id, getModel().getDataEntityType().getName());
		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		// Each model property is copied by name, overwriting the value the new form started with.
		for (IDataEntityProperty property : properties) {
			getModel().setValue(property.getName(), data_stream.get(property.getName()));
		}
	}
}
