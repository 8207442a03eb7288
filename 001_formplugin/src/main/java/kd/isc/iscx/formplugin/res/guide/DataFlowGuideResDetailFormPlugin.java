/*
 * Drives a guide page that lists the resources behind a data flow in two entry grids: entryentity
 * for the parts (data models, query, start trigger, mappings, target action, notice) and
 * mainentity for the data flow itself plus its trigger. Before binding, it takes one of two paths.
 * If row lists are passed in the form's custom parameters, it rebinds those lists and refreshes
 * times and user names from the stored records. Otherwise it creates every resource through
 * GuideUtil in a fixed order and collects their ids in a map. That map feeds the data flow
 * creation and is then cached back into the custom parameters as data_model_id. Hyperlink clicks
 * open an editor for a row, and closedCallBack writes what the editor returns back into the
 * matching row.
 */
package kd.isc.iscx.formplugin.res.guide;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

/**
 * Holds no fields; all state lives in the form model and in the form show parameter's custom
 * parameters.
 */
public class DataFlowGuideResDetailFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridBindDataListener{

	/**
	 * Both grids must be wired here, because hyperLinkClick tells them apart only by field name:
	 * action belongs to entryentity and action_m to mainentity.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
		entryGrid.addDataBindListener(this);
		
		EntryGrid mainentity = getView().getControl("mainentity");
		mainentity.addHyperClickListener(this);
		mainentity.addDataBindListener(this);
	}
	
	/**
	 * The event's row index is used directly against the matching grid's collection. Editor closes
	 * for entryentity rows come back to closedCallBack under the action id checkResource. Clicks
	 * on any other field do nothing.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		if ("action".equals(evt.getFieldName())) {
			DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"); 
			DynamicObject obj = collection.get(evt.getRowIndex());
			ResourceEditorUtil.openResourceEditor(D.l(obj.get("resid")), this, "checkResource");
		}else if ("action_m".equals(evt.getFieldName())) {
			DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("mainentity");
			DynamicObject obj = collection.get(evt.getRowIndex());
			showModalPage(obj);
		}
	}

	/**
	 * Trigger rows are handled apart from other resources. A resid_m of 0 is the placeholder row
	 * added at the end of initResourceData, so a new trigger form is opened for the data flow,
	 * while a non-zero id opens the saved trigger. For example, a row with restype_m trigger and
	 * resid_m 0 opens iscx_data_flow_trigger with flow_id from the cached data_model_id map and
	 * isGuide true, and its close returns under action id trigger.
	 */
	@SuppressWarnings("unchecked")
	private void showModalPage(DynamicObject obj) {
		if ("trigger".equals(D.s(obj.get("restype_m")))) {
			long triggerID = D.l(obj.get("resid_m"));
			if (triggerID == 0) {
				// 跳转触发配置页面
				Map<String, Object> dataModelIDMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("data_model_id");
				long id = D.l(dataModelIDMap.get("data_flow_id"));
				Map<String, Object> params = new HashMap<>(2);
				params.put("flow_id", id);
				params.put("isGuide", Boolean.TRUE);
				FormOpener.showForm(this, "iscx_data_flow_trigger", null, params, "trigger");
			} else {
				FormOpener.showView(this, "iscx_data_flow_trigger", triggerID);
			}
		} else {
			ResourceEditorUtil.openResourceEditor(D.l(obj.get("resid_m")), this, "checkResource");
		}
	}

