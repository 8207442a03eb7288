/*
 * Turns a chosen integration scheme (data copy) and its start schemes (triggers) into data-flow
 * resources from a guide form. Picking a scheme fills the entry grid with its triggers, either
 * through afterF7Select or a trigger F7 that returns to closedCallBack, and the module and
 * solution catalogs are picked in a catalog tree form. On the "trans" operation, beforeDoOperation
 * checks every row, then afterDoOperation runs doConvert: one shared XDataCopyBuild, then one
 * XDataTriggerBuild per row, with each row's status, error text and resource ids written back and
 * saved as a guide record. Opening the form with that record's data in the custom params refills
 * the grid read-only.
 */
package kd.isc.iscx.formplugin.res.guide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.XDataCopyBuild;
import kd.isc.iscx.platform.core.res.meta.build.XDataTriggerBuild;
import kd.isc.iscx.platform.core.res.meta.build.XFlowNodeParam;

/**
 * 集成方案转数据流
 *
 */
public class DataCopy2DataStreamFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Used only to log failures while deleting resources rolled back in analysisResult.
     */
    private final static Log logger = LogFactory.getLog(DataCopy2DataStreamFormPlugin.class);

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The module and solution catalog fields get their F7 redirected to a catalog tree form in
        // beforeF7Select, and the trigger field gets a filtered multi-select F7.
        BasedataEdit src_module = (BasedataEdit) this.getView().getControl("src_module");
        if (src_module != null) {
            src_module.addBeforeF7SelectListener(this);
        }
        BasedataEdit tar_module = (BasedataEdit) this.getView().getControl("tar_module");
        if (tar_module != null) {
            tar_module.addBeforeF7SelectListener(this);
        }
        BasedataEdit solution_catalog = (BasedataEdit) this.getView().getControl("solution_catalog");
        if (solution_catalog != null) {
            solution_catalog.addBeforeF7SelectListener(this);
        }

        BasedataEdit isc_data_copy_trigger = (BasedataEdit) this.getView().getControl("isc_data_copy_trigger");
        if (isc_data_copy_trigger != null) {
            isc_data_copy_trigger.addBeforeF7SelectListener(this);
        }
        // Only an after-select listener here: choosing a scheme refills the trigger grid with all
        // of that scheme's triggers.
        BasedataEdit isc_data_copy = (BasedataEdit) this.getView().getControl("isc_data_copy");
        if (isc_data_copy != null) {
            isc_data_copy.addAfterF7SelectListener(this);
        }
        // Unlike the controls above, tar_dataflow is not null-checked, so the form must contain
        // this control.
        BasedataEdit dbLink = (BasedataEdit) getControl("tar_dataflow");
        // Cancels the default detail view and opens the data flow in the resource editor by its
        // primary key instead.
        dbLink.addBeforeF7ViewDetailListener(evt -> {
            evt.setCancel(true);
            ResourceEditorUtil.openResourceEditor(D.l(evt.getPkId()), this, null);
        });

        // Lets the "viewres" column in each row open the list of resources built for that row.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            // Validation runs only for the "trans" operation; cancelling here stops
            // afterDoOperation from converting.
            if ("trans".equals(oper.getOperateKey())) {

                // getDataEntity(true) returns the entity with its entry rows, so the grid rows
                // selected so far can be checked.
                DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");

                if (entryentity.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择启动方案。",
                            "DataCopy2DataStreamFormPlugin_0", "isc-iscx-platform-formplugin"));

                    args.setCancel(true);
                    return;
                }

                // The scheme is read from isc_data_copy_id, and a null result cancels the
                // operation with a tip.
                DynamicObject dataCopy = DataCopySchema.get(D.l(this.getModel().getValue("isc_data_copy_id")));
                if (dataCopy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择集成方案。",
                            "DataCopy2DataStreamFormPlugin_1", "isc-iscx-platform-formplugin"));
                    args.setCancel(true);
                    return;
                }

                try {
                    // Row numbers in messages are 1-based: a failing row at index 0 is reported as
                    // row 1.
                    for (int i = 0; i < entryentity.size(); i++) {
                        DynamicObject dynamicObject = (DynamicObject) entryentity.get(i).get("isc_data_copy_trigger");
                        if (dynamicObject != null) {
                            DynamicObject dataCopyTrigger = DataCopyTrigger.get(D.l(dynamicObject.get("id")));
                            // Triggers whose target push method is MQ cannot be converted, so the
                            // whole operation is cancelled until that row is removed.
                            if("MQ".equals(dataCopyTrigger.get("target_protocal"))){
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("暂未支持【目标数据推送方式为MQ】的启动方案快速转换，请删除第%1$S行启动方案。",
                                        "DataCopy2DataStreamFormPlugin_3", "isc-iscx-platform-formplugin"), i + 1));
                                args.setCancel(true);
                                return;
                            }

                            // A dbLink of 0 means the resolved source system has no connection
                            // bound; the next check does the same for the target system.
                            if (0 == getRealDataSource(dataCopyTrigger, dataCopy, "new_source_system","data_source").getDbLink()) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$S行启动方案,实际【源系统】未绑定连接，请删除",
                                        "DataCopy2DataStreamFormPlugin_4", "isc-iscx-platform-formplugin"), i + 1));
                                args.setCancel(true);
                                return;
                            }
                            if (0 == getRealDataSource(dataCopyTrigger, dataCopy, "new_target_system","data_target").getDbLink()) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$S行启动方案,实际【目标系统】未绑定连接，请删除",
                                        "DataCopy2DataStreamFormPlugin_5", "isc-iscx-platform-formplugin"), i + 1));
                                args.setCancel(true);
                                return;
                            }

                        } else {
                            return;
                        }

                    }
                } catch (Exception e) {
                    FormOpener.showErrorMessage(this.getView(), e);
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * 如果启动方案的系统为空，去集成方案取值
     * @param newSystem 启动方案 目标系统/ 源系统标识
     * @param dataSourceProp  集成方案 目标系统/ 源系统标识
     */
    private DataSource getRealDataSource(DynamicObject trigger,DynamicObject dataCopy,String newSystem,String dataSourceProp){
        // The trigger's own system takes precedence; the scheme's system is only a fallback when
        // the trigger leaves it empty.
        DynamicObject srcDataSource = trigger.getDynamicObject(newSystem);

        if(srcDataSource == null){
            srcDataSource = dataCopy.getDynamicObject(dataSourceProp);
        }
        // If both the trigger and the scheme have no system, srcDataSource is null here and
        // getPkValue throws; beforeDoOperation catches this and shows the error.
        return DataSource.get(D.l(srcDataSource.getPkValue()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Conversion starts only when the operation result is a success, so every row has already
        // passed the checks in beforeDoOperation.
        if ("trans".equals(operateKey) && args.getOperationResult().isSuccess()){
            try {

                //开始转换
                doConvert();
            }catch (Exception e){
                // Failures are only displayed, not rethrown, so rows already built and their
                // records stay as they are.
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    /**
     * 具体转换逻辑
     */
    private void doConvert(){
        // The scheme and the three catalogs are reloaded by the ids held in the model's "_id"
        // values before any resource is built.
        DynamicObject dataCopy = DataCopySchema.get(D.l(this.getModel().getValue("isc_data_copy_id")));
        DynamicObject srcModule = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("src_module_id"),"iscx_catalog");
        DynamicObject tarModule = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("tar_module_id"),"iscx_catalog");
        DynamicObject solutionCatalog = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("solution_catalog_id"),"iscx_catalog");

        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");

        // Collects the distinct batch sizes of all rows before the shared build is created; rows
        // with 500, 500 and 1000 give the set {500, 1000}.
        Set<Integer> batchSizeSet = new HashSet<>();
        DynamicObject dataCopyTrigger;
        for (DynamicObject object : entryentity) {
            dataCopyTrigger = DataCopyTrigger.get(D.l(object.get("isc_data_copy_trigger.id")));
            batchSizeSet.add(dataCopyTrigger.getInt("batch_size"));
        }

        // One XDataCopyBuild is shared by every row, so whatever it builds is common to all
        // triggers and is listed in each row's resids.
        XDataCopyBuild xDataCopyBuild = new XDataCopyBuild(dataCopy,srcModule,tarModule,solutionCatalog,batchSizeSet);

        //1.开始转换，逐条转换
        for (DynamicObject object : entryentity) {
            dataCopyTrigger = DataCopyTrigger.get(D.l(object.get("isc_data_copy_trigger.id")));
            // Stays null when the XDataTriggerBuild constructor throws, which analysisResult
            // checks before reading trigger results.
            XDataTriggerBuild triggerBuild = null;
            try {
                triggerBuild =  new XDataTriggerBuild(dataCopyTrigger,xDataCopyBuild);
                triggerBuild.build();
                object.set("status","success");
                object.set("errorstr","");
                // Clears text left by an earlier error on the same row so a successful retry shows
                // no stale message.
                object.set("errorstr_tag","");
            }catch (Exception e){
                object.set("status","error");
                // errorstr keeps the full cascade of causes, while errorstr_tag keeps only the
                // top-level message.
                object.set("errorstr",StringUtil.getCascadeMessage(e));
                object.set("errorstr_tag",e.getMessage());
            }finally {
                //解析结果
                analysisResult(object,triggerBuild,xDataCopyBuild);
            }
        }

        //3.整体刷新
        this.getView().showSuccessNotification(ResManager.loadKDString("转换结束,请查看具体转换结果。",
                "DataCopy2DataStreamFormPlugin_6", "isc-iscx-platform-formplugin"),3000);
        // The grid is refreshed before the record is saved, so the user sees results even if
        // saving then fails.
        this.getView().updateView("entryentity");
        saveData(xDataCopyBuild,entryentity);
    }

    /**
     * 记录单条转换结果
     */
    private void analysisResult(DynamicObject object,XDataTriggerBuild triggerBuild,XDataCopyBuild xDataCopyBuild){
        // The capacity is only a size hint taken from the shared build's result list; the list
        // grows as ids are added.
        List<Long> ids = new ArrayList<>(xDataCopyBuild.getBuildResList().size());
        if(triggerBuild != null){

            // Collects the ids of the flow nodes this trigger built, before any rollback.
            List<XFlowNodeParam> list = triggerBuild.getBuildResList();
            for(XFlowNodeParam xFlowNodeParam : list){
                ids.add(D.l(xFlowNodeParam.getDataModel().get("id")));
            }

            //成功则记录数据流，否则回滚已生成的资源
            if(triggerBuild.getDataFlow() != null){
                object.set("tar_dataflow", triggerBuild.getDataFlow());
            }else {
                //删除资源
                List<DynamicObject> res = triggerBuild.getRollBackRes();

                // Deletes in reverse order, newest first, so later resources go before the ones
                // created ahead of them.
                for (int i = res.size() - 1; i >= 0; i--) {
                    DynamicObject obj = res.get(i);
                    long id = obj.getLong("id");
                    try {
                        ConnectorUtil.delete("iscx_resource", id);
                        // The long is boxed, so this removes the id value from the list rather
                        // than an index, leaving only resources that still exist.
                        ids.remove(id);
                    } catch (Exception e) {
                        // A failed delete is only logged; the id then stays in the list so the
                        // user can still see the leftover resource.
                        logger.warn("delete_iscx_resource_fail" + id + StringUtil.getCascadeMessage(e), e);
                    }
                }
            }
        }
        // Resources from the shared XDataCopyBuild are appended to every row's list, whether the
        // row succeeded or not.
        for (DynamicObject dynamicObject : xDataCopyBuild.getBuildResList()) {
            ids.add(D.l(dynamicObject.getLong("id")));
        }

        // Stored as a JSON array of ids; hyperLinkClick parses it back for rows that did not
        // succeed.
        object.set("resids", Json.toString(ids,true));

        object.set("viewres",ResManager.loadKDString("查看",
                "DataCopy2DataStreamFormPlugin_9", "isc-iscx-platform-formplugin"));
    }


    /**
     * 保存转换记录
     */
    private void saveData(XDataCopyBuild xDataCopyBuild,DynamicObjectCollection entryentity){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("iscx_guide_resource");
        dynamicObject.set("id", IDService.get().genLongId());
        // The number joins the build's prefix and the scheme's number with an underscore, passed
        // through StringUtil.trim with 90 like the name below.
        String number = xDataCopyBuild.getPre_number() + "_" + xDataCopyBuild.getDataCopy().getString("number");
        dynamicObject.set("number", StringUtil.trim(number,90));
        String name = String.format(ResManager.loadKDString("集成方案转数据流_%s",
                "DataCopy2DataStreamFormPlugin_7",
                "isc-iscx-platform-formplugin"), xDataCopyBuild.getDataCopy().get("name"));
        dynamicObject.set("name", StringUtil.trim(name,90));

        // These keys match the custom params read in beforeBindData, so the saved guidedata_tag
        // can later be used to reopen the form with these results.
        Map<String,Object> map = new HashMap<>();
        map.put("isc_data_copy",xDataCopyBuild.getDataCopy().getString("id"));
        map.put("src_module", xDataCopyBuild.getSrcModule().getString("id"));
        map.put("tar_module", xDataCopyBuild.getTarModule().getString("id"));
        map.put("solution_catalog", xDataCopyBuild.getSolutionCatalog().getString("id"));

        List<Map<String,Object>> entryList = new ArrayList<>(entryentity.size());
        for (DynamicObject object : entryentity) {
            Map<String,Object> t = new HashMap<>();
            // Every row must have a trigger set here, otherwise getDynamicObject returns null and
            // this line throws.
            t.put("isc_data_copy_trigger", object.getDynamicObject("isc_data_copy_trigger").get("id"));
            t.put("status", object.get("status"));
            t.put("errorstr", object.get("errorstr"));
            t.put("errorstr_tag", object.get("errorstr_tag"));
            t.put("resids", object.get("resids"));
            // Only successful rows store a data flow id; other rows are viewed later through their
            // stored resids.
            if("success".equals(D.s(object.get("status")))){
                t.put("tar_dataflow", object.getDynamicObject("tar_dataflow").get("id"));
            }
            entryList.add(t);
        }
        map.put("entryList",entryList);

        dynamicObject.set("guidedata_tag", Json.toString(map));

        dynamicObject.set("status", "A");
        dynamicObject.set("enable","1");

        dynamicObject.set("creator", RequestContext.get().getCurrUserId());

        dynamicObject.set("type", "datacopy");
        // One guide record of type "datacopy" is saved per conversion run, holding all rows'
        // results.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		if (event.getSource() instanceof BasedataEdit) {
            String fieldKey = event.getProperty().getName();

            // The trigger F7 needs a chosen scheme, because its filter limits triggers to that
            // scheme.
            if (fieldKey.equals("isc_data_copy_trigger")) {
                DynamicObject data_copy = (DynamicObject) this.getModel().getValue("isc_data_copy");
                if (data_copy == null) {
                    this.getView().showMessage(ResManager.loadKDString("请先选择集成方案",
                            "DataCopy2DataStreamFormPlugin_8",
                            "isc-iscx-platform-formplugin"));
                    event.setCancel(true);
                } else {
                    // Only triggers of type auto, manual or event can be chosen.
                    List<String> types = Arrays.asList("auto","manual","event");
                    QFilter[] qFilters = new QFilter[] { new QFilter("data_copy.id", "=", D.l(data_copy.getString("id"))).and("trigger_type","in",types)};
                    if ("click".equals(event.getSourceMethod())) {
                        // A click opens a multi-select list whose result comes back to
                        // closedCallBack under the action id "select_trigger", and the default F7
                        // is cancelled.
                        FormOpener.showF7(this, "isc_data_copy_trigger", qFilters, "select_trigger", true);
                        event.setCancel(true);
                    }else if("getLookUpList".equals(event.getSourceMethod())){
                        // Typed lookups keep the default F7 but are restricted by the same scheme
                        // and type filter.
                        event.setCustomQFilters(Collections.singletonList(qFilters[0]));
                    }
                }
            }else if("click".equals(event.getSourceMethod())){
                // Clicking any other listened field opens the catalog tree, using the field key as
                // the action id so closedCallBack can write the chosen catalog back into that
                // field.
                event.setCancel(true);
                Map<String, Object> params = new HashMap<>(1);
                // src_module and tar_module contain "module" and get entity catalogs;
                // solution_catalog gets data flow catalogs.
                if (fieldKey.contains("module")) {
                    params.put("resType", "DataModel.Entity");
                } else if (fieldKey.contains("solution_catalog")) {
                    params.put("resType", "DataWeaver.DataFlow");
                }
                FormOpener.showForm(this, "iscx_catalog_tree_select", null, params, fieldKey);
            }
        }
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Any action id other than "select_trigger" is treated as a catalog field key set by
		// beforeF7Select.
		if ("select_trigger".equals(actionId)) {

            this.setTriggerEntry(e);
        }else {
		    //catalog
            Object returnData = e.getReturnData();
            // Only a Map result sets the field, so closing the tree without a choice leaves the
            // current value unchanged.
            if(returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) returnData;
                this.getModel().setValue(e.getActionId(), data.get("id"));
            }
        }
	}

	/**
	 * 设置启动方案
     */
	private void setTriggerEntry(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection collection = (ListSelectedRowCollection) e.getReturnData();

			DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			// The selection replaces all existing rows rather than adding to them, dropping
			// earlier status and results.
			entryentity.clear();
			for (ListSelectedRow selectedRow : collection) {
				long id = D.l(selectedRow.getPrimaryKeyValue());

				DynamicObject item = entryentity.addNew();
				// Each selected row is loaded by primary key from cache into a new grid row.
				item.set("isc_data_copy_trigger", BusinessDataServiceHelper.loadSingleFromCache("isc_data_copy_trigger",
				        new QFilter[] { new QFilter("id", "=", id) }));
			}
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent event) {
		if (event.getSource() instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) event.getSource();
            if ("isc_data_copy".equals(edit.getKey())) {
                DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");
                // Rows are cleared even when the scheme is emptied, so clearing the scheme leaves
                // an empty grid.
                entryentity.clear();

                DynamicObject obj = (DynamicObject) this.getModel().getValue("isc_data_copy");

                if (obj != null) {
                    Object id = obj.getLong("id");
                    // Loads every trigger of the chosen scheme with no trigger_type filter, unlike
                    // the trigger F7, and adds one grid row each.
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("isc_data_copy_trigger",
                            "id,number,name,trigger_type",
                            new QFilter[] { new QFilter("data_copy.id", "=", id) });
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        DynamicObject viewObj = entryentity.addNew();
                        viewObj.set("isc_data_copy_trigger", dynamicObject);
                    }
                }
                this.getView().updateView("entryentity");
            }
        }
	}

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Negative row indexes and clicks on other columns are ignored.
        if(evt.getRowIndex() >= 0 && "viewres".equals(evt.getFieldName())){
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObject entry = entryentity.get(evt.getRowIndex());
            // For a successful row, every resource reachable from its data flow is listed, not
            // only the ids stored in resids.
            if("success".equals(D.s(entry.get("status")))){
                DynamicObject dataFlow = (DynamicObject)entry.get("tar_dataflow");
                if(null == dataFlow){
                    this.getView().showTipNotification(ResManager.loadKDString("无资源可查看。",
                            "DataCopy2DataStreamFormPlugin_10", "isc-iscx-platform-formplugin"));
                    return;
                }
                Set<Long> resourceIds = ResourceUtil.findAllResourcesIds(dataFlow.getLong("id"));
                FormOpener.showList(this,"iscx_resource",new QFilter("id","in",resourceIds));
            }else{

                // Rows without stored resids, such as rows not yet converted, have nothing to
                // show.
                String ids = D.s(entry.get("resids"));
                if(ids == null){
                    this.getView().showTipNotification(ResManager.loadKDString("无资源可查看。",
                            "DataCopy2DataStreamFormPlugin_10", "isc-iscx-platform-formplugin"));
                    return;
                }
                // resids holds the JSON array written by analysisResult; each element goes through
                // D.l to give Long ids for the filter.
                List<Object> pkStr =  (List<Object>)Json.toObject(ids);
                List<Long> pks = new ArrayList<>(pkStr.size());
                for(Object o: pkStr){
                    pks.add(D.l(o));
                }
                FormOpener.showList(this,"iscx_resource",new QFilter("id","in",pks));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs only when the form is opened with a saved record's data; without isc_data_copy the
        // form starts empty for a new conversion.
        if(customParams.get("isc_data_copy") != null){
            this.getModel().setValue("isc_data_copy",getResource("isc_data_copy",D.l(customParams.get("isc_data_copy"))));
            this.getModel().setValue("src_module",getResource("iscx_catalog",D.l(customParams.get("src_module"))));
            this.getModel().setValue("tar_module",getResource("iscx_catalog",D.l(customParams.get("tar_module"))));
            this.getModel().setValue("solution_catalog",getResource("iscx_catalog",D.l(customParams.get("solution_catalog"))));

            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            entryentity.clear();

            // entryList must be present whenever isc_data_copy is, as saveData always writes both.
            List<Map<String,Object>> entryList = (List<Map<String,Object>>)customParams.get("entryList");
            for(Map<String,Object> map : entryList){
                DynamicObject obj = entryentity.addNew();
                obj.set("isc_data_copy_trigger",getResource("isc_data_copy_trigger",D.l(map.get("isc_data_copy_trigger"))));
                obj.set("status", D.s(map.get("status")));
                obj.set("errorstr", D.s(map.get("errorstr")));
                obj.set("errorstr_tag", D.s(map.get("errorstr_tag")));
                obj.set("resids", D.s(map.get("resids")));
                obj.set("viewres",ResManager.loadKDString("查看",
                        "DataCopy2DataStreamFormPlugin_9", "isc-iscx-platform-formplugin"));
                if("success".equals(D.s(map.get("status")))){
                    // A data flow is restored only for successful rows, matching what saveData
                    // stored.
                    obj.set("tar_dataflow", getResource("iscx_resource",D.l(map.get("tar_dataflow"))));
                }

            }
            this.getView().updateView("entryentity");
            // Disables both panels and the "trans" button, so a reopened record can be viewed but
            // not converted again.
            this.getView().setEnable(Boolean.FALSE,"flexpanelap","flexpanelap1","trans");
        }
    }

	/**
	 * Loads one object of the given entity by id, or whatever loadSingle returns when no row
	 * matches.
	 */
	public DynamicObject getResource(String entity,Object id) {
	    return BusinessDataServiceHelper.loadSingle(entity,new QFilter[] { new QFilter("id", "=", id) });
    }
}
