/*
 * List plugin for connectors that sends "new" to a modal connector form when a source_app is
 * present, and narrows the list rows through ResourceIsolateUtil using the form's custom
 * parameters.
 */
package kd.isc.iscx.formplugin.res;

import java.util.Map;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 新增连接器时，若带有source_app参数，则取消原操作并以模态方式打开连接器表单
 */
public class IscxConnectorListPlugin extends AbstractListPlugin {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			// The match ignores case, so "New" or "NEW" also goes down this path.
			if ("new".equalsIgnoreCase(oper.getOperateKey())) {
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				String source_app = D.s(customParams.get("source_app"));
				// With no source_app the list's normal new operation runs. Otherwise every custom
				// parameter is passed on to the modal form and the original operation is
				// cancelled.
				if(source_app != null) {
					FormOpener.showModalForm(this,"iscx_connector",null,customParams, null);
					args.setCancel(Boolean.TRUE);
				}
			}
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// The custom parameters are read again on each filter event and given to setListFilter
		// with the event.
		ResourceIsolateUtil.setListFilter(e, customParams);
	}
}
