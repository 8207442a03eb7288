/*
 * Resource describing a load into the main table and entry tables of a data combination model. The
 * constructor resolves the DataComb by its input id and reads the batch size and data action. It
 * derives an unmodifiable field map and judge-field map from the fields list and keeps the
 * entry-table foreign-key map as given. isBatchMode reports true when batchSize exceeds 1, yet
 * both ways of building an application refuse batch work. Only a batchSize of 1 or less yields a
 * working XTableLoadApplication.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class XTableLoad extends AbstractDataConsumer implements BatchSupportable {
    // 批量操作
    private int batchSize;
    // 数据操作
    private String action;
    // 数据组合模型
    private DataComb dataComb;
    // 判定字段
    private Map<String, List<String>> judgeFields;
    // 字段映射
    private Map<String, Object> fieldMap;
    // 分录表外键字段
    private Map<String, String> entryTableFkFields;

    protected XTableLoad(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);

        long dataCombId = D.l(ResourceUtil.getValue(details, "input", "id"));
        // The cast requires the referenced input resource to be a DataComb; any other type fails
        // here, at parse time.
        dataComb = (DataComb) ResourceUtil.getResource(dataCombId);
        batchSize = D.i(details.get("batch_size"));
        action = D.s(details.get("data_action"));
        List<Map<String, Object>> fields = (List) details.get("fields");

        // Both maps are unmodifiable, so applications sharing this resource through getFieldMap
        // and getJudgeFields cannot change them.
        fieldMap = Collections.unmodifiableMap(Util.initRequiresMap(fields));
        judgeFields = Collections.unmodifiableMap(Util.initJudgeFields(fields));
        // Unlike the two maps above, this one is neither wrapped nor copied; XTableLoadApplication
        // iterates it to choose which entry tables to load.
        entryTableFkFields = (Map) details.get("entryTableFkFields");
    }

    @Override
    protected void build(NodeBuilder node, Map<String, Object> details, Connector $tar, boolean batchMode) {
        // Batch mode is rejected outright here, even though isBatchMode can report true.
        if (batchMode) {
            throw new UnsupportedOperationException("BATCH NOT SUPPORTED");
        } else {
            node.biz(new XTableLoadApplication($tar, this));
        }
    }

    @Override
    public Object getDataConsumerApplication(Connector $tar) {
        // Same limit as isBatchMode: a batch_size of 1 or 0 gives a per-row application, and 2 or
        // more throws.
        if (batchSize > 1) {
            throw new UnsupportedOperationException("BATCH NOT SUPPORTED");
        }
        return new XTableLoadApplication($tar, this);
    }

    public DataComb getDataComb() {
        return dataComb;
    }

    public String getAction() {
        return action;
    }

    public Map<String, String> getEntryTableFkFields() {
        return entryTableFkFields;
    }

    @Override
    public boolean isBatchMode() {
        return batchSize > 1;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public Map<String, List<String>> getJudgeFields() {
        return judgeFields;
    }

    public Map<String, Object> getFieldMap() {
        return fieldMap;
    }

    public static final class XTableLoadParser extends ResourceType {
        public XTableLoadParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new XTableLoad(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }
}