	/**
	 * A Collection under isc_guide_resourcedetail_data means the rows are passed in, so both grids
	 * are rebuilt from the lists and nothing is created. Otherwise initResourceData creates the
	 * resources, and any exception it throws is shown as an error message instead of ending the
	 * bind.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object data = customParams.get("isc_guide_resourcedetail_data");
		if(data instanceof Collection){
			List<Map<String, Object>> detailData = (List<Map<String, Object>>) data;
			parseTime(detailData,"createtime","modifytime");
			bindCustomParamsToPage(detailData,"entryentity");
			// The mainentity list is read from a second key and cast straight to a list, so it is
			// expected whenever the first key holds a collection.
			data = customParams.get("isc_guide_resourcedetail_data_m");
			detailData = (List<Map<String, Object>>) data;
			parseTime(detailData,"createtime_m","modifytime_m");
			bindCustomParamsToPage(detailData,"mainentity");
		} else {
			try {
				initResourceData(customParams);
			} catch (Exception e1) {
				FormOpener.showErrorMessage(this.getView(), e1);
			}
		}
	}

	/**
	 * Overwrites the two named values in each map in place with the result of D.t, so the lists
	 * held in the custom parameters change as well; an empty list changes nothing.
	 */
	private void parseTime(List<Map<String, Object>> detailData, String createtime, String modifytime) {
		for(Map<String, Object> map : detailData){
			map.put(createtime, D.t(map.get(createtime)));
			map.put(modifytime, D.t(map.get(modifytime)));
		}
	}

	/**
	 * 是否需要转换脚本
	 */
	private boolean needScriptMapping() {
		// 获取基础配置信息
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("iscx_guide_baseinfo_data");
		// Taken from the complex_data entry of the base info map; initResourceData adds the script
		// mapping row only when this is true.
		return D.x(map.get("complex_data"));
	}

	/**
	 * 是否需要发通知
	 */
	private boolean needNoticeSend() {
		// 获取基础配置信息
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("iscx_guide_baseinfo_data");
		// Taken from send_msg; when true, initResourceData adds a notice row after the target data
		// action row.
		return D.x(map.get("send_msg"));
	}

