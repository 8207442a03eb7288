/*
 * Drives the resource list. Toolbar visibility and the list filter depend on the
 * "menu_iscx_res_type" custom parameter, and toolbar operations open editors, selectors, import,
 * test, topology and trigger forms whose close callbacks are handled by action id. Forms opened
 * with "refresh_list" return a map, and a positive "id" in it refreshes the list control. The type
 * selector returns a form id, which is then opened with "refresh_list". Before a delete, the
 * selected ids are checked against the preset ids in the bundled /preinsdata.json, and the delete
 * is cancelled on any match.
 */
package kd.isc.iscx.formplugin.res;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscx.formplugin.res.guide.GuideUtil;
import kd.isc.iscx.formplugin.res.topology.IscxTopologyEnum;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;

public class ResourceListPlugin extends AbstractListPlugin implements ListRowClickListener {
	@Override
	public void afterCreateNewData(EventObject event) {
		super.afterCreateNewData(event);
		
		getView().setVisible(false, new String[] { "test_btn" });

		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// For the DataFlow menu the guide and trigger buttons are shown and import-from-metadata
		// is hidden. Every other menu hides the three data-flow buttons, and EventModel also hides
		// import-from-metadata.
		if ("DataWeaver.DataFlow".equals(D.s(customParams.get("menu_iscx_res_type")))) {
	    	getView().setVisible(Boolean.valueOf(true), new String[] { "dataflow_guide", "show_triggerlist", "create_trigger" });
	    	getView().setVisible(false, new String[] { "frommetadata"});
	    }else{
	    	 getView().setVisible(Boolean.valueOf(false), new String[] { "dataflow_guide", "show_triggerlist", "create_trigger" });
	    }
		
		if ("EventModel".equals(D.s(customParams.get("menu_iscx_res_type")))){
			getView().setVisible(false, new String[] { "frommetadata" });
		}
		getView().updateView();
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		setTestButtonVisible(evt);
	}
	
