/*
 * Attaches the entry rows of each master row in a batch, using a single query per batch. doBatch
 * first keys the batch rows by master id and builds one "in" filter on the entry foreign key field
 * over those ids. It then queries the entry model once through the connector and groups the
 * returned rows by their foreign key value. Finally it writes each group under the entry alias
 * into its master row's input, and rows with no entries get an empty list. Master ids must be
 * unique within a batch, otherwise the whole batch fails.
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
 * 批量方式的eb读取
 *
 */
public class EntriesReaderXApplication extends AbstractBatchApplication
{
    /**
     * 读取操作
     */
    private EntriesReader reader;

    /**
     * 对应的db连接
     */
    private Connector connector;

    /**
     * 批量方式eb读取
     * 
     * @param reader
     * @param connector
     * @param batchSize
     */
    protected EntriesReaderXApplication(EntriesReader reader, Connector connector, int batchSize)
    {
        super(reader, batchSize);
        this.reader = reader;
        this.connector = connector;
    }

    @Override
    public void doBatch(DataStream stream, List<Data> batch)
    {
        // Keys each row by its master id; a duplicate id aborts the batch here, before any
        // database access.
        Map<Object, Data> masterMap = buildMasterMap(batch);

        // The key set is passed straight in; generateFilters copies it into a list, so later
        // removals from masterMap do not change the filter.
        List<Map<String, Object>> filters = generateFilters(masterMap.keySet());
        List<Map<String, Object>> list = queryEntries(filters);

        Map<Object, List<Map<String, Object>>> entriesMap = buildEntriesMap(list);
        outputEntries(masterMap, entriesMap);
    }

    /**
     * Removes each master that receives entries, so after the first loop the map holds only
     * masters with no entry rows. Entry groups whose key matches no master are ignored.
     */
    private void outputEntries(Map<Object, Data> masterMap, Map<Object, List<Map<String, Object>>> entriesMap)
    {
        String entryAlias = reader.getEntryAlias();

        for (Map.Entry<Object, List<Map<String, Object>>> e : entriesMap.entrySet())
        {
            Data row = masterMap.remove(e.getKey());
            if (row != null)
            {
                row.getInput().put(entryAlias, e.getValue());
            }
        }
        for (Data row : masterMap.values())
        {
            // Every master row ends up with the alias key set; a row without entries gets an
            // immutable empty list rather than null or a missing key.
            row.getInput().put(entryAlias, Collections.emptyList());
        }
    }

    /**
     * Groups query rows by the entry foreign key value and keeps query order within each group.
     * For example, rows with foreign keys 7, 8, 7 become {7: [first, third], 8: [second]}. A row
     * whose key is null forms its own group under the null key.
     */
    private Map<Object, List<Map<String, Object>>> buildEntriesMap(List<Map<String, Object>> list)
    {
        Map<Object, List<Map<String, Object>>> entriesMap = new HashMap<Object, List<Map<String, Object>>>();
        String foreignKey = reader.getEntryForeignKeyField();
        for (Map<String, Object> item : list)
        {
            Object foreignValue = item.get(foreignKey);
            List<Map<String, Object>> entries = entriesMap.get(foreignValue);
            if (entries == null)
            {
                entries = new ArrayList<Map<String, Object>>();
                entriesMap.put(foreignValue, entries);
            }
            entries.add(item);
        }
        return entriesMap;
    }

    /**
     * The entry model serves as both models of the DataQuery, and the reader's required-field map
     * limits the columns. The connection is closed by try-with-resources even when the query
     * throws.
     */
    private List<Map<String, Object>> queryEntries(List<Map<String, Object>> filters)
    {
        AbstractDataModel entryModel = reader.getEntryModel();
        // 处理db连接和sql生成
        try (ConnectionWrapper connection = connector.getConnection())
        {
            DataQuery query = new DataQuery(//
                reader.getId(), //
                reader.getNumber(), //
                reader.getName(), //
                entryModel, //
                entryModel, //
                reader.getRequired(), //
                filters);
            return DataCompareUtil.queryList(connection, query, 0, null);
        }

    }

    /**
     * Builds a map sized to the batch, with each master id mapped to its row. Example: ids 1, 2, 1
     * give a map of size 2 against a batch of 3, so IllegalArgumentException is thrown for the
     * whole batch.
     */
    private Map<Object, Data> buildMasterMap(List<Data> batch)
    {
        Map<Object, Data> masterMap = new HashMap<Object, Data>(batch.size());
        for (Data row : batch)
        {
            Object masterId = EntriesReaderApplication.getMasterId(reader, row.getInput());
            masterMap.put(masterId, row);
        }
        if (masterMap.size() != batch.size())
        {
            throw new IllegalArgumentException("MasterId is duplicated");
        }
        return masterMap;
    }

    /**
     * Produces a single filter map in the filter_column / filter_compare / filter_value_fixed
     * layout. The value is a fresh list of the master ids, compared with "in" against the entry
     * foreign key field.
     */
    private List<Map<String, Object>> generateFilters(Collection<Object> masterIds)
    {
        Map<String, Object> item = new HashMap<String, Object>(4);
        item.put("filter_column", reader.getEntryForeignKeyField());
        item.put("filter_compare", "in");
        item.put("filter_value_fixed", new ArrayList<Object>(masterIds));
        return Collections.singletonList(item);
    }
}
