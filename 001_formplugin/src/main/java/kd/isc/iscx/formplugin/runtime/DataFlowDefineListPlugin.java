/*
 * Takes over clicks on the number hyperlink in the data flow definition list. It loads the clicked
 * definition, parses its stored JSON, and opens the "diagram" part in a new tab as a published
 * definition.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;

public class DataFlowDefineListPlugin extends AbstractListPlugin {

	@SuppressWarnings({ "unchecked" })
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if ("number".equalsIgnoreCase(fieldName)) {
			// Cancelling suppresses the list's default opening of the record, so only the diagram
			// tab appears.
			args.setCancel(true);
			
			// 取出选择的数据流定义 ID
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
			long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
			
			// Loads only the data_flow and define_json_tag properties of the selected record.
			DynamicObject data_flow_define = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "iscx_data_flow_define", "data_flow,define_json_tag");
			String define_json = data_flow_define.getString("define_json_tag");
			// Expects define_json_tag to hold a JSON object with a map under "diagram"; any other
			// shape makes these casts throw.
			Map<String, Object> details = (Map<String, Object>) ((Map<String, Object>) Json.toObject(define_json)).get("diagram");
			
			// Only the diagram and the data flow id are supplied; the other history arguments are
			// passed as 0 and an empty string.
			Map<String, Object> params = DataFlowEditorUtil.buildHistoryDiagramParams(0L, details, 0L, "", data_flow_define.getLong("data_flow_id"));
			// The empty action id means no closedCallBack branch reacts when this tab closes.
			FormOpener.showTabForm(this, "iscx_res_df_flow_diagram", ResManager.loadKDString("已发布定义", "DataFlowDefineListPlugin_0", "isc-iscx-platform-formplugin", new Object[0]),
					params, "");
		}
	}
}