	/**
	 * Creates and lists the resources in the order later steps need. The source and target models
	 * come first because most other resources are built from them, and each creation puts its id
	 * into dataModelIDMap under its own key. The data flow is created last from that map, so it
	 * must follow every step that adds an id.
	 */
	@SuppressWarnings("unchecked")
	private void initResourceData(Map<String, Object> customParams) {
		Map<String, Object> dataModelIDMap = new HashMap<>();
		Map<String, Object> map = (Map<String, Object>) customParams.get("iscx_guide_baseinfo_data");
		// These two calls also put src_model and tar_model into dataModelIDMap.
		DynamicObject srcDynamicObj = createSrcDynamicObj(customParams, dataModelIDMap);
		DynamicObject tarDynamicObj = createTarDynamicObj(customParams, dataModelIDMap);

		// Same base info entry as map above, read as a JSONObject to reach its solution object,
		// whose id names the catalog used for the mappings and the data flow.
		JSONObject jsonObject = (JSONObject) customParams.get("iscx_guide_baseinfo_data");
		JSONObject temp = (JSONObject) jsonObject.get("solution");
		
		// 源目录id
		long srcCatalogID = D.l(this.getView().getFormShowParameter().getCustomParam("srcCatalog"));
		DynamicObject srcCatalog = BusinessDataServiceHelper.loadSingle(srcCatalogID, "iscx_catalog");
		// 目标目录id
		long tarCatalogID = D.l(this.getView().getFormShowParameter().getCustomParam("tarCatalog"));
		DynamicObject tarCatalog = BusinessDataServiceHelper.loadSingle(tarCatalogID, "iscx_catalog");
		DynamicObject solutionCatalog = BusinessDataServiceHelper.loadSingle(temp.get("id"), "iscx_catalog");
		// The grid is emptied first so it holds only the rows added below.
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.clear();

		//来源元数据
		addMetaDataRow(srcDynamicObj, dynamicObjectCollection, 
				ResManager.loadKDString("来源数据模型", "DataFlowGuideResDetailFormPlugin_1", "isc-iscx-platform-formplugin", new Object[]{}));
		//目标元数据
		addMetaDataRow(tarDynamicObj, dynamicObjectCollection, 
				ResManager.loadKDString("目标数据模型", "DataFlowGuideResDetailFormPlugin_2", "isc-iscx-platform-formplugin", new Object[]{}));

		String triggerType = D.s(map.get("trigger_type"));

		// EventModel.BizEvent gets an event trigger row and no data query. EventModel.Manual and
		// EventModel.Timer get a data query row followed by a manual or timer start row built on
		// that query. Any other value gets the data query row only. Each start row stores its id
		// under start_model.
		if(!triggerType.equals("EventModel.BizEvent") ){
			DynamicObject dataQuery = addDataQueryRow(dataModelIDMap, srcDynamicObj, srcCatalog, dynamicObjectCollection);
			if(triggerType.equals("EventModel.Manual")) {
				//人工启动
				addManualTriggerRow(dataModelIDMap, srcDynamicObj, srcCatalog, dynamicObjectCollection, dataQuery);
			}
			if(triggerType.equals("EventModel.Timer")) {
				//定时启动
				addAutoTriggerRow(dataModelIDMap, srcDynamicObj, srcCatalog, dynamicObjectCollection, dataQuery);
			}
		} else {
			//事件启动
			addEventTriggerRow(dataModelIDMap, srcDynamicObj, srcCatalog, dynamicObjectCollection);
		}

		// 字段映射
		addFieldMappintRow(dataModelIDMap, srcDynamicObj, tarDynamicObj, solutionCatalog, dynamicObjectCollection);
		// Field mapping is always added; script mapping follows it only when the base info asks
		// for it.
		if (needScriptMapping()) {//需要脚本
			// 脚本映射
			addScriptMappintRow(dataModelIDMap, srcDynamicObj, tarDynamicObj, solutionCatalog, dynamicObjectCollection);
		} 
		//目标数据操作
		addTarDataActionRow(dataModelIDMap, tarDynamicObj, tarCatalog, dynamicObjectCollection);

		if (needNoticeSend()) {//需要通知
			//通知发送
			addNoticeSendRow(dataModelIDMap, tarDynamicObj, tarCatalog, dynamicObjectCollection);
		}

		// mainentity is filled after all entryentity rows so that dataModelIDMap already holds
		// every resource id the data flow is built from.
		DynamicObjectCollection mainCollection = this.getModel().getEntryEntity("mainentity");
		mainCollection.clear();

		addDataFlowRow(dataModelIDMap, solutionCatalog, mainCollection, triggerType);
		// The map, now also holding data_flow_id, is saved into the custom parameters, and the
		// show parameter is cached so showModalPage can read it when the trigger row is clicked
		// later.
		this.getView().getFormShowParameter().getCustomParams().put("data_model_id", dataModelIDMap);
		this.getView().cacheFormShowParameter();

		// Placeholder trigger row: status A and resid_m 0 mark a trigger not yet created.
		// closedCallBack fills it in when the trigger form returns, and bindCustomParamsToPage
		// skips rows whose id is 0.
		DynamicObject obj = mainCollection.addNew();
		obj.set("restype_m","trigger");
		obj.set("status_m","A");
		obj.set("action_m", ResManager.loadKDString("点击生成", "DataFlowGuideResDetailFormPlugin_3", "isc-iscx-platform-formplugin", new Object[]{}));
		obj.set("resid_m", 0L);
	}

