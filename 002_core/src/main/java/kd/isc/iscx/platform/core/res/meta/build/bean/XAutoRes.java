/*
 * Builds a new timer event resource of type "EventModel.Timer" that runs a given data query. build
 * fills details with the query's input and output through ResEditorUtil, the query map as
 * "data_provider", and a schedule. It then creates the resource with the number, name, catalog and
 * an empty description.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 * 自动同步数据生成数据定时
 */
public class XAutoRes {

    private String number;
    private String name;
    private String schedule;

    private DynamicObject catalog;
    private DynamicObject dataQuery;

    public XAutoRes(String number, String name, String schedule, DynamicObject catalog, DynamicObject dataQuery) {
        this.number = number;
        this.name = name;
        this.schedule = schedule;
        this.catalog = catalog;
        this.dataQuery = dataQuery;
    }

    public DynamicObject build() {
        Map<String, Object> details = new HashMap<>();
        ResEditorUtil.setInputAndOutputFromDataProvider(details, dataQuery);
        details.put("data_provider", ResEditorUtil.toMap(dataQuery));
        // A null schedule falls back to a fixed default expression.
        details.put("schedule", schedule == null ? "0 30 2 * * ?" : schedule);

        return ResEditorUtil.createResourceDynamic("EventModel.Timer", number, name, "", catalog, details);
    }

}
