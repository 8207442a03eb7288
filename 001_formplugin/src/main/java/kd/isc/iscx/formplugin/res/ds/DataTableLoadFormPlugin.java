/*
 * Concrete editor for "DataLoad.TableAction" resources built on DataLoaderFormPlugin. It adds an
 * "output" model viewer and binds batch_size, data_action, the data models and fields from the
 * resource details, collecting the same keys when the resource is saved. A "save" operation is
 * cancelled unless at least one field row is marked as a candidate key. In EXTENDS mode the model
 * selectors and data_action are disabled and a toolbar item is hidden.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class DataTableLoadFormPlugin extends DataLoaderFormPlugin {
    @Override
    protected String getResourceType() {
        return "DataLoad.TableAction";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "output");
    }

    /**
     * The parent handles "checkandsave" first; the operation key is compared case-insensitively
     * with "save".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equalsIgnoreCase(operationKey)) {
            checkCandidateKeys(args, getModel(), getView());
        }
    }

    /**
     * Returns at the first row flagged is_candidate_key. An empty grid or one with no flagged row
     * cancels the operation and shows a tip. The method is static and package-visible, so it
     * depends only on its arguments.
     */
    static void checkCandidateKeys(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
        // 判断是否有候选键
        DynamicObjectCollection fields = model.getDataEntity(true).getDynamicObjectCollection("fields");
        for (DynamicObject field : fields) {
            if (D.x(field.get("is_candidate_key"))) {
                return;
            }
        }
        // 没有设置候选键，提示报错
        args.setCancel(true);
        view.showTipNotification(ResManager.loadKDString("请设置候选键", "DataTableLoadFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
    }

    /**
     * Disables both the input and the output model selectors.
     */
    @Override
    protected void lockModel() {
        // 锁定输入和输出模型
        getView().setEnable(Boolean.FALSE, "input", "output");
    }

    /**
     * The parent first loads the field rows. The data models are then bound, and the default
     * output model is set before the optional settings. A null batch_size or data_action keeps the
     * form's current value.
     */
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        super.bindResourceDetails(details, mode);
        IDataModel model = getModel();
        ScriptEditorUtil.bindDataModel2(details, model);
        // 设置默认输出模型
        DataLoadUtil.setDefaultOutputModel(getModel());
        Object batchSize = details.get("batch_size");
        if (batchSize != null) {
            model.setValue("batch_size", D.i(batchSize));
        }
        Object dataAction = details.get("data_action");
        if (dataAction != null) {
            model.setValue("data_action", dataAction);
        }
        if (EditorMode.EXTENDS == mode) {
            getView().setEnable(Boolean.FALSE, "input", "output", "data_action");
            getView().setVisible(Boolean.FALSE, "advconbaritemap5");
        }
    }

    /**
     * Writes the same keys that bindResourceDetails reads, so a saved resource can be bound again
     * without loss.
     */
    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<>();
        ScriptEditorUtil.collectDataModel2(details, model);
        details.put("batch_size", model.getValue("batch_size"));
        details.put("data_action", model.getValue("data_action"));
        details.put("fields", ResourceEditorUtil.toList(model.getEntryEntity("fields")));
        return details;
    }

    /**
     * Replaces the parent's tip so that it asks for a table-structure model.
     */
    protected String getTipMessage() {
        return ResManager.loadKDString("请先选择表结构模型。", "DataTableLoadFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]);
    }
}
