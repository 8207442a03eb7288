/*
 * Backs the list of data stream log records, where users can download log details, open a flow
 * diagram or jump to the owning data stream. Row clicks look up the record's task type, and the
 * flow_diagram button is hidden for BatchTask rows. Before the download_zip and exportlist_expt
 * operations, the selection size is capped. After an operation, the action is chosen by operation
 * key and runs only on the primary keys the operation reported as successful. Both download paths
 * build an ordered map with buildLog and serialise it with buildLogString, so a text download and
 * a zip entry for the same record have the same layout.
 */
package kd.isc.iscx.formplugin.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.export.DownloadUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.RuntimeUtil;

/**
 * 数据流日志列表
 */
public class DataStreamLogListPlugin extends AbstractListPlugin {
    /**
     * Used only to record failures while building or publishing the zip archive.
     */
    private static Log logger = LogFactory.getLog(DataStreamLogListPlugin.class);

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if(currentListSelectedRow==null){
            this.getView().setVisible(Boolean.TRUE,"flow_diagram");
            return;
        }
        Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
        String type = getTaskType(primaryKeyValue);

        // The match ignores case. A record that cannot be found gives an empty type, which leaves
        // the button visible.
        this.getView().setVisible(!type.equalsIgnoreCase("BatchTask"),"flow_diagram");
    }

    /**
     * Returns an empty string rather than null when no log row has this id, so the caller can
     * compare the result without checking it first.
     */
    private String getTaskType(Object primaryKeyValue) {
        DynamicObject object = QueryServiceHelper.queryOne("iscx_data_stream_log", "id,task_type",
                new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        if (object == null) {
            return "";
        }
        return object.getString("task_type");
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only platform operations are checked; other sources of the event pass through untouched.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            int size = args.getListSelectedData().size();
            if ("download_zip".equals(operate.getOperateKey()) || "exportlist_expt".equals(operate.getOperateKey())) {
                // With the property unset the limit is 500, so selecting 501 rows throws and the
                // export is stopped. A value of 0 or below is raised to 1, so at least one row can
                // always be exported.
                int max = D.i(System.getProperty("isc.allow.max.export", "500"));
                max = Math.max(max, 1);
                if(size > max){
                    throw new KDBizException(String.format(ResManager.loadKDString("最大支持%s行的导出。", "DataStreamLogListPlugin_16", "isc-iscx-platform-formplugin"), max));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String op = args.getOperateKey();
        // With no operation result there is no list of successful ids, so no action is dispatched.
        if (args.getOperationResult() == null) {
            return;
        }
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if ("download_txt".equals(op)) {
            downLoadTxt(successPkIds);
        } else if ("download_zip".equals(op)) {
            downloadZip(successPkIds);
        } else if ("flow_diagram".equals(args.getOperateKey())) {
            openDiagram(args);
        } else if ("show_data_stream".equals(args.getOperateKey())) {
            showDataStream(args);
        }
    }

    /**
     * Loads only the data_stream_id field of the selected log and opens the data stream list
     * filtered to that single id. An id of 0 or below means nothing usable was selected, and the
     * method does nothing.
     */
    private void showDataStream(AfterDoOperationEventArgs args) {
        long id = D.l(FormOpener.getSelectedId(this, args));
        if (id > 0) {
            DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_log", "data_stream_id");
            FormOpener.showList(this, "iscx_data_stream", new QFilter("id", "=", data_stream.getLong("data_stream_id")));
        }
    }

    /**
     * FiberTask logs open the error-log diagram. StreamTask logs open the query diagram in the
     * "failed" state at the logged node, using data_tag as context. Any other type, such as
     * BatchTask, opens nothing.
     */
    private void openDiagram(AfterDoOperationEventArgs args) {
        long id = D.l(FormOpener.getSelectedId(this, args));
        if (id > 0) {
            DynamicObject object = QueryServiceHelper.queryOne("iscx_data_stream_log", "id,task_type,data_tag,node",
                    new QFilter[]{new QFilter("id", "=", id)});
            String taskType = object.getString("task_type");
            if ("FiberTask".equals(taskType)) {
                DataFlowEditorUtil.openDataFlowErrorLogDiagram(this, id);
            } else if ("StreamTask".equals(taskType)) {
                DataFlowEditorUtil.openDataFlowQueryDiagram(this, id, "iscx_data_stream_log", object.getString("data_tag"), "failed", object.getInt("node"));
            }
        }
    }

    private void downLoadTxt(List<Object> successPkIds) {
        // Zero rows and several rows both get the same tip, so the text download only ever works
        // on one record.
        if (successPkIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一行", "DataStreamLogListPlugin_2", "isc-iscx-platform-formplugin"));
        } else {
            long id = D.l(successPkIds.get(0));
            download(this.getView(), id);
        }
    }

    /**
     * Builds the whole archive in memory. The ZipOutputStream must be closed before toByteArray is
     * called, because closing writes the zip's central directory; reading the bytes earlier would
     * give an incomplete archive.
     */
    private void downloadZip(List<Object> successPkIds) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(out)) {
                buildByteOutputStream(zipOutputStream, successPkIds);
            }
            try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
                String urls = DownloadUtil.getZipUrl(input, ResManager.loadKDString("数据流日志_", "DataStreamLogListPlugin_3", "isc-iscx-platform-formplugin"));
                // Access to the uploaded URL is granted for the log entity under the current app
                // before the browser is sent to it.
                FileUtil.addDownloadPermission("iscx_data_stream_log", urls, this.getView().getFormShowParameter().getServiceAppId());
                getView().openUrl(urls);
            }
        } catch (IOException e) {
            logger.warn("下载zip包失败", e);
            FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString("下载zip包失败", "DataStreamLogListPlugin_4", "isc-iscx-platform-formplugin"), StringUtil.toString(e));
        }
    }

    private void buildByteOutputStream(ZipOutputStream zipOutputStream, List<Object> successPkIds) throws IOException {
        // Writes one UTF-8 text entry per successful id, named by getFileName and containing the
        // output of buildLogString.
        for (Object id : successPkIds) {
            Map<String, Object> log = buildLog(D.l(id));
            ZipEntry zipEntry = new ZipEntry(getFileName(log));
            zipOutputStream.putNextEntry(zipEntry);
            byte[] bytes = buildLogString(log).getBytes(D.UTF_8);
            zipOutputStream.write(bytes);
            zipOutputStream.closeEntry();
        }
    }

    private static String buildLogString(Map<String, Object> log) {
        // Removes error_stack from the map, which changes the caller's map, so the stack stays out
        // of the JSON and is appended as raw text. For example, the result is a JSON object such
        // as {"log_id":42,...}, then CRLF CRLF, then the stack.
        String error_stack = D.s(log.remove("error_stack"));
        return Json2.toString(log) + "\r\n\r\n" + error_stack;
    }

    private String getFileName(Map<String, Object> log) {
        // For stream number DS001 and log id 42, the name is "DS001-42.txt" once characters not
        // allowed in file names are removed.
        return FileUtil.removeIllegalChar(D.s(D.s(log.get("stream_number")) + '-' + log.get("log_id"))) + ".txt";
    }

    /**
     * Public and static so it can be called with any form view. The file name carries the current
     * time to the second, and the temp-cache URL is kept for 60 * 10 = 600 seconds. Any failure is
     * rethrown as a business exception that includes the cause's message.
     */
    public static void download(IFormView view, long id) {
        Map<String, Object> log = buildLog(id);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String format = sdf.format(new Date());
        try (InputStream input = new ByteArrayInputStream(buildLogString(log).getBytes(StandardCharsets.UTF_8))) {
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().
                    saveAsUrl(String.format(ResManager.loadKDString("数据流日志_%s", "DataStreamLogListPlugin_17", "isc-iscx-platform-formplugin"), format) + ".txt", input, 60 * 10);
            FileUtil.addDownloadPermission("iscx_data_stream_log", urls, view.getFormShowParameter().getServiceAppId());
            view.openUrl(urls);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("导出失败，原因：%s", "DataStreamLogListPlugin_18", "isc-iscx-platform-formplugin"), e.getMessage()), e);
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so the JSON lists these fields in this order.
     * error_stack is put last so that buildLogString can remove it.
     */
    private static Map<String, Object> buildLog(long id) {
        DynamicObject dataflow_log = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_log");
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("log_id", id);
        log.put("node_title", dataflow_log.get("node_title"));
        log.put("node_id", dataflow_log.get("node"));
        log.put("time", dataflow_log.get("time"));
        log.put("server", dataflow_log.get("host"));
        // The referenced data stream's number supplies stream_number, which is also used to name
        // zip entries.
        DynamicObject data_stream = dataflow_log.getDynamicObject("data_stream");
        log.put("stream_number", data_stream.get("number"));
        // Only FiberTask logs carry flow variables. Each variable is read from the runtime
        // restored for this error log and added under a key of the form "number(name)" from its
        // data model, such as "SO01(Order)".
        if ("FiberTask".equals(dataflow_log.getString("task_type"))) {
            FlowRuntime runtime = RuntimeUtil.loadErrorLogRuntime(id);
            Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();
            for (Map.Entry<String, ? extends Variable> entry : variables.entrySet()) {
                Variable value = entry.getValue();
                AbstractDataModel dataModel = (AbstractDataModel) value.getAttribute("data_model");
                @SuppressWarnings("unchecked")
                Map<String, Object> varValue = (Map<String, Object>) runtime.get(value.getName());
                log.put(dataModel.getNumber() + '(' + dataModel.getName() + ')', varValue);
            }
        }
        log.put("error_stack", D.s(dataflow_log.get("error_tag")));
        return log;
    }
}
