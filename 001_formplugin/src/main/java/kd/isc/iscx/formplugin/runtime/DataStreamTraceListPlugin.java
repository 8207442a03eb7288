/*
 * Drives the list of trace records, mirroring the log list but reading the "type" field and using
 * the "completed" state. A row click queries the row's type and hides the flow_diagram button for
 * BatchTask. The flow_diagram operation opens the trace diagram for FiberTask rows and the query
 * diagram for StreamTask rows. show_data_stream opens the data stream list filtered to the row's
 * stream.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;

public class DataStreamTraceListPlugin extends AbstractListPlugin {
    /**
     * The override has an empty body, so clicking a hyperlink in this list runs no code here.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("flow_diagram".equals(args.getOperateKey())) {
            openDiagram(args);
        } else if ("show_data_stream".equals(args.getOperateKey())) {
            showDataStream(args);
        }
    }

    /**
     * Loads only data_stream_id for the selected trace and lists that one stream. A non-positive
     * id means no selection, and nothing is done.
     */
    private void showDataStream(AfterDoOperationEventArgs args) {
        long id = D.l(FormOpener.getSelectedId(this, args));
        if (id > 0) {
            DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_trace", "data_stream_id");
            FormOpener.showList(this, "iscx_data_stream", new QFilter("id", "=", data_stream.getLong("data_stream_id")));
        }
    }

    private void openDiagram(AfterDoOperationEventArgs args) {
        long id = D.l(FormOpener.getSelectedId(this, args));
        // A single query fetches type, data_tag and data_stream_id, so both diagram kinds can be
        // opened without loading the record a second time. Types other than FiberTask and
        // StreamTask open nothing.
        if (id > 0) {
            DynamicObject object = QueryServiceHelper.queryOne("iscx_data_stream_trace", "id,type,data_tag,data_stream_id",
                    new QFilter[]{new QFilter("id", "=", id)});
            String taskType = object.getString("type");
            if ("FiberTask".equals(taskType)) {
                DataFlowEditorUtil.openDataFlowTraceDiagram(this, "iscx_data_stream_trace", id, object.getLong("data_stream_id"));
            } else if ("StreamTask".equals(taskType)) {
                DataFlowEditorUtil.openDataFlowQueryDiagram(this, id, "iscx_data_stream_trace", object.getString("data_tag"), "completed", findNodeId(object));
            }
        }

    }

    private int findNodeId(DynamicObject object) {
        // Reads startNodeId from the JSON in data_tag; for {"startNodeId": 7} the query diagram
        // opens at node 7.
        String data_tag = object.getString("data_tag");
        Map<String, Object> stream_task_context = (Map<String, Object>) Json.toObject(data_tag);
        return D.i(stream_task_context.get("startNodeId"));
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // With no current row the button is restored to visible.
        if (currentListSelectedRow == null) {
            this.getView().setVisible(Boolean.TRUE, "flow_diagram");
            return;
        }
        Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
        DynamicObject object = QueryServiceHelper.queryOne("iscx_data_stream_trace", "id, type",
                new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        String type = D.s(object.get("type"));

        // The type is converted with D.s and matched ignoring case; every type except BatchTask
        // keeps the diagram button visible.
        this.getView().setVisible(!type.equalsIgnoreCase("BatchTask"), "flow_diagram");
    }
}
