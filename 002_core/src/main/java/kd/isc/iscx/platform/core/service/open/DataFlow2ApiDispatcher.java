/*
 * Handles POST calls to the published data flow APIs and starts the data flow whose trigger number
 * equals the called API's number. The request map is treated as a batch only when its sole key is
 * "$batch" holding a list; otherwise the whole map is passed as a single input. On success the
 * instance id is returned under "dataFlowInstId", matching the response parameter set by
 * DataFlow2ApiBuilder. Any exception becomes a failed result instead of propagating to the caller.
 */
package kd.isc.iscx.platform.core.service.open;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;

// "/iscx/data_flow"
@ApiController(value = "iscx", desc = "集成云数据流 OpenAPI2.0")
public class DataFlow2ApiDispatcher {

    // 按 data_flow/${apiNumber} 路由，apiNumber 即启动方案编码
    @ApiPostMapping(value = "/data_flow", desc = "集成云数据流服务")
    public CustomApiResult<Object> route(@ApiParam("入参") Map<String, Object> data) {
        // The API number is taken from the request context, not from the body, so one handler
        // serves every published trigger.
        OpenApiRequest<Object> request = ServiceApiContext.getRequest();
        ServiceApiData serviceApiData = request.getServiceApiData();
        // Catching Exception means callers always get a result object with a status instead of a
        // raw error.
        try {
            long procInstId = startDataFlow(data, serviceApiData);
            return generateSuccessResult(procInstId);
        } catch (Exception e) {
            return generateFailedResult(e);
        }

    }


    private CustomApiResult<Object> generateFailedResult(Exception e) {
        CustomApiResult<Object> customApiResult = new CustomApiResult<>();
        customApiResult.setStatus(false);
        // An IscBizException keeps its own code; every other exception is reported as "500", and
        // the message joins the messages along the cause chain.
        customApiResult.setErrorCode(e instanceof IscBizException ? ((IscBizException) e).getCode() : "500");
        customApiResult.setMessage(StringUtil.getCascadeMessage(e));
        return customApiResult;
    }

    private CustomApiResult<Object> generateSuccessResult(long procInstId) {
        CustomApiResult<Object> customApiResult = new CustomApiResult<>();
        customApiResult.setStatus(true);
        customApiResult.setErrorCode("");
        Map<String, Long> result = new HashMap<>();
        result.put("dataFlowInstId", procInstId);
        customApiResult.setData(result);
        customApiResult.setMessage("");
        return customApiResult;
    }

    private long startDataFlow(Map<String, Object> data, ServiceApiData serviceApiData) {

        String triggerNumber = serviceApiData.getApiNumber();
        long procInstId;
        // {"$batch":[{..},{..}]} goes to startX as a batch, but {"$batch":[..],"x":1} has two keys
        // and goes to start as one map. The list elements are cast without checking that they are
        // maps.
        if (data.size() == 1 && data.get("$batch") instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> batch = (List)data.get("$batch");
            procInstId = new IscDataFlowServiceImpl().startX(triggerNumber, batch);
        } else {
            procInstId = new IscDataFlowServiceImpl().start(triggerNumber, data);
        }
        return procInstId;
    }
}
