/*
 * Carries out one data-flow call to an integration WebAPI. invoke reloads the WebAPI and refuses
 * to run if XWebAPIUtil.doCheck reports that its configuration no longer matches the saved
 * resource settings. It then maps the source record into body, header and query maps through
 * XWebAPI's prebuilt mappings and sends them with WebApiDispatcher. parseResult writes the
 * response into the output variable, by field mapping or through the compiled "$result" setter.
 * Failures in dispatch and in assignment are wrapped in IscBizException with context.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Module            : 数据流平台 - 集成资源调用WebAPI
 * 集成资源调用WebAPI
 *
 */
public class XWebAPIApplication extends AbstractDataConsumerApplication {

    private XWebAPI webAPI;

    private Map<String, Object> webapi_config;
    /**
     * webapi_config is the saved page setting that doCheck compares with the live WebAPI on every
     * call.
     */
    public XWebAPIApplication(XWebAPI webAPI, Connector $tar,Map<String,Object> webapi_config) {
        super($tar, webAPI);
        this.webAPI=webAPI;
        this.webapi_config=webapi_config;
    }

    @Override
    public Map<String, Object> invoke(Execution e, ConnectionWrapper $tar, Map<String, Object> src) {
        WebApi iscbWebapi= WebApi.get(webAPI.getIscbWebApiId());
        DynamicObject obj= iscbWebapi.getCfg();
        //校验配置是否已修改
        String msg= XWebAPIUtil.doCheck(obj,webapi_config);
        if(D.s(msg)!=null){
            throw new IscBizException(String.format(ResManager.loadKDString("集成管理中的WebAPI存在字段修改,请重新配置和保存数据流资源中编码为%1$s、名称为%2$s的WebAPI调用。","XWebAPIApplication_0","isc-iscx-platform-core",new Object[0]),webAPI.getNumber(),webAPI.getName()));
        }
        Map<String,Object> ctx = new HashMap<String, Object>(1);
        // The source record is exposed only under "$in", which is the name the request mappings
        // evaluate against.
        ctx.put("$in", src);

        Map<String, Object> body = new LinkedHashMap<>();
        // No source connection is passed to the request mappings; only the target connection is.
        webAPI.mappingReqBody(null, $tar, ctx, body);
        Map<String, Object> head = new LinkedHashMap<>();
        webAPI.mappingReqHeader(null, $tar, ctx, head);
        Map<String, Object> queryParam = new LinkedHashMap<>();
        webAPI.mappingUrlParams(null, $tar, ctx, queryParam);
        Object result;
        try{
            // Any Throwable from the dispatch, errors included, is rethrown as IscBizException
            // naming the resource number.
            result=WebApiDispatcher.executeWithConnection(iscbWebapi,body,head,queryParam,$tar);
        }catch (Throwable throwable){
            String err = String.format(ResManager.loadKDString("调用数据流WebAPI时发生异常，请检查编码为：[%s]的数据流WebAPI数据", "XWebAPIApplication_1", "isc-iscx-platform-core", new Object[0]),webAPI.getNumber());
            throw new IscBizException(err, throwable);
        }
        try {
            return this.parseResult(e,result,D.x(obj.get("need_format_result")));
        } catch (Throwable t){
            // The message quotes the raw result, cut to 300 characters by StringUtil.trim.
            String err = String.format(ResManager.loadKDString("WebAPI调用节点给响应结果赋值时发生异常，原始结果是：%s", "XWebAPIApplication_2", "isc-iscx-platform-core", new Object[0]), StringUtil.trim(D.s(result), 300));
            throw new IscBizException(err, t);
        }
    }

    private Map<String,Object> parseResult(Execution e,Object result,boolean formatResult){
        if(formatResult){
            // Formatted mode needs a Map response; a list or a scalar is rejected with its value
            // in the message.
            if(result instanceof Map){
                String varName = webAPI.getOutput().getVariableName();
                Map<String,Object> apiResult=(Map<String, Object>) result;
                // Formatted results merge into any existing output variable value, and a new map
                // is made only when none exists yet (or there is no execution, as in the load
                // service).
                Map<String,Object> out=e==null?null:(Map<String, Object>) e.get(varName);
                // e is null when the application runs with no execution, as in the load service.
                if(out==null){
                    out=new LinkedHashMap<>();
                }
                webAPI.mappingRespBody(null,null,apiResult, out);
                return out;
            }else{
                throw new IscBizException(String.format(ResManager.loadKDString("WebAPI设置了格式化响应结果，但是返回的值不是Map结构，暂不支持赋值。返回值是：%s","XWebAPIApplication_3","isc-iscx-platform-core",new Object[0]),result));
            }
        }else{
            String varName = webAPI.getOutput().getVariableName();
            if(e==null){
                // With no execution (as in the load service) the assignment goes into a scope of
                // its own, from which the output variable is returned.
                return (Map<String, Object>) assignWithoutExecution(result).get(varName);
            }
            // Only the "$result" entry of the response config is used. If it has no setter, the
            // output variable is returned unchanged.
            ExprSetter s=webAPI.getRespBodyExprSetter("$result");
            if(s!=null){
                s.set(e,result);
            }
            return (Map<String, Object>) e.get(varName);
        }
    }

    /**
     * Runs the "$result" setter against a Context backed by a local map, so "$out" assignments
     * land there. With no setter, the map stays empty and the caller gets null for the output
     * variable.
     */
    private Map<String, Object> assignWithoutExecution(Object result) {
        final Map<String, Object> vars = new HashMap<>(2);
        Storer storer = webAPI.getRespBodyStorer("$result");
        if (storer != null) {
            storer.set(new Context() {
                @Override
                public Object get(String name) {
                    return vars.get(name);
                }

                @Override
                public boolean set(String name, Object value) {
                    vars.put(name, value);
                    return true;
                }

                @Override
                public boolean contains(String name) {
                    return vars.containsKey(name);
                }
            }, result);
        }
        return vars;
    }

    /**
     * Nothing to compile here: the mappings and setters are already built when the XWebAPI is
     * constructed.
     */
    @Override
    public void compile(VariableScope scope) {

    }
}
