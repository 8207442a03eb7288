/*
 * Drives a data flow diagram editor hosted in the custom control "editor": binding pushes one data
 * map (catalog tree, mode flags, properties, enabled resource types) into that control, and later
 * traffic runs both ways. Front-end custom events arrive in customEvent and are answered with
 * setData maps holding an "action" name plus a same-named key set to the current time in
 * milliseconds. Menu operations arrive in afterDoOperation; save and cancel only send an action to
 * the front end, which replies with a saveDiagram or before_closed event carrying the diagram.
 * Child forms opened with action ids addResource, new_entry and create_trigger report back through
 * closedCallBack, and the page cache key "df_res_id" holds the id of a resource created on this
 * page, which closeView returns to the parent.
 */
package kd.isc.iscx.formplugin.res.df;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.MenuResourceTypeUtil;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

/**
 * 资源：数据流的编辑页面
 */
public class DataFlowEditorFormPlugin extends AbstractResourceEditorFormPlugin {
    /**
     * Logger used only when a listed resource fails its check while the resource list for the
     * front end is built.
     */
    private static final Log LOG = LogFactory.getLog(DataFlowEditorFormPlugin.class);

    /**
     * 绑定资源流程图到数据流详情
     */
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        // Fills the editor control first; it reads number, name, remark and catalog from the
        // model, and its mode flags from the argument rather than from the status field set below.
        initEditorHtmlData(details, mode);

        // Any mode other than NEW records view status in the "status" field, and only NEW records
        // edit status; that field, not the view status (add-new for an existing flow), is what
        // viewResource and the editor read back.
        if (mode != EditorMode.NEW) {
            getView().setStatus(OperationStatus.ADDNEW);
            getModel().setValue("status", OperationStatus.VIEW.name());
        } else {
            getView().setStatus(OperationStatus.EDIT);
            getModel().setValue("status", OperationStatus.EDIT.name());
        }
        //详情
        getView().setVisible(isInst(), new String[]{"bar_view_detail"});

        // Error and trace buttons also need entityType to be exactly "iscx_data_stream", because
        // their handlers list iscx_data_stream_log and iscx_data_stream_trace rows filtered by
        // data_stream equal to form_id.
        getView().setVisible(isInst() && "iscx_data_stream".equals(getView().getFormShowParameter().getCustomParam("entityType")), new String[]{"view_error","view_trace"});