	/**
	 * Builds the data flow from the trigger type, the collected ids and the connections custom
	 * parameter, naming it with the base info's number, name and desc inside the solution catalog.
	 * data_flow_id is put into the map last, before initResourceData caches that map.
	 */
	@SuppressWarnings("unchecked")
	private void addDataFlowRow(Map<String, Object> dataModelIDMap, DynamicObject solutionCatalog,
			DynamicObjectCollection mainentity, String triggerType) {
		DynamicObject obj = mainentity.addNew();
		obj.set("restype_m","dataflow");

		JSONObject json = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("iscx_guide_baseinfo_data");

		Map<String, Object> connections = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("connections");
		Map<String, Object> details = GuideUtil.getDataFlowParams(triggerType, dataModelIDMap, connections);
		long dataflowId = GuideUtil.createDataFlow(details, solutionCatalog, D.s(json.get("number")), D.s(json.get("name")), D.s(json.get("desc")));
		obj.set("resid_m", dataflowId);
		DynamicObject resource = BusinessDataServiceHelper.loadSingle(dataflowId, "iscx_resource");
		obj.set("action_m", ResManager.loadKDString("编辑", "DataFlowGuideResDetailFormPlugin_4", "isc-iscx-platform-formplugin", new Object[]{}));
		obj.set("resnumber_m", resource.getString("number"));
		obj.set("resname_m", resource.getString("name"));
		setEntryMInfo(obj, resource);
		obj.set("status_m","C");
		dataModelIDMap.put("data_flow_id", dataflowId);
	}

	/**
	 * Copies create and modify times and the zh_CN names of modifier and creator onto the _m
	 * fields of a mainentity row; both user references are read without a null check.
	 */
	private void setEntryMInfo(DynamicObject obj, DynamicObject resource) {
		obj.set("createtime_m", D.t(resource.getString("createtime")));
		obj.set("modifytime_m", D.t(resource.getString("modifytime")));
		DynamicObject modifier = resource.getDynamicObject("modifier");
		obj.set("modifier_m", modifier.get("name.zh_CN"));
		DynamicObject creator = resource.getDynamicObject("creator");
		obj.set("creator_m", creator.get("name.zh_CN"));
	}

	/**
	 * Built from the target model in the catalog the caller passes, which is the target catalog;
	 * the id is kept under noticeSend_model.
	 */
	private void addNoticeSendRow(Map<String, Object> dataModelIDMap, DynamicObject tarDynamicObj,
			DynamicObject solutionCatalog, DynamicObjectCollection dynamicObjectCollection) {
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", ResManager.loadKDString("通知发送", "DataFlowGuideResDetailFormPlugin_5", "isc-iscx-platform-formplugin", new Object[]{}));
		long noticeSendModel = GuideUtil.createNoticeSend(tarDynamicObj, solutionCatalog);
		dataModelIDMap.put("noticeSend_model", noticeSendModel);
		obj.set("resid", noticeSendModel);
		setEntryInfo(obj, noticeSendModel);
	}

	/**
	 * Only the target types DataModel.Entity and DataModel.Table create a load resource and record
	 * its key, under different map keys; any other target type gets no load resource and no row.
	 */
	private void addTarDataActionRow(Map<String, Object> dataModelIDMap, DynamicObject tarDynamicObj,
			DynamicObject solutionCatalog, DynamicObjectCollection dynamicObjectCollection) {
		// The target kind is the number of the target model's type reference.
		DynamicObject object = (DynamicObject) tarDynamicObj.get("type");
		String type = D.s(object.get("number"));
		long loadID;
		if ("DataModel.Entity".equals(type)) {
			loadID = GuideUtil.createEntityAction(tarDynamicObj, solutionCatalog);
			dataModelIDMap.put("entityLoad_model", loadID);
		} else if ("DataModel.Table".equals(type)) {
			loadID = GuideUtil.createTableAction(tarDynamicObj, solutionCatalog);
			dataModelIDMap.put("tableLoad_model", loadID);
		} else {
			return;
		}
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", ResManager.loadKDString("目标数据操作", "DataFlowGuideResDetailFormPlugin_6", "isc-iscx-platform-formplugin", new Object[]{}));
		obj.set("resid", loadID);
		setEntryInfo(obj, loadID);
	}

