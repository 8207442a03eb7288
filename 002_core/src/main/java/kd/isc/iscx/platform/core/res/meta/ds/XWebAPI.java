/*
 * Turns a data-flow resource that points at an integration WebAPI into prebuilt field mappings,
 * and applies them when the resource runs. The constructor reads the WebAPI id from "web_api" and
 * the page settings from "webapi_config". It then builds mappings for URL parameters, request
 * headers, the request body and the response. The request body step also reads the WebAPI's own
 * body definition, so fields the WebAPI already fills are skipped. The response is handled one of
 * two ways, chosen by the WebAPI's need_format_result flag: field mappings, or compiled assignment
 * scripts keyed by response entry. XWebAPIApplication, created by build or
 * getDataConsumerApplication, calls the package-level mapping methods and response getters for
 * each record.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.map.FieldMappingApplication;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorXFactory;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Module            :数据流平台 - 数据流WebAPI调用
 * 使用集成管理中的WebAPI作为数据流资源进行调用
 *
 */
public class XWebAPI extends AbstractDataConsumer {
    /**
     * 集成资源数据流-webapi调用
     */
    private long iscbWebApiId;
    /**
     * 调用webapi页面配置
     */
    private Map<String, Object> webapi_config;
    /**
     * Filled only when need_format_result is false, and keyed by the response config's entry
     * names; both maps hold the same compiled Storer, here wrapped in an ExprSetter and in
     * respBodyStorers bare.
     */
    private Map<String,ExprSetter> respBody;
    private Map<String,Storer> respBodyStorers;
    /**
     * In all four lists the build methods set only the assembler and evaluator of each Quad; the
     * converter and aggregation slots are always null.
     */
    private List<Quad<PropertyAssemblerX,EvaluatorX,AbstractValueConverter,Aggregation>> mapping_before_urlParams;
    private List<Quad<PropertyAssemblerX,EvaluatorX,AbstractValueConverter,Aggregation>> mapping_before_reqHeader;
    private List<Quad<PropertyAssemblerX,EvaluatorX,AbstractValueConverter,Aggregation>> mapping_before_reqBody;
    private List<Quad<PropertyAssemblerX,EvaluatorX,AbstractValueConverter,Aggregation>> mapping_before_respBody;
    /**
     * 响应体赋值表达式中"."的访问器
     */
    private static final Identifier ACCESSOR = new TestedBeforeNameAccessor();

    protected XWebAPI(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // details must carry a "web_api" map and a "webapi_config" map; if "web_api" is missing,
        // its get call throws a NullPointerException, and if "webapi_config" is missing, the first
        // build method does.
        Map<String,Object> web_api=(Map<String, Object>) details.get("web_api");
        this.iscbWebApiId=D.l(web_api.get("id"));
        WebApi iscbWebApi = WebApi.get(iscbWebApiId);
        Map<String, Object> config=(Map<String, Object>)details.get("webapi_config");
        this.webapi_config=config;
        // The build calls share the id set above; buildRespBody loads the WebAPI again by
        // iscbWebApiId instead of reusing iscbWebApi, and it also reads getOutput() from the
        // superclass.
        buildUrlParams(config);
        buildReqHeader(config);
        buildReqBody(config,iscbWebApi.getCfg());
        buildRespBody(config);

    }


    @Override
    protected void build(NodeBuilder node, Map<String, Object> details, Connector $tar, boolean batchMode) {
        // Only single-record mode is handled; a batch node fails as soon as it is built.
        if(batchMode){
            throw new UnsupportedOperationException("BATCH NOT SUPPORTED");
        }
        // Each application gets this resource, so it reuses the mappings built once in the
        // constructor.
        node.biz(new XWebAPIApplication(this, $tar,this.webapi_config));
    }
    @Override
    public Object getDataConsumerApplication(Connector $tar) {
        return new XWebAPIApplication(this, $tar,this.webapi_config);
    }
    /**
     * Registered resource type whose parse builds an XWebAPI from stored details, so all mapping
     * building happens at parse time.
     */
    public static final class XWebAPIParser extends ResourceType {

