/*
 * Runs a two-step wizard that builds a data flow. Each step embeds a child form in the "mainpane"
 * container. The host form's custom params act as the shared store: they hold the current step,
 * the child page ids, the collected child data and the created catalog ids, and the same map is
 * handed to each child page. The next, back and close operations first pull the current child
 * page's values into that store. The next operation then validates them, and on leaving step 1 it
 * finds or creates the source and target catalog chains before moving on. Close either returns the
 * store to the parent form or asks the user whether to keep the wizard's state.
 */
package kd.isc.iscx.formplugin.res.guide;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.CatalogUtil;

/***
 * 数据流向导
 *
 */
public class DataFlowGuideStepFormPlugin extends AbstractFormPlugin {

    /**
     * Operation keys of the back and forward buttons; setCurrentVisibleAndEnable also uses them as
     * control keys.
     */
    private static final String LASTSTEP = "laststep";

    private static final String NEXTSTEP = "nextstep";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Writes into the custom params and then re-caches the show parameter, so that later events on
     * this page read the updated value.
     */
    private void putCache(String key, Object o) {
        getView().getFormShowParameter().getCustomParams().put(key, o);
        getView().cacheFormShowParameter();
    }

    private Object getCacheByKey(String key) {
        return getView().getFormShowParameter().getCustomParams().get(key);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A step of 0 is treated as the first opening and is normalised to 1 before the page is
        // shown.
        int step = D.i(this.getCacheByKey("current_step"));
        if (step == 0) {
            step = 1;
            this.putCache("current_step", step);
        }
        this.showChildPage(step);
        this.setCurrentVisibleAndEnable();
    }

    /**
     * Any step other than 1 or 2 leaves the container unchanged.
     */
    private void showChildPage(int step) {
        switch (step) {
            case 1:
                this.showDataFlowBaseInfoPage();
                break;
            case 2:
                this.showResourceDetailPage();
                break;
            default:
                break;
        }
    }

    private void showResourceDetailPage() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("iscx_guide_resourcedetail");
        param.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        param.setParentPageId(this.getView().getPageId());
        // The child's page id is cached before the form is shown, so that
        // collectResourceDetailData can later reach the child view through getView(pageID).
        this.putCache("iscx_guide_resourcedetail_pageid", param.getPageId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("mainpane");
        param.setAppId("iscx");
        param.getOpenStyle().setInlineStyleCss(this.getStyleCss());
        this.getView().showForm(param);

    }


    private void collectChildPageData(int step) {
        switch (step) {
            case 1:
                this.collectBaseDataInfo();
                break;
            case 2:
                this.collectResourceDetailData();
                break;
            default:
                break;
        }
    }

    /**
     * Copies both entry grids of the resource detail page and its data_model_id param into the
     * shared store; it expects that page to be open under the cached page id.
     */
    private void collectResourceDetailData() {
        String pageID = D.s(this.getCacheByKey("iscx_guide_resourcedetail_pageid"));
        DynamicObjectCollection collection = this.getView().getView(pageID).getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> list = ResourceEditorUtil.toList(collection);
        this.putCache("isc_guide_resourcedetail_data", list);//缓存字段的显示名称等信息

        DynamicObjectCollection mainCollection = this.getView().getView(pageID).getModel().getEntryEntity("mainentity");
        List<Map<String, Object>> mainentity = ResourceEditorUtil.toList(mainCollection);
        this.putCache("isc_guide_resourcedetail_data_m", mainentity);//缓存字段的显示名称等信息

        Map<String, Object> map = (Map<String, Object>) this.getView().getView(pageID).getFormShowParameter().getCustomParam("data_model_id");
        this.putCache("data_model_id", map);
    }

