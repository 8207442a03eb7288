/*
 * Edits a data-flow resource that calls a Web API defined in integration management. The user
 * picks that API and an input and an output data model, and the form copies the API's URL
 * parameters, request headers, request body tree and response body tree into four entry grids. In
 * each grid, a row is bound either to a fixed value or to a variable chosen from one of the
 * models. Loading rebuilds the grids from the API and restores saved bindings from the
 * "webapi_config" map, while picking a new API rebuilds them with no bindings. Saving writes the
 * grids back into that map, keyed by name or tree path, and first runs validation checks that can
 * cancel the save.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.meta.ds.XWebAPIUtil;

/**
 * Listens for F7 selection on the "web_api" field so the grids can be rebuilt from the newly
 * chosen API definition.
 */
public class WebApiFormPlugin extends AbstractResourceEditorFormPlugin implements AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output");
        addClickListeners("view", "param_var", "header_var",
                "tree_body_var", "tree_resp_body_var");
        // The control may be absent from the form layout, so the listener is only attached when it
        // is found.
        BasedataEdit web_api = this.getView().getControl("web_api");
        if (web_api != null) {
            web_api.addAfterF7SelectListener(this);
        }
    }

    protected String getResourceType() {
        return "DataLoad.WebAPI";
    }

    /**
     * An empty details map leaves the form untouched. Otherwise the "input", "output" and
     * "web_api" entries must each be maps, because their "id" values are read without null checks.
     */
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        if (!details.isEmpty()) {
            IDataModel model = this.getModel();
            Map<String, Object> web_api = (Map<String, Object>) details.get("web_api");
            model.setValue("input", ((Map<String, Object>) details.get("input")).get("id"));
            model.setValue("output", ((Map<String, Object>) details.get("output")).get("id"));
            model.setValue("web_api", web_api.get("id"));
            // The base data value is read back after being set from the saved id. A null result
            // means that id no longer resolves to a Web API record, so the saved number and name
            // are shown instead and the field is enabled so another API can be picked.
            DynamicObject obj = (DynamicObject) this.getModel().getValue("web_api");
            if (obj == null) {
                this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("依赖的集成管理webapi已被删除。id:%1$s,编码：%2$s,名称:%3$s",
                                "WebApiFormPlugin_13", "isc-iscx-platform-formplugin"), web_api.get("id"), web_api.get("number"), web_api.get("name")));
                this.getView().setEnable(Boolean.TRUE, "web_api");
            } else {
                // The record is reloaded by primary key so that its parameter and body entry
                // collections are available to the grid builders below.
                obj = BusinessDataServiceHelper.loadSingle("isc_apic_webapi", new QFilter[]{new QFilter("id", "=", obj.getPkValue())});
                Map<String, Object> webapi_config = (Map<String, Object>) details.get("webapi_config");
                setEditableInputEntry(obj, webapi_config);
                setEditableOutputEntry(obj, webapi_config);
                // The consistency check against the current API definition is skipped when the
                // form is opened with a truthy "readOnly" custom parameter.
                if (!D.x(this.getView().getFormShowParameter().getCustomParam("readOnly"))) {
                    doCheck(obj, webapi_config);
                }
            }
        }
    }

    /**
     * A null config skips the check entirely. A non-null message from XWebAPIUtil.doCheck lists
     * what differs between the saved bindings and the current API definition, and it is shown as
     * expandable error detail.
     */
    private void doCheck(DynamicObject obj, Map<String, Object> webapi_config) {
        if (webapi_config != null) {
            String msg = XWebAPIUtil.doCheck(obj, webapi_config);
            if (D.s(msg) != null) {
                FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString("集成管理中的WebAPI修改了字段,请重新配置数据流WebAPI调用并保存。可展开详情查看具体内容。", "WebApiFormPlugin_4", "isc-iscx-platform-formplugin"), msg);
            }
        }
    }

    /**
     * Builds a map holding "input", "output", "web_api" and "webapi_config". The config holds the
     * "urlParams", "reqHeader", "reqBody" and "respBody" maps that bindResourceDetails and the
     * set* methods read back.
     */
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = this.getModel();
        Map<String, Object> details = this.collectBasic(model);
        Map<String, Object> webapi_config = new HashMap();
        this.collectInputParamsReturnData(webapi_config);
        this.collectOutputParamsReturnData(webapi_config);
        details.put("webapi_config", webapi_config);
        return details;
    }

    /**
     * Requires web_api to be selected and to have a group, since both are dereferenced without
     * null checks. Input and output may be null and are passed as they are to
     * ResourceEditorUtil.toMap.
     */
    private Map<String, Object> collectBasic(IDataModel model) {
        Map<String, Object> details = new HashMap();
        DynamicObject input = (DynamicObject) model.getValue("input");
        details.put("input", ResourceEditorUtil.toMap(input));
        DynamicObject output = (DynamicObject) model.getValue("output");
        details.put("output", ResourceEditorUtil.toMap(output));
        DynamicObject web_api = (DynamicObject) model.getValue("web_api");
        Map<String, Object> ref = new HashMap(5);
        ref.put("id", web_api.getPkValue());
        ref.put("number", web_api.getString("number"));
        ref.put("name", web_api.getString("name"));
        ref.put("type", "isc_apic_webapi");
        DynamicObject group = (DynamicObject) web_api.get("group");
        ref.put("tar_system_name", group.getString("name"));
        details.put("web_api", ref);
        return details;
    }

    /**
     * Rebuilds both sides with a null config, so any bindings entered for a previously selected
     * API are discarded rather than carried over.
     */
    public void afterF7Select(AfterF7SelectEvent event) {
        if (event.getSource() instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) event.getSource();
            if ("web_api".equals(edit.getKey())) {
                DynamicObject obj = (DynamicObject) this.getModel().getValue("web_api");
                if (obj != null) {
                    obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_apic_webapi");
                    this.setEditableInputEntry(obj, null);
                    this.setEditableOutputEntry(obj, null);
                }
            }
        }
    }

    /**
     * All three grids are cleared before they are refilled. That is why each builder can use its
     * loop counter as the row index for disabling rows. updateView pushes the rebuilt grids to the
     * client.
     */
    private void setEditableInputEntry(DynamicObject obj, Map<String, Object> webapiConfig) {
        DynamicObjectCollection urlParams = this.getModel().getDataEntity(true).getDynamicObjectCollection("url_params");
        DynamicObjectCollection reqHeader = this.getModel().getDataEntity(true).getDynamicObjectCollection("req_header");
        DynamicObjectCollection reqBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        urlParams.clear();
        reqHeader.clear();
        reqBody.clear();
        DynamicObjectCollection webUrlParams = obj.getDynamicObjectCollection("web_url_params");
        DynamicObjectCollection webReqHeader = obj.getDynamicObjectCollection("web_req_header");
        DynamicObjectCollection webReqBody = obj.getDynamicObjectCollection("web_req_body");

        this.setUrlParams(urlParams, webUrlParams, webapiConfig);

        this.setReqHeader(reqHeader, webReqHeader, webapiConfig);

        this.setReqBody(reqBody, webReqBody, webapiConfig);

        this.getView().updateView("url_params");
        this.getView().updateView("req_header");
        this.getView().updateView("treeentryentity");
    }

    /**
     * Mirrors each URL parameter of the API as one row. When the API already supplies a value, the
     * row is prefilled and locked: a value starting with "$", such as "$in.code", goes to
     * param_var, and any other value, such as "abc", goes to param_fixed_value. param_need is true
     * only when the API gives no value. For those rows, the saved binding is looked up by
     * parameter name.
     */
    private void setUrlParams(DynamicObjectCollection urlParams, DynamicObjectCollection webUrlParams, Map<String, Object> webapiConfig) {
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null) {
            editedData = (Map<String, Map<String, Object>>) webapiConfig.get("urlParams");
        }
        int i = 0;
        for (DynamicObject src : webUrlParams) {
            DynamicObject tar = urlParams.addNew();
            String name = D.s(src.get("url_param_name"));
            tar.set("param_name", name);
            tar.set("param_desc", src.get("url_param_desc"));
            String srcUrlParamValue = D.s(src.get("url_param_value"));
            tar.set("param_need", srcUrlParamValue == null);
            if (srcUrlParamValue != null) {
                if (srcUrlParamValue.startsWith("$")) {
                    tar.set("param_var", srcUrlParamValue);
                } else {
                    tar.set("param_fixed_value", srcUrlParamValue);
                }
                // i counts rows added so far, which matches the new row's index because the grid
                // was cleared.
                this.setEntryRowDisabled("url_params", i, new String[]{"param_var", "param_fixed_value"});
            } else if (editedData != null) {
                Map<String, Object> paramMap = editedData.get(name);
                if (paramMap != null) {
                    tar.set("param_var", paramMap.get("param_var"));
                    tar.set("param_fixed_value", paramMap.get("param_fixed_value"));
                }
            }
            i++;
        }
    }

    /**
     * Same rule as setUrlParams applied to request headers. A value from the API locks the row
     * into header_var or header_fixed_value depending on a leading "$". Otherwise the saved
     * binding is restored by header name.
     */
    private void setReqHeader(DynamicObjectCollection reqHeader, DynamicObjectCollection webReqHeader, Map<String, Object> webapiConfig) {
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null) {
            editedData = (Map<String, Map<String, Object>>) webapiConfig.get("reqHeader");
        }
        int i = 0;
        for (DynamicObject src : webReqHeader) {
            DynamicObject tar = reqHeader.addNew();
            String name = D.s(src.get("req_h_param_name"));
            tar.set("header_name", name);
            tar.set("header_desc", src.get("req_h_param_desc"));
            String srcHeadParamValue = D.s(src.get("req_h_param_value"));
            tar.set("header_need", srcHeadParamValue == null);
            if (srcHeadParamValue != null) {
                if (srcHeadParamValue.startsWith("$")) {
                    tar.set("header_var", srcHeadParamValue);
                } else {
                    tar.set("header_fixed_value", srcHeadParamValue);
                }
                this.setEntryRowDisabled("req_header", i, new String[]{"header_var", "header_fixed_value"});
            } else if (editedData != null) {
                Map<String, Object> paramMap = editedData.get(name);
                if (paramMap != null) {
                    tar.set("header_var", paramMap.get("header_var"));
                    tar.set("header_fixed_value", paramMap.get("header_fixed_value"));
                }
            }
            i++;
        }
    }

    /**
     * Copies the request body tree row by row and keeps each source id as the row id, so parent
     * links stay valid. A source value locks the row as in the flat grids. For free rows, the
     * saved binding is found by full path rather than by plain name, so that equal names under
     * different parents do not collide.
     */
    private void setReqBody(DynamicObjectCollection reqBody, DynamicObjectCollection webReqBody, Map<String, Object> webapiConfig) {
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null) {
            editedData = (Map<String, Map<String, Object>>) webapiConfig.get("reqBody");
        }
        Map<String, Object> map = new HashMap();
        int i = 0;
        Map<String, Object> varMap = new HashMap(reqBody.size());
        for (DynamicObject src : webReqBody) {
            String srcValue = D.s(src.get("req_b_param_value"));
            if (srcValue != null) {
                varMap.put(src.getString("id"), srcValue);
            }
            long pid = D.l(src.get("pid"));
            long id = D.l(src.getString("id"));

            // Records the source id string against its numeric id so that later child rows can
            // resolve their parent. A parent must therefore come before its children in the source
            // order, or the child's pid lookup yields null.
            map.put(src.getString("id"), id);
            DynamicObject tar = reqBody.addNew();
            tar.set("id", id);
            String name = D.s(src.get("req_b_param_name"));
            tar.set("tree_body_name", name);
            tar.set("tree_body_desc", src.get("req_b_param_desc"));
            tar.set("tree_body_data_type", src.get("req_b_param_type"));
            tar.set("tree_body_is_array", src.get("req_b_param_is_array"));
            tar.set("tree_body_required", src.get("req_b_param_required"));
            // A pid of 0 marks a root row, and such rows get no parent link.
            if (pid != 0) {
                tar.set("pid", map.get(D.s(pid)));
            }
            if (srcValue != null) {
                if (srcValue.startsWith("$")) {

                    tar.set("tree_body_var", srcValue);
                } else {
                    tar.set("tree_body_fixed_value", srcValue);
                }
                this.setEntryRowDisabled("treeentryentity", i, new String[]{"tree_body_var", "tree_body_fixed_value"});

            } else if (editedData != null) {
                // The key is built from the name and the parent chain already present in reqBody.
                // It must match the key format written by collectInputParamsReturnData, or saved
                // bindings will not be found. name is reassigned only after tree_body_name has
                // been set.
                name = XWebAPIUtil.getFullKeyStr(name, reqBody, D.l(map.get(D.s(pid))), "tree_body_name");
                Map<String, Object> paramMap = editedData.get(name);
                if (paramMap != null) {
                    tar.set("tree_body_var", paramMap.get("tree_body_var"));
                    tar.set("tree_body_fixed_value", paramMap.get("tree_body_fixed_value"));
                }
            }
            i++;
        }
    }

    /**
     * Disables each listed field at the given row, then asks the client to paint that row of the
     * named entry grey, so that locked rows stand out.
     */
    private void setEntryRowDisabled(String entryName, int rowIndex, String[] fields) {
        for (String f : fields) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{f});
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        ClientActions.createRowStyleBuilder()
                .setRows(new int[]{rowIndex})
                .setBackColor("#F5F5F5")
                .buildStyle()
                .build().invokeControlMethod(proxy, entryName);

    }

    /**
     * When the API's need_format_result flag is truthy, the response body tree is mirrored with
     * the same id and parent mapping as the request body, and each row's output variable is
     * restored by full path. Otherwise the grid gets exactly one synthetic string row named
     * "$result" with a freshly generated id, and its saved binding is looked up under "$result".
     */
    private void setEditableOutputEntry(DynamicObject obj, Map<String, Object> webapiConfig) {
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null) {
            editedData = (Map<String, Map<String, Object>>) webapiConfig.get("respBody");
        }
        DynamicObjectCollection respBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("tree_resp_body");
        respBody.clear();
        Map<String, Object> map = new HashMap();
        if (D.x(obj.get("need_format_result"))) {
            DynamicObjectCollection webRespBody = obj.getDynamicObjectCollection("web_resp_body");
            for (DynamicObject src : webRespBody) {
                DynamicObject tar = respBody.addNew();
                String name = D.s(src.get("resp_b_param_name"));

                long id = D.l(src.getString("id"));
                map.put(src.getString("id"), id);
                tar.set("id", id);

                long pid = D.l(src.get("pid"));
                // As in setReqBody, the parent's numeric id is found through ids recorded from
                // earlier rows.
                if (pid != 0L) {
                    tar.set("pid", map.get(D.s(pid)));
                }
                tar.set("tree_resp_body_name", name);
                tar.set("tree_resp_body_data_type", src.get("resp_b_param_type"));
                tar.set("tree_resp_body_is_array", src.get("resp_b_param_is_array"));
                tar.set("tree_resp_body_desc", src.get("resp_b_param_desc"));
                if (editedData != null) {
                    // The key must match the one built in collectOutputParamsReturnData.
                    name = XWebAPIUtil.getFullKeyStr(name, respBody, D.l(map.get(D.s(pid))), "tree_resp_body_name");
                    Map<String, Object> paramMap = editedData.get(name);
                    if (paramMap != null) {
                        tar.set("tree_resp_body_var", paramMap.get("tree_resp_body_var"));
                    }
                }
            }
        } else {
            DynamicObject tar = respBody.addNew();
            tar.set("tree_resp_body_name", "$result");
            tar.set("id", IDService.get().genLongId());
            tar.set("tree_resp_body_data_type", "string");
            tar.set("tree_resp_body_desc", ResManager.loadKDString("api接口返回的原始结果", "WebApiFormPlugin_0", "isc-iscx-platform-formplugin"));
            if (editedData != null) {
                Map<String, Object> paramMap = editedData.get("$result");
                if (paramMap != null) {
                    tar.set("tree_resp_body_var", paramMap.get("tree_resp_body_var"));
                }
            }
        }
        this.getView().updateView("tree_resp_body");
    }

    /**
     * Opens the single-select field picker for a variable column. Request-side columns pick from
     * the input model with the prefix "$in.", and the response column picks from the output model
     * with the prefix "$out.". fieldKey and preStr travel in customData so that closedCallBack
     * knows which field to fill and how. Exceptions are shown as a tip instead of propagating.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        String key = ((Control) src).getKey();
        try {
            Map<String, Object> param = new HashMap(5);
            Map<String, Object> customData = new HashMap(2);
            if (Arrays.asList(new String[]{"param_var", "header_var", "tree_body_var"}).contains(key)) {
                DynamicObject input = (DynamicObject) this.getModel().getValue("input");
                // Picking a variable needs a model to list fields from, so the picker is not
                // opened until one is chosen.
                if (input == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择输入参数模型", "WebApiFormPlugin_1", "isc-iscx-platform-formplugin"));
                    return;
                }

                param.put("resourceId", input.getPkValue());
                customData.put("preStr", "$in.");
            } else if ("tree_resp_body_var".equals(key)) {

                DynamicObject output = (DynamicObject) this.getModel().getValue("output");
                if (output == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择输出结果模型", "WebApiFormPlugin_2", "isc-iscx-platform-formplugin"));
                    return;
                }

                param.put("resourceId", output.getPkValue());
                customData.put("preStr", "$out.");

            }
            customData.put("fieldKey", key);
            param.put("customData", customData);
            param.put("single", Boolean.TRUE);
            FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "WebApiFormPlugin_3", "isc-iscx-platform-formplugin"), param, "get_fields");
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * Handles the picker's return by taking the first selected record and writing preStr plus its
     * fullnumber into the field named by fieldKey. For example, "$in." with "order.code" gives
     * "$in.order.code". An empty list makes get(0) throw, and that is caught and shown as a tip.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        try {
            if (action.equals("get_fields")) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof List) {
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
                    Map<String, Object> firstRecord = dataList.get(0);
                    Object customData = firstRecord.get("customData");
                    if (customData instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) customData;
                        String key = D.s(map.get("fieldKey"));
                        this.getModel().setValue(key, D.s(map.get("preStr")) + firstRecord.get("fullnumber"));
                    }
                }
            }
        } catch (Throwable e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Serializes the three request grids. URL parameter and header rows are keyed by name, so a
     * later row with a duplicate name overwrites an earlier one. Body rows are keyed by full tree
     * path and also carry id and pid. LinkedHashMap keeps grid order.
     */
    private void collectInputParamsReturnData(Map<String, Object> params) {
        DynamicObjectCollection urlParams = this.getModel().getDataEntity(true).getDynamicObjectCollection("url_params");
        DynamicObjectCollection reqHeader = this.getModel().getDataEntity(true).getDynamicObjectCollection("req_header");
        DynamicObjectCollection reqBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        Map<String, Object> urlParamsMap = new LinkedHashMap(urlParams.size());
        for (DynamicObject i : urlParams) {
            Map<String, Object> line = new HashMap(4);
            line.put("param_desc", i.get("param_desc"));
            line.put("param_fixed_value", i.get("param_fixed_value"));
            line.put("param_var", i.get("param_var"));
            line.put("param_need", i.get("param_need"));
            urlParamsMap.put(i.getString("param_name"), line);
        }

        Map<String, Object> reqHeaderMap = new LinkedHashMap(reqHeader.size());
        for (DynamicObject i : reqHeader) {
            Map<String, Object> line = new HashMap(4);
            line.put("header_desc", i.get("header_desc"));
            line.put("header_fixed_value", i.get("header_fixed_value"));
            line.put("header_var", i.get("header_var"));
            line.put("header_need", i.get("header_need"));
            reqHeaderMap.put(i.getString("header_name"), line);
        }

        Map<String, Object> reqBodyMap = new LinkedHashMap(reqBody.size());
        for (DynamicObject i : reqBody) {
            Map<String, Object> line = new HashMap(8);
            line.put("id", i.get("id"));
            line.put("pid", i.get("pid"));
            line.put("tree_body_desc", i.get("tree_body_desc"));
            line.put("tree_body_fixed_value", i.get("tree_body_fixed_value"));
            line.put("tree_body_var", i.get("tree_body_var"));
            line.put("tree_body_name", i.get("tree_body_name"));
            reqBodyMap.put(XWebAPIUtil.getFullKeyStr(i.getString("tree_body_name"), reqBody, D.l(i.get("pid")), "tree_body_name"), line);
        }

        params.put("urlParams", urlParamsMap);
        params.put("reqHeader", reqHeaderMap);
        params.put("reqBody", reqBodyMap);
    }

    /**
     * Serializes the response grid keyed by full tree path, in the same shape
     * setEditableOutputEntry reads back through "respBody".
     */
    private void collectOutputParamsReturnData(Map<String, Object> params) {
        DynamicObjectCollection respBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("tree_resp_body");
        Map<String, Object> respBodyMap = new LinkedHashMap(respBody.size());
        for (DynamicObject i : respBody) {
            Map<String, Object> line = new HashMap(3);
            line.put("id", i.get("id"));
            line.put("pid", i.get("pid"));
            line.put("tree_resp_body_data_type", i.get("tree_resp_body_data_type"));
            line.put("tree_resp_body_is_array", i.get("tree_resp_body_is_array"));
            line.put("tree_resp_body_desc", i.get("tree_resp_body_desc"));
            line.put("tree_resp_body_var", i.get("tree_resp_body_var"));
            line.put("tree_resp_body_name", i.get("tree_resp_body_name"));
            String key = XWebAPIUtil.getFullKeyStr(i.getString("tree_resp_body_name"), respBody, D.l(i.get("pid")), "tree_resp_body_name");
            respBodyMap.put(key, line);
        }
        params.put("respBody", respBodyMap);
    }

    /**
     * Only the "save" operation is checked. The checks run in this order: a row holding both a
     * fixed value and a variable, a duplicate output variable, request body parent and child both
     * bound, and response body parent and child both bound. The first failure shows a message and
     * cancels the save, so later checks are not reached.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            if ("save".equals(operateKey)) {
                if (this.checkFixValueAndVar()) {
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                String key = this.getRepeatRespBodyVar();
                if (key != null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("输出绑定单据体中,输出变量不允许重复,存在重复值:%s", "WebApiFormPlugin_20", "isc-iscx-platform-formplugin"), key));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                List<String> seqList = this.checkReqParentVar();
                if (!seqList.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请求体单据体不允许父级和子级同时设置参数，子级行号:%s", "WebApiFormPlugin_21", "isc-iscx-platform-formplugin"), seqList), 10000);
                    args.setCancel(Boolean.TRUE);
                } else {
                    List<String> seqList2 = this.checkRespParentVar();
                    if (!seqList2.isEmpty()) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("输出绑定单据体不允许父级和子级同时设置参数，子级行号: %s", "WebApiFormPlugin_22", "isc-iscx-platform-formplugin"), seqList2), 10000);
                        args.setCancel(Boolean.TRUE);
                    }
                }
            }
        }
    }

    /**
     * Returns true on the first row, in the request body, then URL parameter, then header grids,
     * that holds both a non-empty fixed value and a non-empty variable. A tip with that row's seq
     * is shown before returning.
     */
    private boolean checkFixValueAndVar() {
        DynamicObjectCollection reqBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        for (DynamicObject i : reqBody) {
            if (D.s(i.getString("tree_body_fixed_value")) != null && D.s(i.getString("tree_body_var")) != null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请求体单据体中直接赋值和输入参数赋值不允许同时存在，行号:%s", "WebApiFormPlugin_23", "isc-iscx-platform-formplugin"), i.get("seq")));
                return true;
            }
        }
        DynamicObjectCollection url_params = this.getModel().getDataEntity(true).getDynamicObjectCollection("url_params");
        for (DynamicObject i : url_params) {
            if (D.s(i.getString("param_fixed_value")) != null && D.s(i.getString("param_var")) != null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("URL参数单据体中直接赋值和输入参数赋值不允许同时存在，行号:%s", "WebApiFormPlugin_24", "isc-iscx-platform-formplugin"), i.get("seq")));
                return true;
            }
        }
        DynamicObjectCollection req_header = this.getModel().getDataEntity(true).getDynamicObjectCollection("req_header");
        for (DynamicObject i : req_header) {
            if (D.s(i.getString("header_fixed_value")) != null && D.s(i.getString("header_var")) != null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请求头单据体中直接赋值和输入参数赋值不允许同时存在，行号:%s", "WebApiFormPlugin_25", "isc-iscx-platform-formplugin"), i.get("seq")));
                return true;
            }
        }
        return false;
    }

    /**
     * For each child row with an output variable, reports its seq when any ancestor also has one.
     * varMap is filled in iteration order, so only ancestors that appear earlier in the grid are
     * seen as bound.
     */
    private List<String> checkRespParentVar() {
        DynamicObjectCollection reqBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("tree_resp_body");
        List<String> seqList = new ArrayList();
        Map<String, Object> varMap = new HashMap(reqBody.size());
        for (DynamicObject i : reqBody) {
            String value = D.s(i.get("tree_resp_body_var"));
            String id = i.getString("id");
            varMap.put(id, value);
            if (i.getLong("pid") != 0L) {
                if (value != null && this.hasParentVar(varMap, i, reqBody)) {
                    seqList.add(i.getString("seq"));
                }
            }
        }
        return seqList;
    }

    private List<String> checkReqParentVar() {
        DynamicObjectCollection reqBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        List<String> seqList = new ArrayList();
        Map<String, Object> varMap = new HashMap(reqBody.size());
        for (DynamicObject i : reqBody) {
            // For the request body, a row counts as bound when it has either a fixed value or a
            // variable, with the fixed value taking precedence.
            String value = D.s(i.get("tree_body_fixed_value")) == null ? D.s(i.get("tree_body_var")) : D.s(i.get("tree_body_fixed_value"));
            String id = i.getString("id");
            varMap.put(id, value);
            if (i.getLong("pid") != 0L) {
                if (value != null && this.hasParentVar(varMap, i, reqBody)) {
                    seqList.add(i.getString("seq"));
                }
            }
        }
        return seqList;
    }

    /**
     * Returns the first output variable seen a second time, or null when all are distinct. For
     * example, rows "$out.a", "$out.b" and "$out.a" return "$out.a". Empty values are ignored.
     */
    private String getRepeatRespBodyVar() {
        DynamicObjectCollection reqBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("tree_resp_body");
        List<String> list = new ArrayList();
        for (DynamicObject object : reqBody) {
            String key = D.s(object.getString("tree_resp_body_var"));
            if (key != null) {
                if (list.contains(key)) {
                    return key;
                }
                list.add(key);
            }
        }
        return null;
    }

    /**
     * Checks the row's direct parent in varMap, and when the parent is unbound, finds the parent
     * row and recurses up until a root (pid 0) is reached. For example, with C under B under A and
     * only A bound, C is reported. A parent id not found in the collection ends the walk with
     * false.
     */
    private boolean hasParentVar(Map<String, Object> varMap, DynamicObject i, DynamicObjectCollection collection) {
        String pid = i.getString("pid");
        if (varMap.get(pid) != null) {
            return true;
        } else {
            for (DynamicObject object : collection) {
                if (object.getString("id").equals(pid)) {
                    if (object.getLong("pid") != 0L) {
                        return this.hasParentVar(varMap, object, collection);
                    }
                    break;
                }
            }
            return false;
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String s = D.s(e.getProperty().getName());
        // Fixed value and variable exclude each other on a row: editing one clears the other on
        // the same row, and the grid is refreshed only when something was cleared.
        if (this.setFieldValue(s, e, "param_fixed_value", "param_var") || this.setFieldValue(s, e, "param_var", "param_fixed_value")) {
            this.getView().updateView("url_params");
        }
        if (this.setFieldValue(s, e, "header_fixed_value", "header_var") || this.setFieldValue(s, e, "header_var", "header_fixed_value")) {
            this.getView().updateView("req_header");
        }
        if (this.setFieldValue(s, e, "tree_body_fixed_value", "tree_body_var") || this.setFieldValue(s, e, "tree_body_var", "tree_body_fixed_value")) {
            this.getView().updateView("treeentryentity");
        }

        // Changing either model re-reads both ids. When they are equal and non-zero, the field
        // just changed is reset to null, so the other model keeps its value.
        if ("input".equals(s) || "output".equals(s)) {
            long input = D.l(this.getModel().getValue("input_id"));
            long output = D.l(this.getModel().getValue("output_id"));
            if (input != 0L && input == output) {
                this.getModel().setValue(s, null);
                this.getView().showErrorNotification(ResManager.loadKDString("输入/输出不允许是同一个数据模型", "WebApiFormPlugin_26", "isc-iscx-platform-formplugin"));
            }
        }
    }

    /**
     * When propertyName equals value1, clears value2 on the changed row of the first change and
     * returns true. The exception is a change whose old value is null or equal to the new one
     * while the new value is empty, which clears nothing. For example, old null and new "" returns
     * false; old "x" and new "" clears value2.
     */
    private boolean setFieldValue(String propertyName, PropertyChangedArgs e, String value1, String value2) {
        if (value1.equals(propertyName)) {
            ChangeData[] changeSet = e.getChangeSet();
            String newValue = (String) changeSet[0].getNewValue();
            String oldValue = (String) changeSet[0].getOldValue();
            if (oldValue == null || oldValue.equals(newValue)) {
                if (!StringUtils.isNotEmpty(newValue)) {
                    return false;
                }
            }
            changeSet[0].getDataEntity().set(value2, null);
            return true;
        }
        return false;
    }


}
