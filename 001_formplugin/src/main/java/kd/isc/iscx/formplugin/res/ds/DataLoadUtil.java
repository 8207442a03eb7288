package kd.isc.iscx.formplugin.res.ds;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DataLoadUtil {
    // Falls back to the built-in data load response model when no output is chosen.
    static void setDefaultOutputModel(IDataModel model){
        // Only a null output is replaced, so a saved or chosen output model is never overwritten.
        if(model.getValue("output") == null){
            QFilter filter = new QFilter("number", "=", "RESPONSE_OF_DATA_LOAD");
            DynamicObject res = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
            // If no resource numbered "RESPONSE_OF_DATA_LOAD" exists, output is left empty.
            if(res != null){
                model.setValue("output", res.get("id"));
            }
        }
    }
}