    /**
     * Builds a map from every field name of the base info page's model to that field's current
     * value. The map is cached together with the page's connections param, and the check and
     * catalog steps later read it.
     */
    private void collectBaseDataInfo() {
        String pageID = D.s(this.getCacheByKey("iscx_guide_baseinfo_pageid"));
        Map<String, IDataEntityProperty> map = this.getView().getView(pageID).getModel().getDataEntityType().getAllFields();
        Map<String, Object> json = new HashMap<>(map.size());
        for (Map.Entry<String, IDataEntityProperty> entry : map.entrySet()) {
            json.put(entry.getKey(), this.getView().getView(pageID).getModel().getValue(entry.getKey()));
        }
        Map<String, Object> connections = (Map<String, Object>) this.getView().getView(pageID).getFormShowParameter().getCustomParam("connections");
        this.putCache("iscx_guide_baseinfo_data", json);
        this.putCache("connections", connections);
    }

    private void showDataFlowBaseInfoPage() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("iscx_guide_baseinfo");
        param.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        param.setParentPageId(this.getView().getPageId());
        // The cached id is what collectBaseDataInfo uses to find this child page.
        this.putCache("iscx_guide_baseinfo_pageid", param.getPageId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("mainpane");
        param.setAppId("iscx");
        param.getOpenStyle().setInlineStyleCss(this.getStyleCss());
        this.getView().showForm(param);
    }

    /**
     * Both child pages are shown at a fixed size of 800 by 720 pixels.
     */
    private StyleCss getStyleCss() {
        StyleCss css = new StyleCss();
        css.setWidth("800px");
        css.setHeight("720px");
        return css;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String op = args.getOperateKey();
        // Traced example: next pressed at step 1 collects and checks the base info, creates the
        // catalogs, locks the base info and shows step 2. Back pressed at step 2 collects without
        // any check and shows step 1 again.
        int step = D.i(this.getCacheByKey("current_step"));
        if (NEXTSTEP.equals(op)) {
            this.collectChildPageData(step);
            // When the check fails, the step, the page and the buttons stay as they are; the check
            // has already shown its own tip.
            if (this.checkChildPageData(step)) {
                if (step == 1) {
                    this.createResourceData();
                    // The lock flag is set only after the catalogs exist, and it goes into the map
                    // that child pages receive.
                    this.getView().getFormShowParameter().getCustomParams().put("isLockBaseInfo", Boolean.TRUE);
                    this.getView().cacheFormShowParameter();
                }
                step += 1;
                this.showChildPage(step);
                this.putCache("current_step", step);
                this.setCurrentVisibleAndEnable();
            }
        } else if (LASTSTEP.equals(op)) {
            this.collectChildPageData(step);
            step -= 1;
            this.showChildPage(step);
            this.putCache("current_step", step);
            this.setCurrentVisibleAndEnable();
        } else if ("close".equals(op)) {
            this.collectChildPageData(step);
            // A non-zero guide id sends the data straight back. Without one, a blank name or
            // number closes the form with no prompt, and otherwise the user is asked whether to
            // save.
            if (D.l(this.getCacheByKey("iscx_guide_id")) != 0) {//有id就返回数据
                this.returnDataToParent();
                this.getView().close();
            } else {
                Map<String, Object> map = (Map<String, Object>) this.getCacheByKey("iscx_guide_baseinfo_data");
                if (D.s(map.get("number")) == null || D.s(map.get("name")) == null) {
                    this.getView().close();
                } else {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("return_guide_info", this);
                    this.getView().showConfirm(ResManager.loadKDString("是否保存当前向导,可再次进入向导。", "DataFlowGuideStepFormPlugin_0", "isc-iscx-platform-formplugin"),
                            MessageBoxOptions.YesNo, confirmCallBacks);
                }
            }
        }
    }

    /**
     * Stores the primary keys of the source and target Module catalogs in the custom params, then
     * re-caches them.
     */
    private void createResourceData() {
        Map<String, Object> map = (Map<String, Object>) this.getCacheByKey("iscx_guide_baseinfo_data");
        DynamicObject srcCatalog = this.createSrcCatalog(map);
        this.getView().getFormShowParameter().getCustomParams().put("srcCatalog", srcCatalog.getPkValue());

        DynamicObject tarCatalog = this.createTarCatalog(map);
        this.getView().getFormShowParameter().getCustomParams().put("tarCatalog", tarCatalog.getPkValue());
        this.getView().cacheFormShowParameter();
    }

