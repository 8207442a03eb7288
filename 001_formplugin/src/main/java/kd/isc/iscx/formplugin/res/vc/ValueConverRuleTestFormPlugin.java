/*
 * Lets a user try out a stored value-conversion rule against sample input. When the form binds, it
 * reads the custom params `src_value` and `id`, prefills `input`, and builds two connector rows,
 * `$src` and `$tar`, both labelled with the rule's scope name. The `btn_convert` operation is
 * cancelled while any row has no connector chosen. Once the operation has run, the rule is loaded
 * again, a connection is opened for each row, and `cast` is run on the input. The result or the
 * error text is written to `output` and `output_tag`, and every opened connection is closed in a
 * `finally` block.
 */
package kd.isc.iscx.formplugin.res.vc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;
import kd.isc.iscx.platform.core.res.meta.vc.ConstLookupTable;
import kd.isc.iscx.platform.core.res.runtime.Connector;

public class ValueConverRuleTestFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormShowParameter parameter = getView().getFormShowParameter();

		Map<String, Object> params = parameter.getCustomParams();
		String src_value = D.s(params.get("src_value"));
		if (src_value != null) {
			getModel().setValue("input", src_value);
			getView().updateView("input");
		}

		// A zero id shows an error and disables `btnok`, and the method returns before any
		// connector rows are built, so nothing on the form can be converted.
		long ruleId = D.l(params.get("id"));
		if (ruleId == 0) {
			getView().showErrorNotification(ResManager.loadKDString("请传入值转换规则的资源id", "ValueConverRuleTestFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
			getView().setEnable(false, "btnok");
			return;
		}

		AbstractValueConverter rule;
		rule = (AbstractValueConverter) ResourceUtil.getResource(ruleId);
		DynamicObjectCollection connectors = getModel().getDataEntity(true).getDynamicObjectCollection("connectors");

		// Clearing first means the grid always holds exactly the two fixed rows, with ids 1 and 2,
		// even when the form is bound again. `getConnector` later finds them by their
		// `system_number` values `$src` and `$tar`.
		connectors.clear();
		DynamicObject srcConn = connectors.addNew();
		srcConn.set("id", 1);
		srcConn.set("system_number", "$src");
		srcConn.set("system_role", ResManager.loadKDString("来源系统", "ValueConverRuleTestFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
		srcConn.set("system_name", rule.getScopeName());

		DynamicObject tarConn = connectors.addNew();
		tarConn.set("id", 2);
		tarConn.set("system_number", "$tar");
		tarConn.set("system_role", ResManager.loadKDString("目标系统", "ValueConverRuleTestFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
		tarConn.set("system_name", rule.getScopeName());

		// 内联字典，设置默认连接器
		if (rule instanceof ConstLookupTable) {
			// The query has no filter, so it returns whichever single `iscx_connector` record is
			// loaded first. That record becomes the default for both rows, and only when the rule
			// is a `ConstLookupTable`.
			DynamicObject conn = BusinessDataServiceHelper.loadSingle("iscx_connector", new QFilter[0]);
			if (conn != null) {
				srcConn.set("connector_ref", conn);
				tarConn.set("connector_ref", conn);
			}
		}

		// The collection is written back and the grid is refreshed so the rows built above become
		// visible.
		getModel().getDataEntity(true).set("connectors", connectors);
		getView().updateView("connectors");

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String operationKey = formOperate.getOperateKey();
		// The loop stops at the first row whose `connector_ref_id` is 0. The error is shown once,
		// and the operation is cancelled before `getConnector` can be called with an empty
		// reference.
		if ("btn_convert".equals(operationKey)) {
			DynamicObjectCollection connectors = getModel().getDataEntity(true).getDynamicObjectCollection("connectors");
			for (DynamicObject c : connectors) {
				long cid = c.getLong("connector_ref_id");
				if (cid != 0) {
					continue;
				}
				getView().showErrorNotification(ResManager.loadKDString("请选择连接器", "ValueConverRuleTestFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("btn_convert".equals(args.getOperateKey())) {
			FormShowParameter param = getView().getFormShowParameter();
			// The rule is resolved again from the `id` custom param rather than kept from
			// `afterBindData`, so each conversion uses whatever `ResourceUtil.getResource` returns
			// at that moment.
			long ruleId = D.l(param.getCustomParam("id"));
			AbstractValueConverter rule = (AbstractValueConverter) ResourceUtil.getResource(ruleId);
			String inputValue = D.s(getModel().getValue("input"));
			Map<String, ConnectionWrapper> connectors = getConnector();

			try {
				Object output = rule.cast(connectors.get("$src"), connectors.get("$tar"), inputValue);
				// A null or empty-string result is shown as the literal marker `#{null}`. Any
				// other value is serialized with `Json2`, and the same text goes to both `output`
				// and `output_tag`.
				if ((output == null) || ("".equals(output))) {
					output = "#{null}";
				} else {
					output = Json2.toString(output);
				}
				getModel().setValue("output", output);
				getModel().setValue("output_tag", output);
			} catch (Throwable err) {
				// On failure, `output` only holds a hint to use the button on the right, while
				// `output_tag` receives the full message from `ShowStackTraceUtil`.
				getModel().setValue("output", ResManager.loadKDString("请点击右侧按钮查看详细信息。", "ValueConverRuleTestFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]));
				getModel().setValue("output_tag", ShowStackTraceUtil.getErrorMsg(err));
				getView().showErrorNotification(ResManager.loadKDString("测试失败！", "ValueConverRuleTestFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]));
			} finally {
				// This closes every connection opened by `getConnector`, whether `cast` returned
				// or threw.
				for (ConnectionWrapper cw : connectors.values()) {
					cw.close();
				}
			}
		}
	}

	/**
	 * Builds a map from `$src` and `$tar` to an open connection, taken from `Connector.get` on
	 * each row's `connector_ref_id`. It depends on `beforeDoOperation` having rejected rows whose
	 * id is 0. A row with any other `system_number` is looked up but not stored, and the caller
	 * must close every connection returned.
	 */
	private Map<String, ConnectionWrapper> getConnector() {
		Map<String, ConnectionWrapper> result = new HashMap<>(2);
		DynamicObjectCollection connectors = getModel().getDataEntity(true).getDynamicObjectCollection("connectors");
		for (DynamicObject c : connectors) {
			long cid = c.getLong("connector_ref_id");
			Connector connector = Connector.get(cid);
			if ("$src".equals(c.getString("system_number"))) {
				result.put("$src", connector.getConnection());
			}
			if ("$tar".equals(c.getString("system_number"))) {
				result.put("$tar", connector.getConnection());
			}
		}
		return result;
	}
}