        public XWebAPIParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new XWebAPI(id, number, name, this, details);
        }
    }

    public long getIscbWebApiId(){
        return this.iscbWebApiId;
    }

    private void buildReqBody(Map<String, Object> webapiConfig, DynamicObject obj) {
        //封装webapi可以用到的变量名称
        DynamicObjectCollection webReqBodyEntries = obj.getDynamicObjectCollection("web_req_body");
        // Collects the WebAPI's own body parameters. Each key is built by
        // XWebAPIUtil.getFullKeyStr from the entry's name, its pid and the whole collection, so it
        // can be matched against the config's reqBody keys. Insertion order is kept.
        Map<String,Object> iscbWebApiDefine=new LinkedHashMap(webReqBodyEntries.size());
        for(DynamicObject i:webReqBodyEntries){
            String value = D.s(i.get("req_b_param_value"));
            iscbWebApiDefine.put(XWebAPIUtil.getFullKeyStr(i.getString("req_b_param_name"), webReqBodyEntries, D.l(i.get("pid")), "req_b_param_name"), value);
        }

        Map<String, Object> params =  (Map<String, Object>) webapiConfig.get("reqBody");
        Map<String, Integer> indexMap = new HashMap<String, Integer>(params.size());
        mapping_before_reqBody = new ArrayList<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String tarColumn = D.s(entry.getKey());
            Map<String, String> values = (Map<String, String>) entry.getValue();
            //WebAPI中已定义取值的字段不再做映射
            String value = D.s(iscbWebApiDefine.get(tarColumn));
            // A field that the WebAPI defines with a value is never mapped, even if the page
            // configures a source for it.
            if(value!=null){
                continue;
            }
            String srcColumn = D.s(values.get("tree_body_var"));
            String fixed_value = D.s(values.get("tree_body_fixed_value"));

            // An entry with no target, or with neither a variable nor a fixed value, is skipped
            // without error.
            if (tarColumn == null || (srcColumn== null && fixed_value==null)) {
                continue;
            }
            // indexMap counts earlier entries with the same target, and that count is passed to
            // PropertyAssemblerX. Because the target here is the map key, each target normally
            // appears once.
            int index = D.i(indexMap.get(tarColumn));
            indexMap.put(tarColumn, index + 1);
            PropertyAssemblerX assembler = new PropertyAssemblerX(tarColumn, index);
            //构造字段映射
            EvaluatorX evaluator = EvaluatorXFactory.get(srcColumn, fixed_value, assembler);
            // Only evaluators that run on the source are accepted; any other assignment aborts
            // construction with an IscBizException quoting the fixed value.
            if (evaluator.runOnSource()) {
                mapping_before_reqBody.add(new Quad<>(assembler, evaluator, null, null));
            }else{
                throw new IscBizException(String.format(ResManager.loadKDString("WebAPI调用中,请求体存在非法的赋值:%s","XWebAPI_0","isc-iscx-platform-core",new Object[0]),fixed_value));
            }

        }
    }

    private void buildUrlParams(Map<String, Object> webapiConfig){
        Map<String,Object> params=(Map<String, Object>) webapiConfig.get("urlParams");
        Map<String, Integer> indexMap = new HashMap<String, Integer>(params.size());
        mapping_before_urlParams = new ArrayList<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Map<String, String> values = (Map<String, String>) entry.getValue();
            //属性为是否是URL参数，用于判定是否使用
            boolean paramNeed = D.x(values.get("param_need"));
            if (! paramNeed) {
                continue;
            }
            String tarColumn = D.s(entry.getKey());
            String fixed_value = D.s(values.get("param_fixed_value"));
            String srcColumn = D.s(values.get("param_var"));

            if (tarColumn == null || (srcColumn== null && fixed_value==null)) {
                continue;
            }
            int index = D.i(indexMap.get(tarColumn));
            indexMap.put(tarColumn, index + 1);
            PropertyAssemblerX assembler = new PropertyAssemblerX(tarColumn, index);
            EvaluatorX evaluator = EvaluatorXFactory.get(srcColumn, fixed_value, assembler);
            if (evaluator.runOnSource()) {
                mapping_before_urlParams.add(new Quad<>(assembler, evaluator, null, null));
            }else{
                throw new IscBizException(String.format(ResManager.loadKDString("WebAPI调用中,URL参数存在非法的赋值:%s","XWebAPI_1","isc-iscx-platform-core",new Object[0]),fixed_value));
            }

        }
    }

    private void buildRespBody(Map<String,Object> webapiConfig){
        Map<String,Object> params=(Map<String, Object>) webapiConfig.get("respBody");

        mapping_before_respBody = new ArrayList<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>>(params.size());
        respBody=new HashMap<>(params.size());
        respBodyStorers=new HashMap<>(params.size());
        WebApi iscbWebapi = WebApi.get(iscbWebApiId);
        DynamicObject obj = iscbWebapi.getCfg();
        //开启格式化
        if(D.x(obj.get("need_format_result"))){
            Map<String, Integer> indexMap = new HashMap<String, Integer>(params.size());
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Map<String,String> values=(Map<String, String>) entry.getValue();
                String srcColumn=D.s(entry.getKey());
                // Here the target comes from the entry value, not the key, so two response fields
                // can name the same target. indexMap then numbers them in iteration order: the
                // second gets one more than the first.
                String tarColumn = D.s(values.get("tree_resp_body_var"));
                if (tarColumn == null || srcColumn==null) {
                    continue;
                }
                // Removes every "$out." from the target, so "$out.code" becomes "code" and writes
                // into the output map itself.
                tarColumn=tarColumn.replace("$out.","");
                int index = D.i(indexMap.get(tarColumn));
                indexMap.put(tarColumn, index + 1);
                //这里直接构造字段的映射关系
                PropertyAssemblerX assembler = new PropertyAssemblerX(tarColumn, index);
                //构造字段映射
                EvaluatorX evaluator = EvaluatorXFactory.get(srcColumn, null, assembler);
                // Unlike the request builders, an evaluator that does not run on the source is
                // dropped silently rather than rejected.
                if (evaluator.runOnSource()) {
                    mapping_before_respBody.add(new Quad<>(assembler, evaluator, null, null));
                }
            }

        }else{
            for(Map.Entry<String, Object> entry:params.entrySet()){
                Map<String,String> values=(Map<String, String>) entry.getValue();
                //页面配置的赋值变量
                String var=values.get("tree_resp_body_var");
                // The script sees "$out" as a reference to the output variable, and "." resolves
                // through ACCESSOR. The context is rebuilt for each entry.
                Map<String,Object> ctx=new HashMap<>(2);
                ctx.put("$out", Reference.create(getOutput().getVariableName()));
                ctx.put(".",ACCESSOR);
                if(D.s(var)!=null){
                    // An entry with an empty variable gets no setter, so the getters below return
                    // null for its key.
                    Storer storer=Script.compile(var,ctx).asSetter();
                    respBody.put(entry.getKey(),new ExprSetter(storer));
                    respBodyStorers.put(entry.getKey(),storer);
                }
            }
        }
    }

    private void buildReqHeader(Map<String, Object> webapiConfig) {
        Map<String, Object> params = (Map<String, Object>) webapiConfig.get("reqHeader");
        Map<String, Integer> indexMap = new HashMap<String, Integer>(params.size());
        mapping_before_reqHeader = new ArrayList<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Map<String, String> values = (Map<String, String>) entry.getValue();
            //属性为是否是请求头，用于判定是否使用
            boolean headerNeed = D.x(values.get("header_need"));
            if (!headerNeed) {
                continue;
            }
            String tarColumn = D.s(entry.getKey());
            String fixed_value = D.s(values.get("header_fixed_value"));
            String srcColumn = D.s(values.get("header_var"));

            if (tarColumn == null || (srcColumn == null && fixed_value == null)) {
                continue;
            }
            int index = D.i(indexMap.get(tarColumn));
            indexMap.put(tarColumn, index + 1);
            PropertyAssemblerX assembler = new PropertyAssemblerX(tarColumn, index);
            EvaluatorX evaluator = EvaluatorXFactory.get(srcColumn, fixed_value, assembler);
            if (evaluator.runOnSource()) {
                mapping_before_reqHeader.add(new Quad<>(assembler, evaluator, null, null));
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("WebAPI调用中,请求头存在非法的赋值:%s", "XWebAPI_2", "isc-iscx-platform-core", new Object[0]), fixed_value));
            }
        }
    }

    /**
     * All four mapping methods read from src and write into tar in place, passing an empty second
     * list; the caller supplies fresh maps for the request parts.
     */
    void mappingReqBody(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String,Object> src,Map<String, Object> tar){
        FieldMappingApplication.mapping(mapping_before_reqBody, Collections.emptyList(), $src, $tar, src, tar);
    }

    void mappingRespBody(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String,Object> src,Map<String, Object> tar){
        FieldMappingApplication.mapping(mapping_before_respBody, Collections.emptyList(), $src, $tar, src, tar);
    }

    void mappingUrlParams(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String,Object> src,Map<String, Object> tar){
        FieldMappingApplication.mapping(mapping_before_urlParams, Collections.emptyList(), $src, $tar, src, tar);
    }

    void mappingReqHeader(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String,Object> src,Map<String, Object> tar){
        FieldMappingApplication.mapping(mapping_before_reqHeader, Collections.emptyList(), $src, $tar, src, tar);
    }
    /**
     * Returns null when the key has no compiled setter, which is always the case when
     * need_format_result is on.
     */
    public ExprSetter getRespBodyExprSetter(String key){
        return this.respBody.get(key);
    }

    /**
     * The assignment behind getRespBodyExprSetter, for a call that has no execution to assign into.
     */
    Storer getRespBodyStorer(String key){
        // Returns null in the same cases as getRespBodyExprSetter.
        return this.respBodyStorers.get(key);
    }
}
