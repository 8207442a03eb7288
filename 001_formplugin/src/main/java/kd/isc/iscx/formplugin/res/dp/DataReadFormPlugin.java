/*
 * Editor for "DataExtract.DataRead" resources, built on the shared resource editor base and
 * DataQueryUtil. Loading fills batch_size, the data model fields, filters and result_fields from
 * the details map; saving collects the same keys back. Clicks and double-clicks on filter and
 * result field cells open DataQueryUtil's field picker. Dialog results are routed back by action
 * id. Choosing an output makes it the input too and seeds one equality filter per primary key
 * field, while an input that differs from the output empties the filters.
 */
package kd.isc.iscx.formplugin.res.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * 数据读取编辑
 */
public class DataReadFormPlugin extends AbstractResourceEditorFormPlugin implements CellClickListener {

    @Override
    protected String getResourceType() {
        // Resource type key this editor registers for.
        return "DataExtract.DataRead";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // "output" is the entity, table or view read from; "input" is the query condition
        // parameter model.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output");
        ResourceEditorUtil.bindResourceSelector(this, "output");
        ResourceEditorUtil.bindResourceSelector(this, "input");//查询条件参数

        EntryGrid filters = getControl("filters");
        EntryGrid fields = getControl("result_fields");
        filters.addCellClickListener(this);
        fields.addCellClickListener(this);
        // Clicking these text columns also opens the picker; the target row then comes from the
        // grid selection rather than from a cell event.
        addClickListeners(new String[]{"filter_column", "filter_value_fixed", "field_name"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            // The source is cast to TextEdit; a failed cast or any picker error is reported
            // through the catch below.
            TextEdit source = (TextEdit) evt.getSource();
            String fieldKey = source.getFieldKey();
            int row = DataQueryUtil.getEntryRowIndex(this, fieldKey);
            DataQueryUtil.showFieldSelectForm(this, getModel(), fieldKey, row);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        // An empty details map skips loading, but the extends-mode restrictions below still apply.
        if (!details.isEmpty()) {
            model.setValue("batch_size", details.get("batch_size"));

            ScriptEditorUtil.bindDataModel2(details, model);

            model.setValue("filters", DataQueryUtil.toObjectCollection((List<Map<String, Object>>) details.get("filters"), "filters", model));

            model.setValue("result_fields", DataQueryUtil.toObjectCollection((List<Map<String, Object>>) details.get("result_fields"), "result_fields", model));
        }
        // In EXTENDS mode the source models cannot be changed and auto fill is hidden.
        if (EditorMode.EXTENDS == mode) {
            this.getView().setEnable(false, new String[]{"input", "output"});
            this.getView().setVisible(false, new String[]{"auto_fill"});
        }
    }

    @Override
    protected void lockModel() {
        super.lockModel();
        // Locking also disables the two model selectors, which the base class lock does not cover
        // here.
        this.getView().setEnable(false, new String[]{"input", "output"});
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = this.getModel();
        Map<String, Object> details = new HashMap<>();
        details.put("batch_size", model.getValue("batch_size"));

        ScriptEditorUtil.collectDataModel2(details, model);

        // toList adds a "$seq" to each row and gives rows without an id a generated one.
        details.put("filters", DataQueryUtil.toList(model, "filters"));

        details.put("result_fields", DataQueryUtil.toList(model, "result_fields"));
        return details;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("auto_fill".equals(e.getOperateKey())) {
            // The auto fill operation replaces result_fields with every field of the chosen
            // output.
            DataQueryUtil.autofill(this.getView(), this.getModel());
        }
    }

    /**
     * Single clicks are ignored; only double clicks open the picker.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        try {
            // Uses the event's row directly, so no grid selection is needed.
            DataQueryUtil.showFieldSelectForm(this, getModel(), fieldKey, row);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        try {
            // Every callback first goes to the resource selector handler; entry-name actions then
            // go to setFields and "filter_value_fixed" to setFilterFixedValue. Errors become a tip
            // rather than an error dialog.
            ResourceEditorUtil.closedResourceSelector(this, closedCallBackEvent);
            Object returnData = closedCallBackEvent.getReturnData();
            if (action.equals("filters") || action.equals("result_fields") || action.equals("order_by_fields")) {
                DataQueryUtil.setFields(getModel(), this.getView(), returnData, action);
            } else if ("filter_value_fixed".equals(action)) {
                DataQueryUtil.setFilterFixedValue(getModel(), this.getView(), returnData);
            }
        } catch (Throwable e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("output".equals(e.getProperty().getName())) {
            IDataModel m = this.getModel();
            DynamicObject output = (DynamicObject) m.getValue("output");
            if (output != null) {
                // The input parameter model is set to the same resource as the output.
                m.setValue("input", output);
                AbstractDataModel res = (AbstractDataModel) ResourceUtil.getResource(output.getLong("id"));
                // Each primary key field becomes an "=" filter whose value is its placeholder. For
                // example, key "id" labelled "ID" gives filter_column id, value "<%id%>" and
                // param_label ID. Existing filters are replaced.
                List<Map<String, Object>> filters = new ArrayList<>(4);
                for (Field f : res.getDataType().getPrimaryKeyFields()) {
                    Map<String, Object> filter = new HashMap<>();
                    filter.put("filter_column", f.getName());
                    filter.put("filter_label", f.getLabel());
                    filter.put("filter_compare", "=");
                    filter.put("filter_value_fixed", "<%" + f.getName() + "%>");
                    filter.put("param_label", f.getLabel());
                    filters.add(filter);
                }
                m.setValue("filters", DataQueryUtil.toObjectCollection(filters, "filters", m));
                getView().updateView("filters");
            }
        } else if ("input".equals(e.getProperty().getName())) {
            IDataModel m = this.getModel();
            // Filters are kept only while input_id equals output_id; otherwise the entry is
            // emptied.
            if (!Objects.equals(m.getValue("input_id"), m.getValue("output_id"))) {
                m.setValue("filters", DataQueryUtil.toObjectCollection(Collections.emptyList(), "filters", m));
                getView().updateView("filters");
            }
        }
    }
}
