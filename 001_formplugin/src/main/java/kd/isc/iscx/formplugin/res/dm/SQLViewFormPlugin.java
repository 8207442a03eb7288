/*
 * Edits a "DataModel.Query" resource, which is a SQL view. The full script is kept in sql_tag, and
 * its display text is kept in sql and view_sql_editor. bindResourceDetails loads the resource, or
 * import data from the show parameters, fills the fields entry, and caches the original field list
 * and a query id in the form show parameters. collectResourceDetails reads those cached values
 * back, rebuilds the resource and reuses each original field's id by field name. Clicking the SQL
 * box opens an editor dialog whose result comes back through closedCallBack. Before a save, every
 * field row needs a name and a data type, and field names must not repeat.
 */
package kd.isc.iscx.formplugin.res.dm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.EntityOperate;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.platform.core.res.meta.build.util.CommonUtil;

public class SQLViewFormPlugin extends AbstractResourceEditorFormPlugin {

    @Override
    protected String getResourceType() {
        return "DataModel.Query";
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> res, EditorMode mode) {
        // The fields toolbar is hidden only in view mode.
        this.getView().setVisible(EditorMode.VIEW != mode, "fields_toolbarap");

        this.getModel().setValue("digest_format", res.get("digest_format"));

        //导入
        res = this.bindDataByImport(res);

        // 没有ID时生成新ID
        Object id = res.get("id") != null ? res.get("id") : IDService.get().genLongId();

        // 绑定【基础字段】
        Object fields = res.get("fields");
        // If fields is not a list, the existing entry rows are left as they are.
        if (fields instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) fields;

            DynamicObjectCollection fieldsEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("fields");
            //先删除原有的
            fieldsEntries.clear();
            //遍历赋值前端
            for (Map<String, Object> field : list) {
                this.setEntryInfo(fieldsEntries, field);
            }
        }

        // A stored sql wins; otherwise the sql_tag script truncated to 255 characters is used.
        String sql = D.s(res.get("sql")) != null ? D.s(res.get("sql")) : StringUtil.trim(D.s(res.get("sql_tag")), 255);
        this.getModel().setValue("view_sql_editor", sql);
        this.getModel().setValue("sql", sql);
        this.getModel().setValue("sql_tag", D.s(res.get("sql_tag")));


        //把原本的字段缓存到表单参数里
        this.getView().getFormShowParameter().setCustomParam("fields", res.get("fields"));
        this.getView().getFormShowParameter().setCustomParam("QUERY_ID", id);
        // Persists the updated custom parameters so that later events, such as the save, can read
        // QUERY_ID and fields.
        this.getView().cacheFormShowParameter();

