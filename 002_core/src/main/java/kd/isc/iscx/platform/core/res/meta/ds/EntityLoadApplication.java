/*
 * Writes a single record to the target entity. Each call filters the input to the configured
 * fields and evaluates the proxy user and operation options against that same input, so they can
 * differ per record. It then performs one business action through the connection's factory. The
 * response's id, type and error message are returned in a new map under the keys id, type and
 * message, the same shape the batch variant writes into each item.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * 实体更新
 */
class EntityLoadApplication extends AbstractDataConsumerApplication {

    private EntityLoad entityLoad;

    EntityLoadApplication(Connector connector, EntityLoad entityLoad) {
        super(connector, entityLoad);
        this.entityLoad = entityLoad;
    }

    @Override
    public Map<String, Object> invoke(Execution e, ConnectionWrapper cn, Map<String, Object> input) {
        Map<String, Object> fieldMap = entityLoad.getFieldMap();
        Map<String, Object> filterData = Util.filter(input, fieldMap);

        // Unlike the batch variant, dynamic getters work here because each record supplies its own
        // values.
        String proxyUser = entityLoad.evalProxyUser(input);
        Map<String, Object> evalOperationOptions = entityLoad.evalOperationOptions(input);// 参数中的信息如果需要从数据中取，是否需要将数据也传入
        String operation = entityLoad.getOperation();
        Map<String, Object> paramMap = makeParamMap(evalOperationOptions, operation);
        ConnectionFactory factory = cn.getFactory();
        // The single operation is passed as a one-element list, and the judge fields as the whole
        // map keyed by operation.
        Response res = factory.doBizAction(cn, entityLoad.getEntityNumber(), filterData, entityLoad.getJudgeFields(), Collections.singletonList(operation), paramMap, proxyUser);
        Map<String, Object> map = new HashMap<>();
        map.put("id", res.getId());
        map.put("type", D.s(res.getType()));
        map.put("message", res.getErrorMessage());
        return map;
    }

    private Map<String, Object> makeParamMap(Map<String, Object> evalOperationOptions, String operation) {
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put(operation, evalOperationOptions);
        return paramMap;
    }
}
