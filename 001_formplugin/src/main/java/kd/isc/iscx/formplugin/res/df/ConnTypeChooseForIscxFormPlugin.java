/*
 * Closes the connection type picker once exactly one type is chosen and hands the choice back to
 * the parent form. After the base class handles the operation, it reads the chosen row from the
 * billlistap list. It puts the row's number and name, the type's remark and a newly generated id
 * into the map returned by getCustomParams. It then returns that map to the parent and closes the
 * view. Any other selection count raises a business exception.
 */
package kd.isc.iscx.formplugin.res.df;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.id.IDService;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.ConnectionTypeChooseFormPlugin;

public class ConnTypeChooseForIscxFormPlugin extends ConnectionTypeChooseFormPlugin{

    /**
     * 点击确定，则连接新建新建成功
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
        // Exactly one row must be chosen: none and several both fall to the exception below, so
        // nothing is returned and the view stays open.
        if (listSelectedRowCollection.size() == 1){
            ListSelectedRow row = listSelectedRowCollection.get(0);
            Map<String,Object> returnDatas = this.getView().getFormShowParameter().getCustomParams();
            returnDatas.put("connector_number",row.getNumber());
            returnDatas.put("connector_name",row.getName());

            Object primaryKeyValue = row.getPrimaryKeyValue();
            returnDatas.put("connector_type",row.getName());
            // The row's primary key is used as the id of an isc_connection_type record, and only
            // its remark field is loaded.
            Object remark = BusinessDataServiceHelper.loadSingle(primaryKeyValue,"isc_connection_type","remark").get("remark");
            returnDatas.put("connector_remark",remark);
            // Each confirmed choice gets a fresh long id from IDService.
            returnDatas.put("id", IDService.get().genLongId());
            // The data goes back to the parent before close, so the parent receives it as this
            // view ends.
            this.getView().returnDataToParent(returnDatas);
            this.getView().close();
        }else{

            throw new KDBizException(ResManager.loadKDString("请选择一种连接类型。", "ConnTypeChooseForIscxFormPlugin_0",
                    "isc-iscx-platform-formplugin", new Object[0]));
        }
    }
}