        //编目选择设置显示名称
        FormUtil.setCatalogDisplayName(getView(), getModel());
    }

    private void setEntryInfo(DynamicObjectCollection fieldsEntries, Map<String, Object> field) {
        DynamicObject item = fieldsEntries.addNew();
        item.set("field", field.get("field"));
        item.set("data_type", field.get("data_type"));
        item.set("label", field.get("label"));

        item.set("is_required", field.get("is_required"));
        item.set("is_primary_key", field.get("is_primary_key"));
        item.set("is_private", field.get("is_private"));
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("view_sql_editor");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object src = evt.getSource();
        Map<String, Object> params = new HashMap<String, Object>();
        if (src instanceof FieldEdit) {
            String key = ((FieldEdit) src).getKey();
            if ("view_sql_editor".equals(key)) {
                // The editor receives the display text as remark and the full script as script;
                // closedCallBack maps them back the same way.
                params.put("remark", this.getModel().getValue("sql"));
                params.put("script", this.getModel().getValue("sql_tag"));
                params.put("field", "view_sql");
                // "get_sql" is the action id that closedCallBack matches.
                FormOpener.showForm(this, "isc_sql_editor", ResManager.loadKDString("SQL编辑", "SQLViewFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]), params, "get_sql");
            }
        }
    }

    /**
     * SQL编辑弹窗关闭后的回调
     *
     * @param e
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String action = e.getActionId();
        if ("get_sql".equals(action)) {
            Object values = e.getReturnData();
            Map<String, Object> params = (Map<String, Object>) values;
            // When no data is returned, the SQL fields are left unchanged.
            if (params != null) {
                this.getModel().setValue("sql_tag", params.get("script"));
                // sql is set after sql_tag, so the remark returned by the dialog is the final sql
                // value even though a sql_tag change also rewrites sql.
                this.getModel().setValue("sql", params.get("remark"));
                this.getModel().setValue("view_sql_editor", params.get("remark"));
                this.getView().updateView("sql_tag");
                this.getView().updateView("sql");
                this.getView().updateView("view_sql_editor");
            }
        }
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {

        Object id = this.getView().getFormShowParameter().getCustomParams().get("QUERY_ID");
        Object fields = this.getView().getFormShowParameter().getCustomParams().get("fields");
        Map<String, Object> res = new HashMap<String, Object>();
        //返回基本信息
        this.returnBasicInfo(id, res);
        //返回初始化的字段信息
        Map<String, Object> source = CommonUtil.convertToMap(fields, "field");
        this.returnFields(res, source);
        return res;
    }

    private void returnBasicInfo(Object id, Map<String, Object> res) {
        res.put("id", id);
        // The resource itself is described as a STRUCT field whose field is the form number and
        // whose label is the form name.
        res.put("field", D.s(this.getModel().getValue("number")));
        res.put("label", D.s(this.getModel().getValue("name")));
        res.put("data_type", "STRUCT");
        res.put("sql", D.s(this.getModel().getValue("sql")));
        res.put("sql_tag", D.s(this.getModel().getValue("sql_tag")));
        res.put("digest_format", D.s(this.getModel().getValue("digest_format")));
    }

    @SuppressWarnings("unchecked")
    private void returnFields(Map<String, Object> res, Map<String, Object> source) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fields");
        LinkedList<Map<String, Object>> fields = new LinkedList<>();
        for (DynamicObject entry : entryEntity) {
            String field_name = D.s(entry.get("field"));
            Object o = source.get(field_name);
            Map<String, Object> field = new HashMap<String, Object>();
            //字段ID取原字段中对应的ID，如果原字段中没有就重新生成
            if (o != null) {
                field.put("id", ((Map) o).get("id"));
            } else {
                field.put("id", IDService.get().genLongId());
            }

            field.put("field", D.s(entry.get("field")));
            field.put("data_type", D.s(entry.get("data_type")));
            field.put("label", D.s(entry.get("label")));

            // Flags are added only when true, so false flags are absent from the field map.
            CommonUtil.putIfValueIsTrue(entry.get("is_required"), field, "is_required");
            CommonUtil.putIfValueIsTrue(entry.get("is_primary_key"), field, "is_primary_key");
            CommonUtil.putIfValueIsTrue(entry.get("is_private"), field, "is_private");

            fields.add(field);
        }
        res.put("fields", fields);
    }


    /**
     * 保存时做必填性校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object src = args.getSource();
        if (src instanceof EntityOperate && "save".equals(((EntityOperate) src).getOperateKey())) {
            DynamicObjectCollection fields = this.getModel().getEntryEntity("fields");
            // i is 1-based for the row numbers shown in messages, and the row is read at index i -
            // 1.
            for (int i = 1; i <= fields.size(); i++) {
                DynamicObject entry = fields.get(i - 1);
                //字段名称是否为空
                String field = D.s(entry.get("field"));
                if (field == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("【字段】分录第 %s 行：字段名为空，请填写字段名。", "SQLViewFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]), i));
                    args.setCancel(true);
                    // Checking stops at the first bad row, so only one notification is shown.
                    return;
                }
                //数据类型是否为空
                String data_type = D.s(entry.get("data_type"));
                if (data_type == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("【字段】分录第 %s 行：数据类型为空，请填写数据类型。", "SQLViewFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]), i));
                    args.setCancel(true);
                    return;
                }
            }

            // The duplicate-name check runs only after every row has a name and a data type.
            if (CustomFunctionUtil.isEntryDuplicate("fields", "field", this.getModel(), this.getView())) {
                args.setCancel(true);
            }
        }
    }

    /**
     * sql_tag 变化时，用截断后的内容同步 sql
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // 当值发生了变化 那就更新一下数据
        if ("sql_tag".equals(name) && e.getChangeSet().length > 0) {
            this.getModel().setValue("sql", StringUtil.trim(D.s(this.getModel().getValue("sql_tag")), 255));
            this.getView().updateView("sql");
        }
    }

    /**
     * 按导入参数绑定数据
     *
     * @param res
     * @return res
     */
    private Map<String, Object> bindDataByImport(Map<String, Object> res) {

        //新增界面绑定 导入数据源/数据模型
        if (D.x(this.getView().getFormShowParameter().getCustomParams().get("IsByImport_addNew"))) {
            Object meta_Info = this.getView().getFormShowParameter().getCustomParams().get("meta_Info");
            if (meta_Info instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) meta_Info;
                this.getModel().setValue("number", map.get("number"));
                this.getModel().setValue("name", map.get("name"));
                this.getModel().setValue("remark", map.get("remark"));
            }
        }//更新界面绑定 导入数据源/数据模型
        else if (D.x(this.getView().getFormShowParameter().getCustomParams().get("IsByImport_update"))) {
            Object importMeta_details = this.getView().getFormShowParameter().getCustomParams().get("importMeta_details");
            if (importMeta_details instanceof Map) {
                res = (Map<String, Object>) importMeta_details;
            }
        }
        return res;
    }

}
