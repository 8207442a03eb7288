/*
 * Runs the data stream list. After the rows are bound, it colours the state cell red on each row
 * whose state is "F". After an operation finishes, it routes on the operation key. "retry" submits
 * background jobs and reports how many were sent. "view_log" and "view_trace" open the related
 * lists filtered by data_stream. "terminate" stops each record the operation succeeded on. A click
 * on the number hyperlink opens the data flow process view in place of the default handling.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

public class DataStreamListPlugin extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        setListUnitStyle();
        super.afterBindData(e);
    }

    private void setListUnitStyle() {

        final List<CellStyle> cellStyles = new ArrayList<CellStyle>();
        BillList billList = (BillList) getView().getControl("billlistap");
        // Fetches every row currently in the list, from 0 up to the row count, as raw value lists,
        // so index i here matches the grid row index later given to setRow.
        final List<List<Object>> rows = (List<List<Object>>) billList.getQingData(0, billList.getCurrentListAllRowCollection().size())
                .get("rows");
        for (int i = 0; i < rows.size(); i++) {
            final List<Object> row = rows.get(i);
            // The state is read by position from column 10, so this index must follow any change
            // to the list's column layout; only the value "F" gets highlighted.
            String state = D.s(row.get(10));
            if ("F".equals(state)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("state");
                cellStyle.setRow(i);
                cellStyle.setForeColor("rgb(251,35,35)");
                cellStyles.add(cellStyle);
            }
        }
        // All collected styles are applied in one call; the list is empty when no row matched.
        billList.setCellStyle(cellStyles);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("retry".equals(e.getOperateKey())) {
            sendRetryJobs(e);
        } else if ("view_log".equals(e.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_stream_log", "data_stream", e);
        } else if ("view_trace".equals(e.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_stream_trace", "data_stream", e);
        } else if ("terminate".equals(e.getOperateKey())) {
            cancelJobs(e);
        }
    }

    private void cancelJobs(AfterDoOperationEventArgs e) {
        // Only records whose operation succeeded are terminated; a null id list skips the loop.
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (ids != null) {
            for (Object id : ids) {
                DataFlowHelper.tryTerminate(D.l(id));
            }
        }
    }

    private void sendRetryJobs(AfterDoOperationEventArgs e) {
        List ids = e.getOperationResult().getSuccessPkIds();
        // retry returns the number of background jobs it submitted; zero means no selected record
        // qualified, so a tip is shown instead of the success message with the count.
        int jobs = DataFlowHelper.retry(ids);
        if (jobs == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("只有失败、创建中的任务支持重试。", "DataStreamListPlugin_0",
                            "isc-iscx-platform-formplugin", new Object[0]));
        } else {
            getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("本次重试操作一共提交了%s个数据流的后台任务，请稍候刷新列表查看状态。",
                            "DataStreamListPlugin_3", "isc-iscx-platform-formplugin", new Object[0]), jobs));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("number".equalsIgnoreCase(fieldName)) {
            // Cancelling the default hyperlink handling keeps the standard bill view from opening
            // alongside the process view.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            // An id of 0 or less means no usable primary key was resolved, so nothing is opened.
            if (id > 0) {
                DataFlowEditorUtil.openDataFlowProcess(this, id);
            }

        }
    }
}
