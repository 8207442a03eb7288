/*
 * Sends batches of records to a target entity in one business action per batch. For each batch
 * from the batch consumer base it filters every input record to the configured fields. It
 * evaluates the proxy user and operation options once against an empty map, then calls the
 * connection factory's batch business action. Responses are written back into each batch item's
 * output map by position, so the batch list and the response list must share their order.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

class EntityBatchLoadApplication extends AbstractDataBatchConsumerApplication {

    /**
     * Kept as a typed field so the entity getters are reachable; the same object is also passed to
     * the superclass as the consumer.
     */
    private EntityLoad entityLoad;

    EntityBatchLoadApplication(Connector connector, EntityLoad entityLoad, int batchSize) {
        super(connector, entityLoad, batchSize);
        this.entityLoad = entityLoad;
    }

    @Override
    public void doBatch(DataStream stream, ConnectionWrapper cn, List<AbstractBatchApplication.Data> batch) {
        Map<String, Object> fieldMap = entityLoad.getFieldMap();
        List<Map<String, Object>> filterDataList = filterData(batch, fieldMap);
        // Proxy user and options are evaluated against an empty map because one value must serve
        // the whole batch; in batch mode EntityLoad.build rejects dynamic getters before it
        // creates this application.
        Map<String, Object> emptyMap = new HashMap<>(0);
        String proxyUser = entityLoad.evalProxyUser(emptyMap);
        Map<String, Object> evalOperationOptions = entityLoad.evalOperationOptions(emptyMap);// 参数中的信息如果需要从数据中取，是否需要将数据也传入
        String operation = entityLoad.getOperation();
        Map<String, Object> paramMap = makeParamMap(evalOperationOptions, operation);
        ConnectionFactory factory = cn.getFactory();
        List<Response> responses = factory.doBatchBizAction(cn, entityLoad.getEntityNumber(), filterDataList, pk.getName(), entityLoad.getJudgeFields(), operation, paramMap, proxyUser);
        outputResult(batch, responses);

    }



    /**
     * Nests the evaluated options under the operation name, e.g. operation "audit" with options
     * {a=1} gives {audit={a=1}}.
     */
    private Map<String, Object> makeParamMap(Map<String, Object> evalOperationOptions, String operation) {
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put(operation, evalOperationOptions);
        return paramMap;
    }


    private void outputResult(List<AbstractBatchApplication.Data> batch, List<Response> responses) {
        // 按顺序outputResult操作结果
        for (int i = 0; i < responses.size(); i++) {
            AbstractBatchApplication.Data data = batch.get(i);
            Response res = responses.get(i);
            Map<String, Object> output = data.getOutput();
            output.put("id", res.getId());
            output.put("type", D.s(res.getType()));
            output.put("message", res.getErrorMessage());
        }
    }

    private List<Map<String, Object>> filterData(List<AbstractBatchApplication.Data> batch, Map<String, Object> fieldMap) {
        List<Map<String, Object>> result = new ArrayList<>(batch.size());
        for (AbstractBatchApplication.Data data : batch) {
            result.add(Util.filter(data.getInput(), fieldMap));
        }
        return result;
    }
}
