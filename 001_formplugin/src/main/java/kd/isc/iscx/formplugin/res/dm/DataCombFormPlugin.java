/*
 * Edits a "DataModel.DataComb" resource by moving a resource map to and from form fields.
 * bindResourceDetails copies digest_format, the script data and the "relations" entry into the
 * model. collectResourceDetails rebuilds the same keys from the model, so the two methods mirror
 * each other. Property changes keep derived fields in step: picking a data_model copies that
 * model's digest format, and picking a relation_model fills that row's field_alias from the model
 * number. A name change calls generateNumber from the base class. registerListener binds a preview
 * viewer to both model fields.
 */
package kd.isc.iscx.formplugin.res.dm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

public class DataCombFormPlugin extends AbstractResourceEditorFormPlugin {

    @Override
    protected String getResourceType() {
        return "DataModel.DataComb";
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> res, EditorMode mode) {
        IDataModel model = getModel();
        model.setValue("digest_format", res.get("digest_format"));

        //脚本
        ScriptEditorUtil.bindDataModel(res, model);

        //数据关系分录
        DynamicObjectCollection models = (DynamicObjectCollection) model.getValue("relations");
        // The stored "relations" value must be a list of maps; its rows are written into the
        // form's existing entry collection.
        ResourceEditorUtil.toObjectCollection(models, (List<Map<String, Object>>) res.get("relations"));
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {

        //构建前置Map数据
        Map<String, Object> res = new HashMap<String, Object>();

        //获取实体-属性
        IDataModel model = getModel();

        //赋值
        res.put("digest_format", model.getValue("digest_format"));

        //脚本
        ScriptEditorUtil.collectDataModel(res, model);

        //数据关系
        DynamicObjectCollection models = (DynamicObjectCollection) model.getValue("relations");
        // The rows go back as a list of maps under the same key that bindResourceDetails reads, so
        // relations survive a bind followed by a collect.
        res.put("relations", ResourceEditorUtil.toList(models));

        return res;
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        //注册视图绑定，用于预览
        ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model", "relation_model");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        if (propName.equals("data_model")) {
            //【业务模型】属性事件
            dataModelChanged();
        } else if (propName.equals("relation_model")) {
            relationModelChanged(e);
        }else if("name".equals(e.getProperty().getName())){
            generateNumber();
        }
    }

    private void relationModelChanged(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        int count = changeSet.length;

        // A change set can hold several rows, for example from a batch fill, and each row gets its
        // own alias at its own row index.
        for(int i = 0; i < count; ++i) {
            ChangeData data = changeSet[i];
            DynamicObject refModel = (DynamicObject)data.getNewValue();
            // When the new value is null, the alias is "", which clears field_alias on that row.
            String alias = this.getAlias(refModel);
            getModel().setValue("field_alias",alias, data.getRowIndex());
        }
    }

    private void dataModelChanged() {
        AbstractDataModel res = getMainDataModel();
        // When data_model is cleared, digest_format is reset to an empty string instead of keeping
        // the previous format.
        getModel().setValue("digest_format", res == null ? "" : res.getDigestFormat());
    }

    /**
     * 取模型编码最后一个“.”之后的部分作为别名
     */
    private String getAlias(DynamicObject model) {
        if (model == null) {
            return "";
        }
        String alias = model.getString("number");
        int lastIndexOf = alias.lastIndexOf('.');
        // Only a dot after position 0 trims the number: "a.b.c" gives "c", "abc" stays "abc", and
        // ".abc" stays ".abc" because lastIndexOf returns 0.
        if (lastIndexOf > 0) {
            alias = alias.substring(lastIndexOf + 1);
        }
        return alias;
    }

    /**
     * 得到主数据模型
     */
    private AbstractDataModel getMainDataModel() {
        DynamicObject model = (DynamicObject) getModel().getValue("data_model");
        return getDataModel(model);
    }

    /**
     * 获取对应的数据模型信息
     */
    private AbstractDataModel getDataModel(DynamicObject model) {
        if (model == null) {
            return null;
        }
        // The resource is loaded by the selected row's id and cast, so the stored resource must be
        // an AbstractDataModel.
        return (AbstractDataModel) ResourceUtil.getResource(model.getLong("id"));
    }

}