	private void setTestButtonVisible(ListRowClickEvent evt) {
		// The button is hidden first, so a multi-row selection or a non-matching type leaves it
		// off. The single row's resource is loaded by primary key, and the "ValueConvert" prefix
		// of its type number decides visibility.
		getView().setVisible(false, new String[] { "test_btn" });
		ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
		if (selectedRows.size() == 1) {
			Object pk = selectedRows.get(0).getPrimaryKeyValue();
			DynamicObject resource = BusinessDataServiceHelper.loadSingle(pk, "iscx_resource");
			if (resource.getString("type.number").startsWith("ValueConvert")) {
				getView().setVisible(Boolean.valueOf(true), new String[] { "test_btn" });
			} 
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		args.setCancel(true);
		long id = D.l(getFocusRowPkId());
		ResourceEditorUtil.openResourceEditor(id, this, "refresh_list");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		Object returnData = event.getReturnData();
		// The action ids come from forms this plugin opens: "refresh_list" from editors,
		// "select_resource" from the type selector, "get_meta" from the metadata import form and
		// "dataflow_guide" from the guide step form.
		if ("refresh_list".equals(event.getActionId())) {
			if (returnData instanceof Map) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				// A non-positive id leaves the list untouched. Only the presence of the
				// "saveSuccess" key matters for the notification; its value is not read.
				if (D.l(data.get("id")) > 0) {
					BillList billList = (BillList) getControl("billlistap");
					billList.refresh();
					if (data.containsKey("saveSuccess")) {
						getView().showSuccessNotification(ResManager.loadKDString("保存成功", 
								"ResourceListPlugin_5", "isc-iscx-platform-formplugin", new Object[0]));
					}
				}
			}
		} else if ("select_resource".equals(event.getActionId())) {
			// The returned value is taken as the id of the form to open, and a null result opens
			// nothing.
			String formId = D.s(returnData);
			if (formId != null) {
				Map<String, Object> params = new HashMap<String, Object>(1);
				// The catalog comes from the page cache and is passed on along with the source-app
				// parameters that FormOpener.buildOpenFormParam adds.
				params.put("catalog", getView().getPageCache().get("catalog"));
				
				FormOpener.buildOpenFormParam(getView(), params, "source_app");
				
	            // The flow diagram opens as a tab with a current-time stamp parameter, while other
	            // resource forms open through showForm. Both report back with "refresh_list".
	            if (formId.equals("iscx_res_df_flow_diagram")) {
	            	params.put("timeStamp", Long.valueOf(System.currentTimeMillis()));
	            	
	            	FormOpener.showTabForm(this, formId, null, params, "refresh_list");
	            } else {
	                FormOpener.showForm(this, formId, null, params, "refresh_list");
	            }
			}
		} else if ("get_meta".equals(event.getActionId())) {
			if (returnData instanceof Map) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				// The returned metadata map goes to the import model, which also reports back
				// through "refresh_list".
				ImportMetaToIscxResourceUtil.showImportModel(data, this, "refresh_list");
			}
		} else if ("dataflow_guide".equals(event.getActionId())){
			if (returnData instanceof Map) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				// Guide results are only saved here; the list is not refreshed.
				GuideUtil.saveDataFlowGuideInfo(data);
	        } 
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only AbstractOperate sources whose key is "delete", in any letter case, are checked;
		// everything else passes through unchanged.
		if (!(args.getSource() instanceof AbstractOperate)){
			return;
		}
		AbstractOperate oper = (AbstractOperate) args.getSource();
		if (!"delete".equalsIgnoreCase(oper.getOperateKey())) {
			return;
		}
		JSONArray ids = null;
		// The preset list is read from the classpath resource /preinsdata.json, resolved through
		// the platform ImportMetaToIscxResourceUtil class, and parsed as a JSON array of ids. A
		// read failure aborts the operation with an IscBizException.
		try(InputStream in = kd.isc.iscx.platform.core.res.meta.build.util.ImportMetaToIscxResourceUtil.class.getResourceAsStream("/preinsdata.json")) {
			String jsonStr = NetUtil.readText(in);
			ids =(JSONArray)JSONObject.parse(jsonStr);
		}catch (IOException e) {
			String s = ResManager.loadKDString("读取预置资源Json文件解析失败，原因是：", "ResourceListPlugin_3", 
					"isc-iscx-platform-formplugin", new Object[0]);
			throw new IscBizException(s,e);
		}
		// If any one selected row is a preset, the whole delete is cancelled, not only the preset
		// rows.
		Object[] selectIds = args.getListSelectedData().getPrimaryKeyValues();
		if (isPreinsdata(selectIds, ids)) {
			String s = ResManager.loadKDString("预置数据不能删除", 
					"ResourceListPlugin_4", "isc-iscx-platform-formplugin", new Object[0]);
			getView().showMessage(s);
			//自定义逻辑，删除取消
			args.setCancel(true);
		}
	}
	/**
	 * 判断是否是预置数据
	 * @param selectIds 选中数据集合
	 * @param ids 预置数据
	 * @return boolean 是否是预置数据
	 */
	private boolean isPreinsdata(Object[] selectIds, JSONArray ids){
		// Every preset id is compared with every selected id after converting both with D.l, so
		// ids of different numeric types compare by value. The loop returns on the first match,
		// and an empty preset array yields false.
		for (Object id : ids) {
			for(Object sid :selectIds) {
				if (D.l(id) == D.l(sid)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Each branch reacts to one operation key after the operation has run. The type selector
		// receives the list's custom parameters and answers through "select_resource".
		if ("select_type".equals(args.getOperateKey())) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			FormOpener.showForm(this, "iscx_resource_type_select", null, params, "select_resource");
		} else if ("parse_test".equals(args.getOperateKey())) {
			// Branches that check for a null selected id open nothing when none is returned.
			Object id = FormOpener.getSelectedId(this, args);
			if (id != null) {
				Resource res = ResourceUtil.getResource(D.l(id));
				// The parsed resource's string form appears in a notification shown for 3000
				// milliseconds.
				getView().showSuccessNotification(String.format(ResManager.loadKDString("解析成功，资源是：%s", 
						"ResourceListPlugin_2", "isc-iscx-platform-formplugin", new Object[0]), res), 3000);
			}
		} else if ("frommetadata".equalsIgnoreCase(args.getOperateKey())) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			FormOpener.showForm(this, "iscx_import_meta2resource", null, params, "get_meta");
		} else if ("copy_model".equals(args.getOperateKey())) {
			Object id = FormOpener.getSelectedId(this, args);
			if (id != null) {
				// The extra true argument separates this copy path from the plain editor opening
				// in billListHyperLinkClick; both refresh through "refresh_list".
				ResourceEditorUtil.openResourceEditor(D.l(id), this, true, "refresh_list");
			}
		} else if ("test".equals(args.getOperateKey())) {
			Object id = FormOpener.getSelectedId(this, args);
			Resource resource = ResourceUtil.getResource(D.l(id));
			// Only value-converter resources open the test form, with the id as its "id"
			// parameter; any other type gets a "not supported" tip.
			if ((Object) resource instanceof AbstractValueConverter) {
				Map<String, Object> params = new HashMap<>();
				params.put("id", id);
				FormOpener.showForm(this, "iscx_res_vc_test", params);
			} else {
				getView().showTipNotification(ResManager.loadKDString("不支持测试", 
						"ResourceListPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
			}
		} else if ("topology".equals(args.getOperateKey())) {
			this.showTopologyView(args);
		} else if ("topology_list".equals(args.getOperateKey())) {
			this.showResList(args);
		} else if ("dataflow_guide".equals(args.getOperateKey())){
			Map<String, Object> customParams = new HashMap<String, Object>();
			customParams.put("time", Long.valueOf(System.currentTimeMillis()));
			// A fresh timestamp is passed as a custom parameter, and the map the guide returns is
			// saved in closedCallBack under "dataflow_guide".
			FormOpener.showTabForm(this, "iscx_guide_step", null, customParams, "dataflow_guide");
		} else if ("show_triggerlist".equals(args.getOperateKey())){
			FormOpener.showList(this,"iscx_data_flow_trigger","data_flow", args);
		} else if ("create_trigger".equals(args.getOperateKey())) {
	          Object id = FormOpener.getSelectedId(this, args);
	          if (null != id) {
	            Map<String, Object> params = new HashMap<>(1);
	            params.put("flow_id", id);
	            // The selected flow's id is passed as "flow_id" to a new trigger bill that opens
	            // modally with no callback action.
	            FormOpener.showModalBill(this, "iscx_data_flow_trigger",  null, params, null);
	          } 
	        } 
	}

	private void showResList(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			List<Long> resources = new ArrayList<>();
			// Finds every resource whose details tag or extensions tag contains the selected id as
			// text, then shows the resource list filtered to those ids. For example, id 42 gives
			// the pattern '%42%'.
			String sql = "select distinct fid from t_iscx_res_main  where fdetails_tag like '%" + id
					+ "%' or fextensions_tag like '%" + id + "%'";
			Connection cn = TX.getConnection("ISCB", false);
			try {
				ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(),
						Collections.emptyList());
				// The reader and the connection are closed in nested finally blocks, reader first.
				try {
					DataRow data = reader.read();
					while (data != null) {
						resources.add(D.l(data.get("fid")));
						data = reader.read();
					}
				} finally {
					DbUtil.close(reader);
				}
			} finally {
				DbUtil.close(cn, true);
			}
			FormOpener.showList(this, "iscx_resource", new QFilter("id", "in", resources));
		}
	}

	private void showTopologyView(AfterDoOperationEventArgs args) {
		long id = D.l(FormOpener.getSelectedId(this, args));
		// A non-positive id opens nothing. Otherwise the resource's type number and id go to the
		// topology view, and its tab name is built from both.
		if (id > 0) {
			DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
			String type = res.getDynamicObject("type").getString("number");
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("type", type);
			params.put("id", id);
			FormOpener.showTabForm(this, "iscx_topology_view", IscxTopologyEnum.buildName(id, type), params, "");
		}
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		super.setFilter(event);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String menuIscxResType = D.s(customParams.get("menu_iscx_res_type"));
		// Without the menu parameter no type filter is added. With it, the list is limited to the
		// resource types that MenuResourceTypeUtil maps the menu value to.
		if (menuIscxResType != null) {
			List<QFilter> filters = event.getCustomQFilters();
			filters.add(new QFilter("type", "in", MenuResourceTypeUtil.getMenuResourceType(menuIscxResType)));
			event.setCustomQFilters(filters);
		}
	}
}
