/*
 * Form plugin for the base-info step of a data-flow guide, linking source and target integration
 * objects to catalog text fields. When an integration object is picked, afterF7Select walks its
 * data source and connection settings to a connection type, fills the matching connector and
 * system catalog fields, and stores the type's number and name in the cached "connections" custom
 * parameter. Clicking a catalog text field opens a modal picker filtered by the levels above it,
 * and closedCallBack writes the choice back and clears the lower levels when a higher one changes.
 * Fields can be prefilled from a custom parameter, and the panels can be locked.
 */
package kd.isc.iscx.formplugin.res.guide;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class DataFlowBaseInfoFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The solution field gets only a before-select listener, because its normal F7 is replaced
        // by a catalog tree picker.
        BasedataEdit scene = (BasedataEdit) getView().getControl("solution");
        scene.addBeforeF7SelectListener(this);

        BasedataEdit src_metadata = (BasedataEdit) getView().getControl("src_metadata");
        src_metadata.addAfterF7SelectListener(this);
        BasedataEdit tar_metadata = (BasedataEdit) getView().getControl("tar_metadata");
        tar_metadata.addAfterF7SelectListener(this);


        // The click listeners on these six text fields drive click(), and each field's key later
        // serves as the close-callback action id.
        TextEdit src_industry = (TextEdit) getView().getControl("src_industry");
        src_industry.addClickListener(this);
        TextEdit src_system = (TextEdit) getView().getControl("src_system");
        src_system.addClickListener(this);
        TextEdit src_module = (TextEdit) getView().getControl("src_module");
        src_module.addClickListener(this);

        TextEdit tar_industry = (TextEdit) getView().getControl("tar_industry");
        tar_industry.addClickListener(this);
        TextEdit tar_system = (TextEdit) getView().getControl("tar_system");
        tar_system.addClickListener(this);
        TextEdit tar_module = (TextEdit) getView().getControl("tar_module");
        tar_module.addClickListener(this);

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {

//        选择来源或目标集成对象后，根据其连接类型填充连接器目录和系统目录，
//        并将连接类型的编码和名称记录到 connections 参数中。

        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        String key = basedataEdit.getKey();
        // A cleared selection leaves the field null, so the connection-type lookup is skipped and
        // the stored "connections" entry is kept.
        if (this.getModel().getValue(key) == null) {
            return;
        }
        // The map may not exist yet on the first pick, so a new one is made; it ends up holding at
        // most the two entries srcCnType and tarCnType.
        Map<String, Object> connections = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("connections");
        if (connections == null) {
            connections = new HashMap<>(2);
        }
        if("src_metadata".equals(key)){
            Map<String, Object> map = new HashMap<String, Object>();
            DynamicObject src_cnType = fillResourcePathField(key, ResManager.loadKDString("来源","DataFlowBaseInfoFormPlugin_0", "isc-iscx-platform-formplugin"), "src_industry", "src_system");
            map.put("number", src_cnType.getString("number"));
            map.put("name", src_cnType.getString("name"));
            connections.put("srcCnType", map);
        }else if("tar_metadata".equals(key)){
            Map<String, Object> map = new HashMap<String, Object>();
            DynamicObject tar_cnType = fillResourcePathField(key, ResManager.loadKDString("目标","DataFlowBaseInfoFormPlugin_1", "isc-iscx-platform-formplugin"), "tar_industry", "tar_system");
            map.put("number", tar_cnType.getString("number"));
            map.put("name", tar_cnType.getString("name"));
            connections.put("tarCnType", map);
        }
        // The map is written back and the show parameter is cached so the change outlives this
        // request; without caching, the new entry could be lost before a later step reads it.
        this.getView().getFormShowParameter().getCustomParams().put("connections", connections);
        this.getView().cacheFormShowParameter();
    }

    /**
     * 根据所选集成对象找到其连接类型，填充连接器目录和系统目录字段，并返回该连接类型
     */
    private DynamicObject fillResourcePathField(String key, String desc, String uiIndustryKey, String uiSystemKey) {
        // This lookup throws a KDBizException when the object has no data source or connection
        // settings, so the fields stay unchanged in that case.
        DynamicObject cnType = getCnType(desc, key);
        fillResourcePathField(cnType, uiIndustryKey, uiSystemKey);
        return cnType;
    }

    /**
     * 用连接类型填充连接器目录和系统目录字段；
     * 连接类型未对应连接器目录时，以连接类型名称作为连接器目录
     */
    private void fillResourcePathField(DynamicObject cnType, String uiIndustryKey, String uiSystemKey) {
        String number = cnType.getString("number");
        String name = cnType.getString("name");
        String industryName = getIndustryByNumber(number);
        // When no connector mapping exists for the type, its name fills both fields: a type named
        // "A" with no mapping sets industry "A" and system "A".
        this.getModel().setValue(uiIndustryKey, industryName != null ? industryName : name);
        this.getModel().setValue(uiSystemKey, name);
    }

    private String getIndustryByNumber(String number) {
        // The mapping is found by the connection type's number in the cntype column; when no row
        // matches, null is returned and the caller falls back to the name.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                "iscx_cntype_industry", new QFilter[]{new QFilter("cntype", "=", number)});
        if (obj != null) {
            return D.s(obj.get("industry"));
        }
        return null;
    }

    private DynamicObject getCnType(String desc, String key) {
        // The model value holds only part of the schema object, so it is reloaded by id with the
        // group field, which points to the data source.
        DynamicObject object = (DynamicObject) getModel().getValue(key);
        object = BusinessDataServiceHelper.loadSingle(object.get("id"), "isc_metadata_schema","group");
        DynamicObject datasource = (DynamicObject) object.get("group");
        // A missing group or a group id of 0 counts as no data source, and the error message names
        // the side given in desc.
        if (datasource != null && D.l(datasource.get("id")) != 0) {
            datasource = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(D.l(datasource.get("id"))), "isc_data_source","dblink");
            return getCnType(datasource, desc);
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%s集成对象的数据源为空，请重新选择或检查该集成对象",
                "DataFlowBaseInfoFormPlugin_6", "isc-iscx-platform-formplugin"), desc));
    }

    private DynamicObject getCnType(DynamicObject dataSource, String desc) {
        // The chain runs data source, then database link, then dum_link, which holds the
        // connection type; only name, domain and number are loaded from that type.
        DynamicObject dblink = (DynamicObject) dataSource.get("dblink");
        // A missing link or a link id of 0 gives the second, connection-settings error instead of
        // the data-source one.
        if (dblink != null && D.l(dblink.get("id")) != 0) {
            dblink = BusinessDataServiceHelper.loadSingle(Long.valueOf(D.l(dblink.get("id"))), "isc_database_link", "dum_link");
            DynamicObject cnType = (DynamicObject) dblink.get("dum_link");
            cnType = BusinessDataServiceHelper.loadSingle(D.s(cnType.get("id")), "isc_connection_type", "name,domain,number");
            return cnType;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%s集成对象的数据源的连接配置为空，请重新选择或检查该集成对象",
                "DataFlowBaseInfoFormPlugin_7", "isc-iscx-platform-formplugin"), desc));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if("solution".equals(fieldKey)){
            // Cancelling stops the default basedata list, and the tree picker limited to resType
            // DataWeaver.DataFlow opens instead, returning under action id catalog_select.
            beforeF7SelectEvent.setCancel(true);
            Map<String,Object> params = new HashMap<>(1);
            params.put("resType", "DataWeaver.DataFlow");
            FormOpener.showForm(this,"iscx_catalog_tree_select",
                    ResManager.loadKDString("资源目录选择","DataFlowBaseInfoFormPlugin_5", "isc-iscx-platform-formplugin"),
                    params,"catalog_select");
        }
    }
    /**
     * Gives the value one level up for the picker's "parent" filter, so that module uses system
     * and system uses industry; industry fields return null and are unfiltered.
     */
    private Object getFilterParentKey(String key) {
        switch (key) {
            //以下是数据流任务专用的参数过滤。
            case "src_module":
                return getModel().getValue("src_system");
            case "tar_module":
                return getModel().getValue("tar_system");
            case "src_system":
                return getModel().getValue("src_industry");
            case "tar_system":
                return getModel().getValue("tar_industry");
            default:
                return null;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) evt.getSource();
            String key = textEdit.getKey();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("iscx_catalog_select");
            showParameter.setCaption(getCaption(key));
            // A modal picker opens with the field key as its action id, so closedCallBack knows
            // which field to fill; for src_module, parent is src_system and parent_parent is
            // src_industry.
            showParameter.getCustomParams().put("type", GuideUtil.getFilterKey(key));
            showParameter.getCustomParams().put("parent", getFilterParentKey(key));
            showParameter.getCustomParams().put("parent_parent", getIndustryFilter(key));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(showParameter);
        }
    }

    private String getCaption(String key) {
        // The checks run in this order, so system wins if a key matched more than one; keys
        // matching none get a null caption.
        if (key.contains("system")) {
            return ResManager.loadKDString("系统目录选择","DataFlowBaseInfoFormPlugin_8", "isc-iscx-platform-formplugin");
        } else if (key.contains("industry")) {
            return ResManager.loadKDString("连接器目录选择","DataFlowBaseInfoFormPlugin_9", "isc-iscx-platform-formplugin");
        } else if (key.contains("module")) {
            return ResManager.loadKDString("模块目录选择","DataFlowBaseInfoFormPlugin_10", "isc-iscx-platform-formplugin");
        }
        return null;
    }

    /**
     * Only module pickers get a second-level filter, the industry two levels up; all other keys
     * get null.
     */
    private Object getIndustryFilter(String key) {
        switch (key) {
            //以下是数据流任务专用的参数过滤。
            case "src_module":
                return getModel().getValue("src_industry");
            case "tar_module":
                return getModel().getValue("tar_industry");
            default:
                return null;
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Prefill data comes as a map keyed by field name; when it is absent or not a map, the
        // form keeps its defaults.
        Map<String,Object>  customParams = this.getView().getFormShowParameter().getCustomParams();
        Object data = customParams.get("iscx_guide_baseinfo_data");
        if(data instanceof Map) {
            Map<String, IDataEntityProperty> map = this.getModel().getDataEntityType().getAllFields();
            Map<String,Object> tempData = (Map)data;
            for (Map.Entry<String, IDataEntityProperty> entry : map.entrySet()) {
                // Basedata fields are set through the "id" of the stored object, while other
                // fields take the raw value, so keys missing from the map set those fields to
                // null.
                if(entry.getValue() instanceof BasedataProp){
                    JSONObject jsonObject = (JSONObject)tempData.get(entry.getKey());
                    if(jsonObject != null) {
                        this.getView().getModel().setValue(entry.getKey(), jsonObject.get("id"));
                    }
                }else
                    this.getModel().setValue(entry.getKey(), ((Map<?, ?>)data).get(entry.getKey()));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String,Object>  customParams = this.getView().getFormShowParameter().getCustomParams();
        // When D.x accepts isLockBaseInfo, four panels are disabled so the prefilled base info
        // cannot be edited.
        if(D.x(customParams.get("isLockBaseInfo"))) {
            this.getView()
                    .setEnable(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap7", "flexpanelap4", "flexpanelap2"});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object data = event.getReturnData();
        if(data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;

                // Only the solution tree picker uses this action id; its result is reloaded as a
                // full catalog record by id before being set.
                if ("catalog_select".equals(event.getActionId())) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(map.get("id"), "iscx_catalog");
                    this.getModel().setValue("solution", obj);
                } else {
                    String name = D.s(map.get("name"));
                    switch (event.getActionId()) {
                        case "src_industry":
                            // The levels form a chain, so choosing a different industry clears
                            // system and module below it; picking the same industry again keeps
                            // them.
                            if (!name.equals(this.getModel().getValue("src_industry"))) {
                                this.getModel().setValue("src_industry", name);
                                this.getModel().setValue("src_module", null);
                                this.getModel().setValue("src_system", null);
                            }
                            return;
                        case "tar_industry":
                            if (!name.equals(this.getModel().getValue("tar_industry"))) {
                                this.getModel().setValue("tar_industry", name);
                                this.getModel().setValue("tar_module", null);
                                this.getModel().setValue("tar_system", null);
                            }
                            return;

                        case "src_system":
                            // A new system clears only the module, and the industry above it is
                            // kept.
                            if (!name.equals(this.getModel().getValue("src_system"))) {
                                this.getModel().setValue("src_system", name);
                                this.getModel().setValue("src_module", null);
                            }
                            return;
                        case "tar_system":
                            if (!name.equals(this.getModel().getValue("tar_system"))) {
                                this.getModel().setValue("tar_system", name);
                                this.getModel().setValue("tar_module", null);
                            }
                            return;
                        // Module is the lowest level, so it is set without clearing anything.
                        case "src_module":
                            this.getModel().setValue("src_module", name);
                            return;
                        case "tar_module":
                            this.getModel().setValue("tar_module", name);
                            return;
                        default:
                            break;
                    }

            }

        }
    }

}