	/**
	 * Status C is set after setEntryInfo, which writes B itself; in the other order the row would
	 * end up as B.
	 */
	private void addScriptMappintRow(Map<String, Object> dataModelIDMap, DynamicObject srcDynamicObj,
			DynamicObject tarDynamicObj, DynamicObject solutionCatalog, DynamicObjectCollection dynamicObjectCollection) {
		long scriptMappingID;
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", ResManager.loadKDString("转换脚本", "DataFlowGuideResDetailFormPlugin_7", "isc-iscx-platform-formplugin", new Object[]{}));
		scriptMappingID = GuideUtil.createScriptMapping(srcDynamicObj, tarDynamicObj, solutionCatalog);
		dataModelIDMap.put("scriptMapping_model", scriptMappingID);
		obj.set("resid", scriptMappingID);
		setEntryInfo(obj, scriptMappingID);
		obj.set("status","C");
	}

	/**
	 * The id goes under fieldMapping_model; the row keeps the status B written by setEntryInfo.
	 */
	private void addFieldMappintRow(Map<String, Object> dataModelIDMap, DynamicObject srcDynamicObj,
			DynamicObject tarDynamicObj, DynamicObject solutionCatalog, DynamicObjectCollection dynamicObjectCollection) {
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", ResManager.loadKDString("字段映射", "DataFlowGuideResDetailFormPlugin_8", "isc-iscx-platform-formplugin", new Object[]{}));
		long fieldMappingID = GuideUtil.createFieldMapping(srcDynamicObj, tarDynamicObj, solutionCatalog);
		dataModelIDMap.put("fieldMapping_model", fieldMappingID);
		obj.set("resid", fieldMappingID);
		setEntryInfo(obj, fieldMappingID);
	}

	/**
	 * Built from the source model; the id goes under start_model, the same key the manual and
	 * timer rows use, since initResourceData creates only one of them.
	 */
	private void addEventTriggerRow(Map<String, Object> dataModelIDMap, DynamicObject srcDynamicObj,
			DynamicObject solutionCatalog, DynamicObjectCollection dynamicObjectCollection) {
		long id;
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", ResManager.loadKDString("单据事件", "DataFlowGuideResDetailFormPlugin_9", "isc-iscx-platform-formplugin", new Object[]{}));
		id = GuideUtil.createEventRes(srcDynamicObj, solutionCatalog);
		dataModelIDMap.put("start_model", id);
		obj.set("resid", id);
		setEntryInfo(obj, id);
	}

	/**
	 * Timer start resource built on the source model and the data query just created, passing null
	 * as the last argument; the row keeps status B.
	 */
	private void addAutoTriggerRow(Map<String, Object> dataModelIDMap, DynamicObject srcDynamicObj,
			DynamicObject solutionCatalog, DynamicObjectCollection dynamicObjectCollection, DynamicObject dataQuery) {
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", ResManager.loadKDString("定时启动", "DataFlowGuideResDetailFormPlugin_10", "isc-iscx-platform-formplugin", new Object[]{}));
		DynamicObject object = GuideUtil.createAutoRes(srcDynamicObj,dataQuery,solutionCatalog,null);
		dataModelIDMap.put("start_model", object.getPkValue());
		obj.set("resid", object.getPkValue());
		setEntryInfo(obj, object.getPkValue());
	}

	/**
	 * Same as the timer row but for manual start; status C is set last so it overrides the B
	 * written by setEntryInfo.
	 */
	private void addManualTriggerRow(Map<String, Object> dataModelIDMap, DynamicObject srcDynamicObj,
			DynamicObject solutionCatalog, DynamicObjectCollection dynamicObjectCollection, DynamicObject dataQuery) {
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", ResManager.loadKDString("人工启动", "DataFlowGuideResDetailFormPlugin_11", "isc-iscx-platform-formplugin", new Object[]{}));
		DynamicObject object = GuideUtil.createManualRes(srcDynamicObj, dataQuery, solutionCatalog);
		dataModelIDMap.put("start_model", object.getPkValue());
		obj.set("resid", object.getPkValue());
		setEntryInfo(obj, object.getPkValue());
		obj.set("status","C");
	}

