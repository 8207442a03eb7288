/*
 * Per-row consumer that writes one mapped record into the main table and its entry tables through
 * the connection's factory. invoke filters the row through the field map and resolves the table
 * metadata. It calls doDataAction with the single configured action and turns the Response into a
 * map of id, type and message. Table metadata is looked up once per application instance and
 * cached in volatile fields with double-checked locking. The getters read without a lock, and only
 * the synchronized init methods fill the cache, using the connection of the first call.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

class XTableLoadApplication extends AbstractDataConsumerApplication {
    private XTableLoad xTableLoad;
    /**
     * Set once by initTable; being volatile, it lets threads that skip the lock see the fully
     * assigned reference.
     */
    private volatile Table mainTable;
    /**
     * Keyed by entry alias, each value pairing the entry table with its foreign-key field name.
     */
    private volatile Map<String, Pair<Table, String>> entryTables;

    XTableLoadApplication(Connector connector, XTableLoad xTableLoad) {
        super(connector, xTableLoad);
        this.xTableLoad = xTableLoad;
    }

    @Override
    public Map<String, Object> invoke(Execution e, ConnectionWrapper cn, Map<String, Object> tar) {
        // 进行字段映射、判定
        Map<String, Object> filterData = Util.filter(tar, xTableLoad.getFieldMap());

        Map<String, List<String>> judgeFields = xTableLoad.getJudgeFields();

        Table mainTable = getTable(cn);
        Map<String, Pair<Table, String>> entryTables = getEntryTables(cn);

        ConnectionFactory factory = cn.getFactory();

        // The configured action is wrapped as a one-element list, and the judge fields are passed
        // as the resource holds them.
        Response res = factory.doDataAction(cn, filterData, mainTable, entryTables, judgeFields, Collections.singletonList(xTableLoad.getAction()));
        Map<String, Object> map = new HashMap<>();
        map.put("id", res.getId());
        // Only type is converted to a string by D.s; id and message are stored as the Response
        // returns them.
        map.put("type", D.s(res.getType()));
        map.put("message", res.getErrorMessage());
        return map;
    }

    private final Map<String, Pair<Table, String>> getEntryTables(ConnectionWrapper cn) {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value.
        Map<String, Pair<Table, String>> entryTables = this.entryTables;
        if (entryTables == null) {
            entryTables = initEntryTables(cn);
        }
        return entryTables;
    }

    private final Table getTable(ConnectionWrapper cn) {
        Table table = mainTable;
        if (table == null) {
            table = initTable(cn);
        }
        return table;
    }

    private synchronized Table initTable(ConnectionWrapper cn) {
        // Checked again under the lock: a thread that waited here finds the table already set and
        // skips a second lookup.
        Table table = mainTable;
        if (table == null) {
            // The cast requires the combination's main model to be a DataTable.
            String tableName = ((DataTable) xTableLoad.getDataComb().getMainModel()).getTableName();
            mainTable = table = ConnectionManager.getTable(cn, tableName);
        }
        return table;
    }

    private synchronized Map<String, Pair<Table, String>> initEntryTables(ConnectionWrapper cn) {
        Map<String, Pair<Table, String>> entryTables = this.entryTables;

        if (entryTables == null) {
            Map<String, AbstractDataModel> entryModels = xTableLoad.getDataComb().getEntryModels();
            // Sized from the model count, but filled only for aliases listed in
            // entryTableFkFields, so a model with no foreign-key entry gets no table.
            entryTables = new HashMap<>(entryModels.size());

            for (Map.Entry<String, String> e : xTableLoad.getEntryTableFkFields().entrySet()) {
                String entryAlias = e.getKey();
                String entryFk = e.getValue();

                // 获取分录表
                String tableName = ((DataTable) entryModels.get(entryAlias)).getTableName();

                Table table = ConnectionManager.getTable(cn, tableName);

                entryTables.put(entryAlias, new Pair<>(
                        table,
                        entryFk
                ));
            }
            // Assigned only after the map is fully built, so a reader without the lock never sees
            // a partly filled map.
            this.entryTables = entryTables;
        }

        return entryTables;
    }
}
