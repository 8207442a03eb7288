/*
 * Defines how records are written to a target entity through a connector. The constructor reads
 * the entity number, batch size, proxy user expression, JSON operation options, operation name and
 * field list from the details map, and wraps the maps it builds as unmodifiable. A batch size
 * above 1 means batch mode. In batch mode, build checks that the connector supports batch business
 * actions and that neither the proxy user nor any option is dynamic, then attaches
 * EntityBatchLoadApplication. Otherwise EntityLoadApplication handles one record per call. Both
 * applications read their settings through the getters and eval methods here.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.trigger.VariableGetter;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * #property.batch_size #property.operation #property.operation_options #property.proxy_user 保存实体 #property.number #property.fields
 */

public class EntityLoad extends AbstractDataConsumer implements BatchSupportable {

    private int batchSize;
    private String operation;
    private String entityNumber;
    private Map<String/* operation */, List<String>/* judgeFields */> judgeFields;// 判断依据字段列表
    /**
     * Built from the same "fields" list as judgeFields; both applications pass each input record
     * through Util.filter with this map before the call.
     */
    private Map<String, Object> fieldMap;
    /**
     * Option name to getter, parsed from the operation_options JSON; left empty when that property
     * is absent.
     */
    private Map<String, VariableGetter> operationOptionMap;
    private VariableGetter proxyUserGetter;


    protected EntityLoad(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // The details must hold an "input" map, because its "number" entry is read directly and
        // becomes the target entity number.
        Map<String, Object> entity = (Map<String, Object>) details.get("input");
        entityNumber = D.s(entity.get("number"));
        // A value of 1 or less keeps single-record mode, as isBatchMode and
        // getDataConsumerApplication both test for more than 1.
        batchSize = D.i(details.get("batch_size"));
        String proxyUserStr = D.s(details.get("proxy_user"));
        proxyUserGetter = new VariableGetter(proxyUserStr);
        String operationOptions = D.s(details.get("operation_options"));
        initOperationOptionMap(operationOptions);
        // When no operation is configured, the name of TableAction._SAVE is used.
        operation = initOperationName(D.s(details.get("operation")));

        List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");
        fieldMap = Collections.unmodifiableMap(Util.initRequiresMap(fields));// 需要的字段及是否必选
        judgeFields = Collections.unmodifiableMap(Util.initJudgeFields(fields));// 判断依据字段列表
    }

    private String initOperationName(String operation) {
        return operation != null ? operation : TableAction._SAVE.name();
    }

    /**
     * 初始化附加参数map
     * 
     * @param operationOptions
     */
    private void initOperationOptionMap(String operationOptions) {
        Map<String, VariableGetter> optionMap = new HashMap<>(1);
        if (operationOptions != null) {
            // The options text must parse as a JSON object; the string form of each value becomes
            // the source of one VariableGetter under the same key.
            Map<String, Object> map = (Map<String, Object>) Script.parseJson(operationOptions);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                optionMap.put(entry.getKey(), new VariableGetter(D.s(entry.getValue())));
            }
        }
        operationOptionMap = Collections.unmodifiableMap(optionMap);
    }

    @Override
    protected void build(NodeBuilder node, Map<String, Object> details, Connector connector, boolean batchMode) {
        // Here the caller's batchMode flag chooses the application, while
        // getDataConsumerApplication below decides by batchSize alone.
        if (batchMode) {
            checkBizBatchAction(connector);
            checkProxyUserAndOperationOptions();
            node.biz(new EntityBatchLoadApplication(connector, this, batchSize), WAIT_FOR_BATCH_TASK);
        } else {
            node.biz(new EntityLoadApplication(connector, this));
        }
    }


    @Override
    public Object getDataConsumerApplication(Connector connector) {
        // Only the batch size is checked here; the connector and dynamic-parameter checks that
        // build performs are not repeated.
        if (batchSize > 1) {
            return new EntityBatchLoadApplication(connector, this, batchSize);
        }
        return new EntityLoadApplication(connector, this);
    }

    /**
     * 实体批量操作不支持动态参数
     */
    private void checkProxyUserAndOperationOptions() {
        // A batch evaluates the proxy user and the options once for all its records, so any
        // dynamic getter is refused with an IscBizException.
        if (proxyUserGetter.isDynamic()) {
            throw new IscBizException(ResManager.loadKDString("实体批量操作不支持设置动态代理用户", "EntityLoad_0", "isc-iscx-platform-core", new Object[0]));
        }
        if (!CollectionUtils.isEmpty(operationOptionMap)) {
            Collection<VariableGetter> variableGetters = operationOptionMap.values();
            for (VariableGetter variableGetter : variableGetters) {
                if (variableGetter.isDynamic()) {
                    throw new IscBizException(ResManager.loadKDString("实体批量操作不支持设置动态参数", "EntityLoad_1", "isc-iscx-platform-core", new Object[0]));
                }
            }
        }
    }

    /**
     * 计算动态参数
     * 
     * @param data
     * @return
     */
    public Map<String, Object> evalOperationOptions(Map<String, Object> data) {
        // Evaluates every option getter against the given record and keeps the option names, e.g.
        // {k: getter} gives {k: value}; no options give an empty map.
        Map<String, Object> params = new HashMap<>(operationOptionMap.size());
        for (Map.Entry<String, VariableGetter> entry : operationOptionMap.entrySet()) {
            params.put(entry.getKey(), entry.getValue().eval(data));
        }
        return params;
    }

    /**
     * 计算代理用户
     * 
     * @param data
     * 
     * @return
     */
    public String evalProxyUser(Map<String, Object> data) {
        return D.s(proxyUserGetter.eval(data));
    }

    /**
     * 校验连接器是否支持批量操作
     * 
     * @param c
     */
    private void checkBizBatchAction(Connector c) {
        // The connection is opened only to ask the factory, and the finally block closes it
        // whether the check passes or throws.
        ConnectionWrapper cn = c.getConnection();
        try {
            if (!cn.getFactory().supportsBizBatchAction(cn)) {
                // The message includes the connector's configured name and asks for a batch size
                // no greater than 1.
                throw new IscBizException(String.format(ResManager.loadKDString("连接器（%s）不支持实体批量操作，请调整批量大小值不大于1。", "EntityLoad_4", "isc-iscx-platform-core", new Object[0]), cn.getConfig().get("name")));
            }
        } finally {
            cn.close();
        }
    }


    @Override
    public boolean isBatchMode() {
        // Uses the same threshold as getDataConsumerApplication: a batch size of 2 or more.
        return batchSize > 1;
    }


    public int getBatchSize() {
        return batchSize;
    }

    public VariableGetter getProxyUserGetter() {
        return proxyUserGetter;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public Map<String, VariableGetter> getOperationOptionMap() {
        return operationOptionMap;
    }

    public Map<String, List<String>> getJudgeFields() {
        return judgeFields;
    }

    public Map<String, Object> getFieldMap() {
        return fieldMap;
    }

    /**
     * Resource type that turns stored details into an EntityLoad; isExtensible returns true.
     */
    public static final class EntityLoadParser extends ResourceType {

        public EntityLoadParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new EntityLoad(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }

}