	/**
	 * Returns the created query object rather than only its id, because the manual and timer start
	 * rows are built from it.
	 */
	private DynamicObject addDataQueryRow(Map<String, Object> dataModelIDMap, DynamicObject srcDynamicObj,
			DynamicObject catalog, DynamicObjectCollection dynamicObjectCollection) {
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", ResManager.loadKDString("数据查询", "DataFlowGuideResDetailFormPlugin_12", "isc-iscx-platform-formplugin", new Object[]{}));
		DynamicObject dataQuery = GuideUtil.createDataQuery(srcDynamicObj, catalog);
		dataModelIDMap.put("dataQuery_model", dataQuery.getPkValue());
		obj.set("resid", dataQuery.getPkValue());
		setEntryInfo(obj, dataQuery.getPkValue());
		return dataQuery;
	}

	/**
	 * Lists a data model that already exists, by its id; status C is set after setEntryInfo so it
	 * replaces the B that method writes.
	 */
	private void addMetaDataRow(DynamicObject object, DynamicObjectCollection dynamicObjectCollection, String resType) {
		DynamicObject obj = dynamicObjectCollection.addNew();
		obj.set("restype", resType);
		obj.set("resid", object.get("id"));
		setEntryInfo(obj, object.get("id"));
		obj.set("status","C");
	}

	/**
	 * Creates the target model from tar_metadata_id in the tarCatalog catalog, reloads it as an
	 * iscx_resource and records its id under tar_model.
	 */
	private DynamicObject createTarDynamicObj(Map<String, Object> customParams, Map<String, Object> dataModelIDMap) {
		// 目标元数据id
		long tar_metadata_id = D.l(customParams.get("tar_metadata_id"));
		long tarCatalog = D.l(customParams.get("tarCatalog"));
		DynamicObject tarModel = GuideUtil.createModel(tar_metadata_id, tarCatalog);
		DynamicObject tarDynamicObj = BusinessDataServiceHelper.loadSingle(tarModel.get("id"), "iscx_resource");
		dataModelIDMap.put("tar_model", tarModel.get("id"));
		return tarDynamicObj;
	}

	/**
	 * Mirror of createTarDynamicObj for the source side, using src_metadata_id and srcCatalog and
	 * recording src_model.
	 */
	private DynamicObject createSrcDynamicObj(Map<String, Object> customParams, Map<String, Object> dataModelIDMap) {
		// 源元数据id
		long src_metadata_id = D.l(customParams.get("src_metadata_id"));
		long srcCatalog = D.l(customParams.get("srcCatalog"));
		DynamicObject srcModel = GuideUtil.createModel(src_metadata_id, srcCatalog);
		DynamicObject srcDynamicObj = BusinessDataServiceHelper.loadSingle(srcModel.get("id"), "iscx_resource");
		dataModelIDMap.put("src_model", srcModel.get("id"));
		return srcDynamicObj;
	}
	
	/**
	 * Loads the resource by id and fills the row's action, number, name, times and users. Every
	 * row it touches ends with status B, which callers overwrite afterwards where they need C.
	 */
	private void setEntryInfo(DynamicObject obj, Object id) {
		DynamicObject resource = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		obj.set("action", ResManager.loadKDString("编辑", "DataFlowGuideResDetailFormPlugin_4", "isc-iscx-platform-formplugin", new Object[]{}));
		obj.set("resnumber", resource.getString("number"));
		obj.set("resname", resource.getString("name"));
		setEntryInfo(obj, resource);
		obj.set("status","B");
	}

	/**
	 * Shared by the overload above and by bindCustomParamsToPage to refresh times and user names
	 * from a loaded record.
	 */
	private void setEntryInfo(DynamicObject obj, DynamicObject resource) {
		obj.set("createtime", D.t(resource.getString("createtime")));
		obj.set("modifytime", D.t(resource.getString("modifytime")));
		DynamicObject modifier = resource.getDynamicObject("modifier");
		obj.set("modifier", modifier.get("name.zh_CN"));
		DynamicObject creator = resource.getDynamicObject("creator");
		obj.set("creator", creator.get("name.zh_CN"));
	}

