/*
 * Batched reference reader. It groups the batch rows by foreign key, so several rows may share one
 * reference, then queries all distinct keys with a single "in" filter. Each returned record is
 * assigned to every row of its group, and rows whose key found no record get null. When no keys
 * were collected, no query is run.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * 批量方式读取关联数据
 * 
 *
 */
public class ReferReaderXApplication extends AbstractBatchApplication
{
    private ReferReader reader;

    private Connector connector;

    protected ReferReaderXApplication(ReferReader reader, Connector connector, int batchSize)
    {
        super(reader, batchSize);
        this.reader = reader;
        this.connector = connector;
    }

    @Override
    public void doBatch(DataStream stream, List<Data> batch)
    {
        Map<Object, List<Data>> masterMap = buildMasterMap(batch);
        if (masterMap.isEmpty())
        {
            // With an empty grouping, no query is needed and no row is written.
            outputRefers(masterMap, Collections.<Map<String, Object>> emptyList());
        }
        else
        {
            List<Map<String, Object>> filters = generateFilters(masterMap.keySet());
            List<Map<String, Object>> list = queryRefers(filters, masterMap.size());

            outputRefers(masterMap, list);
        }
    }

    /**
     * Each group is removed from the map when its record arrives, so a later record with the same
     * key finds nothing and the first returned record wins. Example: groups {5: [r1, r3], 9: [r2]}
     * with only record 5 returned give r1 and r3 that record and r2 null.
     */
    private void outputRefers(Map<Object, List<Data>> masterMap, List<Map<String, Object>> list)
    {
        String refAlias = reader.getRefAlias();
        String refPK = reader.getRefPrimaryKeyField();
        for (Map<String, Object> ref : list)
        {
            // The raw key from the query row is used for the lookup, so it must be equal, and hash
            // equally, to the narrowed foreign key.
            List<Data> rows = masterMap.remove(ref.get(refPK));
            if (rows != null)
            {
                for (Data row : rows)
                {
                    row.getInput().put(refAlias, ref);
                }
            }
        }
        for (List<Data> rows : masterMap.values())
        {
            for (Data row : rows)
            {
                // The alias is set explicitly to null, so every row ends up with the key present.
                row.getInput().put(refAlias, null);
            }
        }
    }

    private List<Map<String, Object>> queryRefers(List<Map<String, Object>> filters, int maxCount)
    {
        AbstractDataModel referModel = reader.getRefModel();
        // 处理db连接和sql生成
        List<Map<String, Object>> list;
        // The connection is closed by try-with-resources once the rows are read, including when
        // the query throws.
        try (ConnectionWrapper connection = connector.getConnection())
        {
            DataQuery query = new DataQuery( //
                reader.getId(), //
                reader.getNumber(), //
                reader.getName(), //
                referModel, //
                referModel, //
                reader.getRequired(), //
                filters);
            list = DataCompareUtil.queryList(connection, query, 0, null);
        }
        return list;
    }

    /**
     * Rows that share a foreign key are grouped in batch order; for example, keys 5, 9, 5 give {5:
     * [r1, r3], 9: [r2]}. Duplicate keys are allowed here, unlike in the entries reader.
     */
    private Map<Object, List<Data>> buildMasterMap(List<Data> batch)
    {
        Map<Object, List<Data>> masterMap = new HashMap<Object, List<Data>>(batch.size());
        for (Data row : batch)
        {
            Object masterFkId = ReferReaderApplication.getMasterFkId(reader, row.getInput());
            if (masterFkId != null)
            {
                List<Data> group = masterMap.get(masterFkId);
                if (group == null)
                {
                    group = new ArrayList<Data>();
                    masterMap.put(masterFkId, group);
                }
                group.add(row);
            }
        }
        return masterMap;
    }

    /**
     * One "in" filter on the reference primary key. Its value is a new list copied from the
     * distinct foreign keys.
     */
    private List<Map<String, Object>> generateFilters(Collection<Object> masterFkIds)
    {
        Map<String, Object> item = new HashMap<String, Object>(4);
        item.put("filter_column", reader.getRefPrimaryKeyField());
        item.put("filter_compare", "in");
        item.put("filter_value_fixed", new ArrayList<Object>(masterFkIds));
        return Collections.singletonList(item);
    }
}
