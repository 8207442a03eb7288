/*
 * Compares one batch of memory rows with the target in a single query, then indexes the results by
 * top-level key, throwing on duplicate keys. Each row's comparison result is merged into its
 * output, and a row without a match gets NOT_EXISTS because the lookup returns null.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.List;
import java.util.Map;

import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public class DataCompareXApplication extends AbstractBatchApplication {

    private DataCompare comp;
    private Connector target;

    /**
     * The batch size comes from the resource, and it also caps the target rows the query may
     * return.
     */
    protected DataCompareXApplication(DataCompare res, Connector target) {
        super(res, res.getBatchSize());
        this.comp = res;
        this.target = target;
    }

    @Override
    public void doBatch(DataStream stream, List<Data> memBatch) {
        List<Map<String, Object>> dbBatch = DataCompareUtil.queryList(comp, target, memBatch);
        List<String> judgeFields = comp.getJudgeFields().get("$");
        Map<String, Map<String, Object>> dbMap = DataCompareUtil.groupBy(dbBatch, judgeFields);
        for (Data row : memBatch) {
            Map<String, Object> memData = row.getInput();
            Map<String, Object> dbData = dbMap.get(DataCompareUtil.getKey(memData, judgeFields));
            Map<String, Object> output = DataCompareUtil.doCompare(comp, memData, dbData);
            row.getOutput().putAll(output);
        }
    }

}