    /**
     * Builds the chain Industry, then System under it, then Module under the System; the System
     * catalog's key is also kept as src_system_catalog.
     */
    private DynamicObject createSrcCatalog(Map<String, Object> map) {
        DynamicObject srcIndustry = this.createCatalog(D.s(map.get("src_industry")), "Industry", null);
        DynamicObject srcSystem = this.createCatalog(D.s(map.get("src_system")), "System", srcIndustry);
        this.getView().getFormShowParameter().getCustomParams().put("src_system_catalog", srcSystem.getPkValue());
        return this.createCatalog(D.s(map.get("src_module")), "Module", srcSystem);
    }

    /**
     * Mirrors createSrcCatalog for the target side and keeps the target System key as
     * tar_system_catalog.
     */
    private DynamicObject createTarCatalog(Map<String, Object> map) {
        DynamicObject tarIndustry = this.createCatalog(D.s(map.get("tar_industry")), "Industry", null);
        DynamicObject tarSystem = this.createCatalog(D.s(map.get("tar_system")), "System", tarIndustry);
        this.getView().getFormShowParameter().getCustomParams().put("tar_system_catalog", tarSystem.getPkValue());
        return this.createCatalog(D.s(map.get("tar_module")), "Module", tarSystem);
    }

    /**
     * Finds or creates a catalog by name, type and parent. The long number is generated before the
     * id because the id is derived from it. A failed save throws KDBizException with the operation
     * message, which ends the current operation.
     */
    private DynamicObject createCatalog(String name, String type, DynamicObject parent) {
        DynamicObject dynamicObject = this.queryCatalog(type, name, parent);
        if (null == dynamicObject) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("iscx_catalog");
            dynamicObject.set("name", name);
            dynamicObject.set("type", type);
            dynamicObject.set("parent", parent);
            dynamicObject.set("priority", 9999);
            String longNumber = CatalogUtil.generateLongNumber(dynamicObject);
            dynamicObject.set("long_number", longNumber);
            dynamicObject.set("icon_url", CatalogUtil.getDefaultLogo(type));
            dynamicObject.set("id", CatalogUtil.generateCatalogId(longNumber));
            OperationResult operationResult = SaveServiceHelper.saveOperate("iscx_catalog", new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                throw new KDBizException(operationResult.getMessage());
            }
        }
        return dynamicObject;
    }

    /**
     * The parent filter is added only when a parent is given, so an Industry lookup matches on
     * name and type alone.
     */
    private DynamicObject queryCatalog(String type, String name, DynamicObject parent) {
        QFilter qFilter = new QFilter("name", "=", name).and(new QFilter("type", "=", type));
        if (parent != null) {
            qFilter.and(new QFilter("parent.id", "=", parent.get("id")));
        }
        return BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[]{qFilter});
    }

    /**
     * Only a Yes on the "return_guide_info" prompt collects and returns the store. Any other
     * answer or callback returns null, and the form closes in every case.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult() && evt.getCallBackId().equals("return_guide_info")) {
            int step = D.i(this.getCacheByKey("current_step"));
            this.collectChildPageData(step);
            this.returnDataToParent();
        } else {
            this.getView().returnDataToParent(null);
        }
        this.getView().close();
    }

    /**
     * Removes the child and main page id entries before handing the store back, and tags it with
     * guide_type "metadata".
     */
    private void returnDataToParent() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        map.remove("iscx_guide_resourcedetail_pageid");
        map.remove("iscx_guide_baseinfo_pageid");
        map.remove("mainPageId");
        map.put("guide_type","metadata");
        this.getView().returnDataToParent(map);
    }

    /**
     * Steps other than 1 and 2 always pass.
     */
    private boolean checkChildPageData(int step) {
        if (step == 1) {
            return this.checkBaseInfoData();
        } else if (step == 2) {
            return this.checkSelectMetaData();
        }
        return true;
    }

    private boolean checkSelectMetaData() {
        Map<String, Object> map = (Map<String, Object>) this.getCacheByKey("iscx_guide_metadata_data");
        if (map.get("src_modeldata") == null || map.get("tar_modeldata") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择好来源数据模型及目标数据模型，或可选择集成对象并指定资源路径后点击生成数据模型。", "DataFlowGuideStepFormPlugin_1", "isc-iscx-platform-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Checks run in this order: name, number and solution; then a duplicate data flow number in
     * the chosen solution catalog; then the source fields; then the target fields. The first
     * failure shows a tip and returns false. src_metadata_id is stored before the target fields
     * are checked, so it can be set even when the check fails.
     */
    private boolean checkBaseInfoData() {
        Map<String, Object> map = (Map<String, Object>) this.getCacheByKey("iscx_guide_baseinfo_data");
        if (D.s(map.get("name")) == null || D.s(map.get("number")) == null || map.get("solution") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写数据流信息的必填字段", "DataFlowGuideStepFormPlugin_2", "isc-iscx-platform-formplugin"));
            return false;
        }

        // The duplicate check runs only while no resource detail data has been collected, which
        // happens once step 2 has been left or closed.
        if (this.getView().getFormShowParameter().getCustomParam("isc_guide_resourcedetail_data") == null) {//没有保存过
            DynamicObject catalog = (DynamicObject) map.get("solution");
            if (QueryServiceHelper.exists("iscx_resource", new QFilter[]{new QFilter("number", "=", D.s(map.get("number")))
                    .and("catalog", "=", catalog.getPkValue())})) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("当前目录【%1$s】下已经存在编码为【%2$s】的数据流", "DataFlowGuideStepFormPlugin_8", "isc-iscx-platform-formplugin")
                                , catalog.getString("name"), D.s(map.get("number"))));
                return false;
            }
        }

        DynamicObject dynamicObject;
        dynamicObject = (DynamicObject) map.get("src_metadata");
        if (D.s(map.get("src_industry")) == null || dynamicObject == null || D.s(map.get("src_system")) == null || D.s(map.get("src_module")) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写源模型信息的必填字段", "DataFlowGuideStepFormPlugin_6", "isc-iscx-platform-formplugin"));
            return false;
        } else {
            this.getView().getFormShowParameter().getCustomParams().put("src_metadata_id", dynamicObject.getPkValue());
        }
        dynamicObject = (DynamicObject) map.get("tar_metadata");
        if (D.s(map.get("tar_industry")) == null || dynamicObject == null || D.s(map.get("tar_system")) == null || D.s(map.get("tar_module")) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写目标模型信息的必填字段", "DataFlowGuideStepFormPlugin_7", "isc-iscx-platform-formplugin"));
            return false;
        }
        this.getView().getFormShowParameter().getCustomParams().put("tar_metadata_id", dynamicObject.getPkValue());
        this.getView().cacheFormShowParameter();
        return true;
    }

    /**
     * At step 0 or 1, back is disabled and the first-step markers are shown. At step 2, both
     * buttons are enabled and the second-step markers are shown. Any other step leaves the
     * controls unchanged.
     */
    private void setCurrentVisibleAndEnable() {
        int step = D.i(this.getCacheByKey("current_step"));
        if (step == 0 || step == 1) {
            this.getView().setEnable(Boolean.FALSE, new String[]{LASTSTEP});
            this.getView().setEnable(Boolean.TRUE, new String[]{NEXTSTEP});
            this.getView().setVisible(Boolean.TRUE, new String[]{"steped1", "step2", "close", NEXTSTEP});
            this.getView().setVisible(Boolean.FALSE, new String[]{"step1", "steped2", LASTSTEP, "finishlogo1", "finishlogo2"});
        } else if (step == 2) {
            this.getView().setEnable(Boolean.TRUE, new String[]{LASTSTEP});
            this.getView().setEnable(Boolean.TRUE, new String[]{NEXTSTEP});
            this.getView().setVisible(Boolean.TRUE, new String[]{"steped2", LASTSTEP, "close", NEXTSTEP, "finishlogo1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"step2", "steped1", "finishlogo2", "step1", NEXTSTEP});
        }
    }
}