        getModel().setValue("mode", mode.name());
    }

    /**
     * 初始化编辑器的参数
     *
     * @param details
     */
    private void initEditorHtmlData(Map<String, Object> details, EditorMode mode) {
        // The diagram definition goes to the front end unchanged; saveDefineToResources later
        // writes the edited version back under the same "define" key.
        @SuppressWarnings("unchecked")
        Map<String, Object> define = (Map<String, Object>) details.get("define");
        Map<String, Object> data = new HashMap<String, Object>();

        // In history view the detail button is also set here; bindResourceDetails sets it again
        // after this method returns, using the same isInst() value.
        if (isHistory()) {
            getView().setVisible(isInst(), new String[]{"bar_view_detail"});
        }
        data.put("categories", queryCategories());//目录
        // For VIEW, EXTENDS and NEW exactly one of these three flags is true; any other mode value
        // leaves all three false.
        data.put("isReadOnly", mode == EditorMode.VIEW);
        data.put("isExtensible", mode == EditorMode.EXTENDS);
        data.put("isInEditMode", mode == EditorMode.NEW);
        data.put("define", define);

        //添加资源可以用对象
        Map<String, Object> properties = new HashMap<>();
        // A missing connectors entry becomes an empty list, so systemList is always a list;
        // saveDefineToResources stores whatever comes back under systemList as the details
        // "connectors".
        properties.put("systemList", details.get("connectors") == null ? new ArrayList<>() : details.get("connectors"));
        properties.put("number", getModel().getValue("number"));
        properties.put("name", getModel().getValue("name"));

        DynamicObject catalog = getModel().getDataEntity().getDynamicObject("catalog");
        if (catalog != null) {
            // The catalog is sent as a chain of ids; saveDefineToResources reads the last element
            // of the chain the editor returns as the catalog to save under.
            properties.put("catalog", ResourceEditorUtil.getResourceCatalogIdsPath(catalog.getLong("id")));
        }

        // Only editable modes get the enabled resource type numbers; in VIEW the key is absent
        // from the data.
        if (mode != EditorMode.VIEW) {
            data.put("enable_resources", queryEnableResourcesList());
        }

        properties.put("remark", getModel().getValue("remark"));

        data.put("properties", properties);


        // Everything the front end needs at start-up is delivered in this single setData call.
        CustomControl control = getControl("editor");
        control.setData(data);
    }

    /**
     * 已启用的资源类型编号的list
     *
     * @return
     */
    private List<String> queryEnableResourcesList() {
        // An empty filter array loads every iscx_resource_type row; only the number is kept, in
        // the order the service returns them.
        DynamicObject[] objects = BusinessDataServiceHelper.load("iscx_resource_type", "number", new QFilter[]{});
        List<String> result = new ArrayList<>(objects.length);
        for (DynamicObject o : objects) {
            result.add(o.getString("number"));
        }
        return result;
    }

    /**
     * 实例化的流程图
     *
     * @return
     */
    private boolean isInst() {
        // Any dfInstId that D.l turns into a number above zero marks an instance; zero or below
        // means a plain definition.
        return D.l(getView().getFormShowParameter().getCustomParam("dfInstId")) > 0;
    }

    /**
     * 获取资源的明细详情
     *
     * @return
     */
    protected Map<String, Object> collectResourceDetails() {
        return DataFlowEditorUtil.getResourceDetails(this);
    }

    /**
     * 数据流程图init_node模型
     *
     * @return
     */
    private Map<String, Object> getStarterModel(Map<String, Object> define) {
        // The node with id 1 is treated as the start node, and its details.resource.id names the
        // event model that supplies the flow's input.
        Map<String, Object> node = DataFlowEditorUtil.findNode(define, 1);
        long eventModelId = D.l(ResourceUtil.getValue(node, new String[]{"details", "resource", "id"}));
        // Without a resource on the start node the method returns null, so the saved details then
        // carry "input" as null.
        if (eventModelId == 0L) {
            return null;
        }
        AbstractEventModel e = ResourceUtil.getResource(eventModelId);
        // Otherwise the event model's parameters, converted to a map, become the flow's input
        // definition.
        return ResourceEditorUtil.toMap(e.getParams());
    }

    /**
     * 接收前端自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Base handling runs first; any event reaching the chain below must be one of its nine
        // names, or the call ends in UnsupportedOperationException.
        super.customEvent(e);
        String event = e.getEventName();
        // Every event's arguments are parsed as a JSON map, including addConnector, which ignores
        // them.
        Map<String, Object> datas = (Map<String, Object>) Json.toObject(e.getEventArgs());
        if ("saveDiagram".equals(event)) {
            // The success notice appears only when the save returns normally; an exception from
            // the extension check skips it.
            saveDefineToResources(datas);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DataFlowEditorFormPlugin_0", "isc-iscx-platform-formplugin"));
        } else if ("before_closed".equals(event)) {
            beforeClosed(datas);
        } else if ("close".equals(event)) {
            closeView();
        } else if ("show_message".equals(event)) {
            showTipsFromVue(datas);
        } else if ("queryResources".equals(event)) {
            queryResources(datas);
        } else if ("viewResource".equals(event)) {
            viewResource(datas);
        } else if ("analyseResource".equals(event)) {
            analyseResource(datas);
        } else if ("addResource".equals(event)) {
            addResource(datas);
        } else if ("addConnector".equals(event)) {//添加连接器
            // The selector is opened with action id new_entry, so the chosen connector arrives in
            // closedCallBack and is forwarded as afterAddConnector.
            FormOpener.showForm(this, "iscx_conn_type_selector", ResManager.loadKDString("连接类型", "DataFlowEditorFormPlugin_1", "isc-iscx-platform-formplugin"), new HashMap<String, Object>(), "new_entry");
        } else
            throw new UnsupportedOperationException(e.getEventName());
    }

    private void analyseResource(Map<String, Object> datas) {
        // Each node must carry details.resource with an id; nodes are numbered "1", "2", ... in
        // list order, and their referenced resources get nested numbers.
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) datas.get("nodes");
        List<Map<String, Object>> analysisResult = new ArrayList<>(nodes.size());
        int index = 1;
        for (Map<String, Object> node : nodes) {
            Map<String, Object> details = (Map<String, Object>) node.get("details");
            Map<String, Object> resource = (Map<String, Object>) details.get("resource");
            long id = D.l(resource.get("id"));
            int node_id = D.i(node.get("id"));
            String resourceType = D.s(node.get("resourceType"));
            // The sequence string seeds child numbering: node "2" with two referenced resources
            // yields children "2.1" and "2.2".
            analysisResult.add(buildOneAnalysis(id, node_id, resourceType, D.s(index)));
            index++;
        }
        Map<String, Object> update = new HashMap<>(3);
        update.put("action", "analyseResource");
        update.put("analyseResource", System.currentTimeMillis());
        update.put("analysisResult", analysisResult);

        CustomControl control = getControl("editor");
        control.setData(update);
    }

    /**
     * 构建解析信息
     *
     * @param id
     * @param node_id
     * @param resourceType
     * @param index
     * @return
     */
    private Map<String, Object> buildOneAnalysis(long id, int node_id, String resourceType, String index) {
        Map<String, Object> result = new HashMap<>();
        // Reads the runtime resource entity; the type's display name then needs a second load on
        // the type's own entity.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
        result.put("seq", index);
        result.put("id", res.getString("id"));
        result.put("node_id", node_id);
        DynamicObject type = res.getDynamicObject("type");
        String name = BusinessDataServiceHelper.loadSingle(type.getPkValue(), type.getDataEntityType()
                .getName(), "name").getString("name");
        result.put("type", name);//资源类型
        result.put("resourceType", resourceType);//节点类型
        result.put("name", res.get("name"));
        result.put("number", res.get("number"));
        result.put("categories", buildPath(id));//资源分类目录
        result.put("dev", res.get("dev_tenant"));
        // Merged details are scanned for referenced resource ids, and each id is analysed by this
        // same method through buildChildren, so nesting goes as deep as the references do; a
        // resource referenced by child "2.1" becomes "2.1.1".
        Map<String, Object> details = ResourceUtil.getMergedDetails(res);
        Set<Long> resourceIds = ResourceUtil.findResourceIds(details);
        if (resourceIds.size() > 0) {
            result.put("children", buildChildren(resourceIds, index));
        }
        return result;
    }

    /**
     * 获得子资源的解析信息
     *
     * @param resourceIds
     * @param index
     * @return
     */
    private List<Map<String, Object>> buildChildren(Set<Long> resourceIds, String index) {
        List<Map<String, Object>> childList = new ArrayList<>(resourceIds.size());
        int i = 1;
        for (Long resourceId : resourceIds) {
            // Children are not diagram nodes, so they get node_id 0 and a null node type.
            childList.add(buildOneAnalysis(resourceId, 0, null, index + "." + i));
            i++;
        }
        return childList;
    }

    private void addResource(Map<String, Object> datas) {
        // The type sent by the front end selects the ResourceType whose new-form is opened; action
        // id "addResource" routes the result to closedCallBack.
        FormOpener.showForm(this, ResourceType.get(D.s(datas.get("type"))).getNewFormId(), null, new HashMap<String, Object>(), "addResource");
    }

    private void viewResource(Map<String, Object> datas) {
        // Chooses between viewer and editor by the model's status field, which modifyDiagram
        // switches to EDIT.
        String status = getModel().getDataEntity().getString("status");
        if (OperationStatus.VIEW.name().equalsIgnoreCase(status)) {
            ResourceEditorUtil.openResourceViewer1(D.l(datas.get("id")), this);
        } else {
            ResourceEditorUtil.openResourceEditor(D.l(datas.get("id")), this, false, "");
        }

    }

    /**
     * 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // Only a positive returned id is forwarded; the new entry uses the overload that skips
        // checkDataExtractAndEmptyParams, so it is always marked valid, and its systems are also
        // sent separately as resourceSystemList.
        if ("addResource".equals(evt.getActionId()) && (returnData instanceof Map)) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            long resource_id = D.l(data.get("id"));
            if (resource_id > 0) {
                String entityName = "iscx_resource";
                DynamicObject object = BusinessDataServiceHelper.loadSingle(resource_id, entityName, "id,number,name");
                Map<String, Object> newElSelect = createNewElSelect(entityName, object);

                Map<String, Object> update = new HashMap<>(3);
                update.put("action", "addResource");
                update.put("addResource", System.currentTimeMillis());
                update.put("resourceSystemList", DataFlowEditorUtil.getResourceSystems(resource_id));
                update.put("data", newElSelect);

                CustomControl control = getControl("editor");
                control.setData(update);
            }
        } else if ("new_entry".equalsIgnoreCase(evt.getActionId()) && (returnData instanceof Map)) {
            // Copies the returned connector fields into the shape the editor expects, with the id
            // converted to a string.
            Map<String, Object> data = (Map<String, Object>) returnData;
            Map<String, Object> connector = new HashMap<>();
            connector.put("id", D.s(data.get("id")));
            connector.put("connector_number", data.get("connector_number"));
            connector.put("connector_name", data.get("connector_name"));
            connector.put("connector_type", data.get("connector_name"));
            connector.put("connector_remark", data.get("connector_remark"));

            Map<String, Object> update = new HashMap<>(3);
            update.put("action", "afterAddConnector");
            update.put("afterAddConnector", System.currentTimeMillis());
            update.put("connector", connector);

            CustomControl control = getControl("editor");
            control.setData(update);
        } else if ("create_trigger".equalsIgnoreCase(evt.getActionId()) && returnData instanceof Map) {
            showTrigger();
        }
    }

    /**
     * 查询资源目录，供前端使用
     */
    private Map<String, Object> queryCategories() {
        // Only catalog types offered for the DataFlow menu are queried, ordered by priority.
        CatalogType[] types = MenuResourceTypeUtil.getMenuForCatalogType("DataWeaver.DataFlow", null);
        List<String> names = new ArrayList<>(types.length);
        for (CatalogType type : types) {
            names.add(type.name());
        }
        QFilter qFilter = new QFilter("type", "in", names);
        DynamicObject[] catalogs = BusinessDataServiceHelper.load("iscx_catalog", "type, parent, name", new QFilter[]{qFilter}, "priority");

        List<Map<String, Object>> cataList = buildCataList(catalogs);

        // The catalog list is embedded as JSON in a script that groups entries by parent id,
        // giving a map such as {"$root": [A, B], idOfA: [C]}, so the front end finds each
        // catalog's direct children by its id.
        String script = "var cat = " + Json.toString(cataList, true) + "; Collection.group(cat, e -> e.parent?.id);";
        Map<String, Object> eval = (Map<String, Object>) Script.compile(script).eval();
        eval.remove(null);//返回map的key有null, 会导致json序列化出错

        return eval;
    }

    /**
     * 构建资源目录，便于前端直属目录封装
     *
     * @param catalogs
     */
    private List<Map<String, Object>> buildCataList(DynamicObject[] catalogs) {
        List<Map<String, Object>> cataList = new ArrayList<>(catalogs.length);
        for (DynamicObject catalog : catalogs) {
            Map<String, Object> c = new HashMap<>();
            c.put("type", catalog.get("type"));
            // Top-level catalogs get a synthetic parent with id "$root", so they are grouped under
            // that key.
            if (catalog.get("parent") != null) {
                Map<String, Object> cc = new HashMap<>();
                cc.put("name", catalog.getDynamicObject("parent").getString("name"));
                cc.put("id", catalog.getDynamicObject("parent").get("id"));
                cc.put("type", catalog.getDynamicObject("parent").get("type"));
                c.put("parent", cc);
            } else {
                Map<String, Object> cc = new HashMap<>();
                cc.put("id", "$root");
                c.put("parent", cc);
            }
            c.put("name", catalog.getString("name"));
            c.put("id", catalog.get("id"));
            cataList.add(c);
        }
        return cataList;
    }

    /**
     * 将define保存入到资源明细
     **/
    private void saveDefineToResources(Map<String, Object> datas) {
        // The front end's properties must hold number, name, remark, systemList and catalog; all
        // are read below.
        Map<String, Object> properties = (Map<String, Object>) datas.get("properties");
        String number = D.s(properties.get("number"));
        String name = D.s(properties.get("name"));
        String remark = D.s(properties.get("remark"));

        //获取数据流明细
        Map<String, Object> details = DataFlowEditorUtil.getResourceDetails(this);
        Map<String, Object> define = (Map<String, Object>) datas.get("define");
        details.put("define", define);

        // The input model is recomputed from the start node on every save.
        details.put("input", getStarterModel(define));

        details.put("connectors", properties.get("systemList"));

        long id = getResourceId();

        // The catalog is a chain of ids from top to bottom; for [10, 25, 31] the resource is saved
        // under catalog 31.
        List catalog = (List) properties.get("catalog"); //有层级关系
        long l = D.l(catalog.get(catalog.size() - 1));
        DynamicObject iscx_catalog = BusinessDataServiceHelper.loadSingle(l, "iscx_catalog");

        // An id of zero means the flow was never saved; the new id is cached under df_res_id so
        // closeView can hand it to the parent.
        if (id == 0) {
            id = ResourceEditorUtil.createResource(getResourceType(), number, name, remark, iscx_catalog, details);
            getView().getPageCache().put("df_res_id", D.s(id));
        } else {
            DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
            // Resources that cannot be updated in place are saved as an extension, but only when
            // their iscx_resource_ext record allows it; otherwise the save fails with a message
            // naming ext_tenant.
            if (ResourceEditorUtil.isUpdatable(res)) {
                ResourceEditorUtil.updateResource(res, number, name, remark, iscx_catalog, details);
            } else {
                DynamicObject ext = BusinessDataServiceHelper.loadSingle(res.get("id"), "iscx_resource_ext");
                if (!ResourceEditorUtil.isExtensible(ext))
                    throw new IscBizException(String.format(ResManager.loadKDString("资源是在环境（%s）中扩展的，在当前环境不允许修改/扩展。", "DataFlowEditorFormPlugin_6", "isc-iscx-platform-formplugin"), ext.get("ext_tenant")));
                // The baseline for the extension is the JSON stored in details_tag.
                Map<String, Object> originalDetails = (Map<String, Object>) Json.toObject((String) res.get("details_tag"));
                ResourceEditorUtil.extendsResource(ext, details, originalDetails);
            }
        }
    }

    private void beforeClosed(Map<String, Object> vueDefine) {
        // The comparison is on serialized text, so the page closes without asking only when the
        // editor's define serializes exactly like the stored one.
        String resourceDefine = Json.toString(DataFlowEditorUtil.getResourceDetails(this).get("define"));
        if (!resourceDefine.equals(Json.toString(vueDefine))) {
            // Callback id "cancel" makes confirmCallBack close the page, and only on a Yes answer.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancel", this);
            getView().showConfirm(ResManager.loadKDString("数据流的流程图已更改，是否放弃保存？", "DataFlowEditorFormPlugin_4", "isc-iscx-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        } else closeView();
    }

    private void showTipsFromVue(Map<String, Object> datas) {
        // D.x on isSuccess chooses between a success notice and a tip notice for the same message.
        if (D.x(datas.get("isSuccess"))) {
            getView().showSuccessNotification(D.s(datas.get("message")));
        } else {
            getView().showTipNotification(D.s(datas.get("message")));
        }
    }

    /**
     * 构建资源的上级目录
     *
     * @param resource_id
     */
    private String buildPath(long resource_id) {
        // Joins the catalog names with "->" and no trailing separator: [Root, Finance, Orders]
        // gives "Root->Finance->Orders", and an empty path gives "".
        List<String> catalogPath = ResourceEditorUtil.getResourceCatalogPath(resource_id);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String s : catalogPath) {
            sb.append(s);
            i++;
            if (i < catalogPath.size())
                sb.append("->");
        }
        return sb.toString();
    }

    /**
     * 查询资源列表
     *
     * @param datas
     */
    private void queryResources(Map<String, Object> datas) {
        String type = D.s(datas.get("type"));
        String entity = "iscx_resource";
        QFilter qFilter = new QFilter("type.number", "=", type);
        // Lists every resource of the requested type number, most recently modified first.
        DynamicObject[] objects = BusinessDataServiceHelper.load(entity, "id,number,name,type",
                new QFilter[]{qFilter}, "modifytime desc");
        List<Map<String, Object>> resources = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            // Each resource is checked individually; a failure yields an invalid entry instead of
            // aborting the whole list.
            Map<String, Object> newElSelect = createNewElSelect(object, entity);
            resources.add(newElSelect);
        }
        Map<String, Object> update = new HashMap<>(3);
        update.put("action", "queryResources");
        update.put("queryResources", System.currentTimeMillis());
        update.put("resources", resources);
        CustomControl control = getControl("editor");
        control.setData(update);
    }

    /**
     * 创建选择资源列表
     *
     * @param object
     * @param entity
     * @return
     */
    private Map<String, Object> createNewElSelect(DynamicObject object, String entity) {
        try {
            // Any exception from the check or from building the entry is logged and turned into an
            // entry with isValid false.
            checkDataExtractAndEmptyParams(object);
            return createNewElSelect(entity, object);
        } catch (Exception e) {
            //不允许在非事件模型中配置
            LOG.warn("query  entity failed :" + entity + ":" + StringUtil.getCascadeMessage(e), e);
            return createNewExceptionElSelect(entity, object, e);
        }
    }

    /**
     * 对于数据抽取，如果是在非事件模型中使用后，其过滤参数为空则提示
     *
     * @param object
     */
    private void checkDataExtractAndEmptyParams(DynamicObject object) {
        // Only types whose number starts with "DataExtract" are checked; others, and DataExtract
        // resources without an input id, pass.
        String type = object.getDynamicObject("type").getString("number");
        if (type.startsWith("DataExtract")) {
            Map<String, Object> detailsByResId = ResourceUtil.getDetailsByResId(object.getLong("id"));
            long params_id = D.l(ResourceUtil.getValue(detailsByResId, new String[]{"input", "id"}));
            if (params_id != 0) {
                Map<String, Object> details = ResourceUtil.getDetailsByResId(params_id);
                // The input parameter resource must define at least one field; a null or empty
                // fields list rejects the resource.
                List fields = (List) details.get("fields");
                if (fields == null || fields.isEmpty()) {
                    throw new IscBizException(ResManager.loadKDString("过滤参数为空，不允许在非事件模型中配置。", "DataFlowEditorFormPlugin_7", "isc-iscx-platform-formplugin"));
                }

            }
        }
    }

    /**
     * 创建检查出异常的资源对象
     *
     * @param entity
     * @param object
     * @param e
     * @return
     */
    private Map<String, Object> createNewExceptionElSelect(String entity, DynamicObject object, Exception e) {
        // Matches the valid entry except that systems are omitted and the text is number, name in
        // parentheses, then the exception message.
        Map<String, Object> each = new HashMap<>();
        each.put("id", D.s(object.get("id")));
        each.put("number", object.get("number"));
        each.put("name", object.get("name"));
        each.put("type", entity);
        each.put("$ref", true);
        each.put("categories", buildPath(D.l(object.get("id"))));
        each.put("exception", object.getString("number") + '(' + object.get("name") + ')' + e.getMessage());
        each.put("isValid", false);
        return each;
    }

    /**
     * 创建一个新的资源对象
     *
     * @param entity
     * @param object
     * @return
     */
    private Map<String, Object> createNewElSelect(String entity, DynamicObject object) {
        Map<String, Object> each = new HashMap<>();
        each.put("id", D.s(object.get("id")));
        each.put("number", object.get("number"));
        each.put("name", object.get("name"));
        each.put("type", entity);
        each.put("$ref", true);

        each.put("categories", buildPath(D.l(object.get("id"))));

        // Systems come from the resource id, the same source closedCallBack uses for
        // resourceSystemList.
        each.put("systems", DataFlowEditorUtil.getResourceSystems(object.getLong("id")));

        each.put("isValid", true);

        return each;
    }

    /**
     * 页面不自动关闭和监听的参数
     *
     * @return
     */
    @Override
    protected boolean isAutoClosed() {
        return false;
    }

    /**
     * The save menu only asks the front end to save; the actual write happens when it answers with
     * a saveDiagram event carrying properties and define.
     */
    private void sendActionToVue() {
        Map<String, Object> actionMap = new HashMap<>(3);
        actionMap.put("action", "saveDiagram");
        actionMap.put("saveDiagram", System.currentTimeMillis());
        CustomControl control = getControl("editor");
        control.setData(actionMap);
    }

    //将菜单按钮事件分发
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("saveDiagram".equalsIgnoreCase(e.getOperateKey()))//页面保存操作
            sendActionToVue();
        else if ("show_trigger_list".equals(e.getOperateKey())) {
            showTrigger();
        } else if ("cancel".equals(e.getOperateKey())) {
            cancel();
        } else if ("show_all_resources".equals(e.getOperateKey())) {
            showAllResources();
        } else if ("modify".equals(e.getOperateKey())) {
            modifyDiagram();
        } else if ("view_detail".equals(e.getOperateKey())) {
            String entityType = (String) getView().getFormShowParameter().getCustomParam("entityType");
            // form_id must be passed as a Long; the cast and unboxing fail for another type or a
            // missing value.
            long pk_id = (long) (Long) getView().getFormShowParameter().getCustomParam("form_id");
            FormOpener.showTabForm(this, entityType, pk_id);
        } else if ("view_error".equals(e.getOperateKey())) {
            long pk_id = (long) (Long) getView().getFormShowParameter().getCustomParam("form_id");
            FormOpener.showList(this, "iscx_data_stream_log", "data_stream", pk_id);
        }else if ("view_trace".equals(e.getOperateKey())) {
            long pk_id = (long) (Long) getView().getFormShowParameter().getCustomParam("form_id");
            FormOpener.showList(this, "iscx_data_stream_trace", "data_stream", pk_id);
        } else if ("create_trigger".equalsIgnoreCase(e.getOperateKey())) {
            // A trigger can only point at a saved flow, so an id of zero shows a tip instead of
            // opening the form.
            long resourceId = getResourceId();
            if (resourceId > 0) {
                Map<String, Object> params = new HashMap<>();
                params.put("flow_id", resourceId);
                FormOpener.showAddNew(this, "iscx_data_flow_trigger", params, "create_trigger");
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先保存流程图。", "DataFlowEditorFormPlugin_9", "isc-iscx-platform-formplugin"));
            }
        }

    }

    /**
     * 显示所有的资源（包括内嵌资源）
     */
    private void showAllResources() {
        // History views without an instance collect ids from the details custom parameter;
        // otherwise ids come from the saved resource, and an unsaved flow opens nothing.
        if (isHistory() && !isInst()) {
            Map<String, Object> details = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("details");
            Set<Long> resourceIds = ResourceUtil.findAllResourcesIds(details);
            FormOpener.showList(this, "iscx_resource", new QFilter("id", "in", resourceIds));
        } else {
            long resourceId = getResourceId();
            if (resourceId > 0) {
                Set<Long> resourceIds = ResourceUtil.findAllResourcesIds(resourceId);
                FormOpener.showList(this, "iscx_resource", new QFilter("id", "in", resourceIds));
            }
        }
    }


    /**
     * 取消资源编辑操作
     * 只读时直接关闭；
     * 否则交由前端比较流程图是否已更改
     */
    private void cancel() {
        // Editable pages ask the front end to compare its diagram; it answers with before_closed,
        // which leads to beforeClosed.
        if (isReadOnly()) getView().close();
        else {
            Map<String, Object> data = new HashMap<>(2);
            data.put("action", "before_closed");
            data.put("before_closed", System.currentTimeMillis());
            CustomControl control = getControl("editor");
            control.setData(data);
        }
    }

    /**
     * 修改资源，使可编辑
     */
    private void modifyDiagram() {
        // Both the view status and the status field switch to EDIT, so viewResource now opens
        // editors, and the front end is told to unlock through changeEdit.
        getView().setStatus(OperationStatus.EDIT);
        getModel().setValue("status", OperationStatus.EDIT.name());
        Map<String, Object> update = new HashMap<>(3);
        update.put("action", "changeEdit");
        update.put("changeEdit", System.currentTimeMillis());
        CustomControl control = getControl("editor");
        control.setData(update);
    }

    /**
     * 显示使用该数据流的触发器列表
     */
    private void showTrigger() {
        // Filters on data_flow_id, the same field getUsedField reports to the base class.
        FormOpener.showList(this, "iscx_data_flow_trigger", new QFilter("data_flow_id", "=", getResourceId()));
    }

    /**
     * 返回是否在触发器中使用
     *
     * @return
     */
    @Override
    protected boolean isUsedInTrigger() {
        return true;
    }

    /**
     * 被触发器使用的字段名称
     *
     * @return
     */
    @Override
    protected String getUsedField() {
        return "data_flow_id";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes keeps the page open; only the "cancel" callback is handled
        // here.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }

        if ("cancel".equals(evt.getCallBackId())) {
            closeView();
        }
    }

    private void closeView() {
        // The cache holds a positive id only when this page created the resource; then {"id": id}
        // is returned before closing.
        long id = D.l(getPageCache().get("df_res_id"));
        if (id > 0) {
            Map<String, Object> data = new HashMap<>();
            data.put("id", id);
            getView().returnDataToParent(data);
        }
        getView().close();
    }

    /**
     * 获取管理的资源类型
     *
     * @return
     */
    @Override
    protected String getResourceType() {
        // The same type string selects the menu catalog types in queryCategories.
        return "DataWeaver.DataFlow";
    }
}
