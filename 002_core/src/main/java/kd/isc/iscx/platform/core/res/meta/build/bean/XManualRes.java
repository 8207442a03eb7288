/*
 * Builds a manual-run event resource of type "EventModel.Manual" for a data query. It fills
 * details with the query's input and output and puts the query map under "data_provider" before
 * creating the resource through ResEditorUtil.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 * 手动同步数据生成拉数据执行
 */
public class XManualRes {

    private String number;
    private String name;
    private DynamicObject catalog;
    private DynamicObject dataQuery;

    public XManualRes(String number, String name, DynamicObject catalog, DynamicObject dataQuery) {
        this.number = number;
        this.name = name;
        this.catalog = catalog;
        this.dataQuery = dataQuery;
    }

    /**
     * No search for an existing resource with the same number is made before creating, unlike the
     * combination and event builders.
     */
    public DynamicObject build() {
        Map<String, Object> details = new HashMap<>();
        ResEditorUtil.setInputAndOutputFromDataProvider(details, dataQuery);
        details.put("data_provider", ResEditorUtil.toMap(dataQuery));

        return ResEditorUtil.createResourceDynamic("EventModel.Manual", this.number, this.name, "", catalog, details);
    }
}
