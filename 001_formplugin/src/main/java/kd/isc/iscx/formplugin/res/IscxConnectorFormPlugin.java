/*
 * Opens the connection detail view in a modal form chosen by the connection type, and sets the
 * source app on the model before binding.
 */
package kd.isc.iscx.formplugin.res;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.dt.D;

/**
 * 查看连接详情时，按连接类型打开对应表单；
 *	isc_database_link类型的连接按其数据库类型确定表单
 */

public class IscxConnectorFormPlugin extends AbstractFormPlugin {
	
	public void registerListener(EventObject e) {
		BasedataEdit dbLink = (BasedataEdit) getControl("connection");
		IFormView view = getView();
		// The type is read once when listeners are registered, and the lambda keeps using that
		// value.
		String type = D.s(getModel().getValue("type"));
		dbLink.addBeforeF7ViewDetailListener(evt -> {
			// Cancelling stops the default detail view, so only the form built here opens.
			evt.setCancel(true);
			BillShowParameter param = new BillShowParameter();
			param.setFormId(type);
			if("isc_database_link".equals(type)) {
				// Only the database_type field is loaded, and DatabaseType.getForm maps it to the
				// form id that replaces the type.
				DynamicObject ds = BusinessDataServiceHelper.loadSingle(evt.getPkId(),  type, "database_type");
				param.setFormId(DatabaseType.getForm(ds.getString("database_type")));
			}
			param.setPkId(evt.getPkId());
			param.getOpenStyle().setShowType(ShowType.Modal);
			// The detail form opens modal and read-only for the clicked primary key.
			param.setStatus(OperationStatus.VIEW);
			view.showForm(param);

		});
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		ResourceIsolateUtil.setSourceApp(getView(), getModel());
	}
}