	/**
	 * Rows rebuilt from the passed lists get their times and user names reloaded from the stored
	 * records. In mainentity, a resid_m of 0 marks the trigger placeholder and is skipped. Trigger
	 * rows load from iscx_data_flow_trigger and all others load from iscx_resource.
	 */
	private void bindCustomParamsToPage(List<Map<String, Object>> detailData, String entryentity) {
		DynamicObjectCollection entity = this.getModel().getEntryEntity(entryentity);
		entity.clear();
		ResourceEditorUtil.toObjectCollection(entity, detailData);
		if ("entryentity".equals(entryentity)) {
			for (DynamicObject obj : entity) {
				Object id = obj.get("resid");
				DynamicObject resource = BusinessDataServiceHelper.loadSingle(id,"iscx_resource");
				setEntryInfo(obj, resource);
			}
		}else if ("mainentity".equals(entryentity)) {
			for (DynamicObject obj : entity) {
				long id = D.l(obj.get("resid_m"));
				if (id == 0) {
					continue;
				}
				DynamicObject resource;
				if ("trigger".equals(obj.get("restype_m"))) {
					resource = BusinessDataServiceHelper.loadSingle(id,"iscx_data_flow_trigger");
				} else {
					resource = BusinessDataServiceHelper.loadSingle(id,"iscx_resource");
				}
				setEntryMInfo(obj, resource);
			}
		}
	}

	/**
	 * Handles two callbacks, each only when the returned data is a Map. For trigger, the first
	 * mainentity row of type trigger takes the new trigger's id, number, name, times and users,
	 * and becomes status C. For checkResource, the first entryentity row whose resid matches the
	 * returned id has its modify time and modifier reloaded and becomes status C.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		if ("trigger".equals(e.getActionId()) && returnData instanceof Map){
			Map<String, Object> data = (Map<String, Object>)returnData;
			DynamicObjectCollection entry_dc = this.getModel().getEntryEntity("mainentity");
			for(DynamicObject object : entry_dc){
				if(!object.get("restype_m").equals("trigger")) continue;
				object.set("resid_m", data.get("id"));
				object.set("action_m", ResManager.loadKDString("编辑", "DataFlowGuideResDetailFormPlugin_4", "isc-iscx-platform-formplugin", new Object[]{}));
				object.set("resnumber_m", data.get("number"));
				object.set("resname_m", data.get("name"));
				//部分数据需要时间格式进行转换
				object.set("createtime_m", D.t(data.get("createtime")));
				object.set("modifytime_m", D.t(data.get("modifytime")));
				DynamicObject modifier = (DynamicObject) data.get("modifier");
				object.set("modifier_m", modifier.get("name.zh_CN"));
				DynamicObject creator = (DynamicObject) data.get("creator");
				object.set("creator_m", creator.get("name.zh_CN"));
				object.set("status_m", "C");
				break;
			}
			// updateView makes the grid show the values just set on the row.
			this.getView().updateView("mainentity");
		}
		if ("checkResource".equals(e.getActionId()) && returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>)returnData;
			DynamicObjectCollection entry_dc = this.getModel().getEntryEntity("entryentity");
			for(DynamicObject object : entry_dc){
				if(!object.get("resid").equals(D.s(data.get("id")))) continue;
				// Only modifytime and modifier are loaded, since those are the only row fields
				// refreshed here.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(object.get("resid"),"iscx_resource","modifytime,modifier");
				object.set("modifytime", dynamicObject.get("modifytime"));
				DynamicObject modifier = (DynamicObject) dynamicObject.get("modifier");
				object.set("modifier", modifier.get("name.zh_CN"));
				object.set("status", "C");
				break;
			}
			this.getView().updateView("entryentity");
		}
	}
}
