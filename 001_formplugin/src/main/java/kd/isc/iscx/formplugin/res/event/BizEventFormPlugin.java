/*
 * Edits a business-event resource, in which the user picks an entity, chooses one of that entity's
 * events from a combo, and builds the select_fields grid of fields. The event combo items are
 * rebuilt from the entity's merged resource details before data is bound and again whenever the
 * entity changes. Changing from one entity to another also clears the chosen event. Fields reach
 * the grid in one of two ways: the auto_fill operation loads all of them at once, or the field
 * picker form is opened from a field_name cell. The picker's result returns through closedCallBack
 * under action get_fields, with the target row carried in customData.
 */
package kd.isc.iscx.formplugin.res.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * Implements CellClickListener so that double-clicking a field_name cell in select_fields opens
 * the field picker for that row; single clicks are ignored.
 */
public class BizEventFormPlugin extends AbstractResourceEditorFormPlugin implements CellClickListener {
    @Override
    protected String getResourceType() {
        return "EventModel.BizEvent";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "entity");
        EntryGrid selectors = (EntryGrid) getView().getControl("select_fields");
        selectors.addCellClickListener(this);
        // Registering field_name as a click control routes its clicks to click(), which opens the
        // picker for the first selected grid row.
        addClickListeners(new String[]{"field_name"});
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilds the event combo items from the entity_id value before the model is bound; when
        // that id is 0 or less, initEventCombo leaves the combo as it is.
        long entityId = getModel().getDataEntity().getLong("entity_id");
        initEventCombo(entityId);
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the auto_fill operation is handled; any Throwable from autofill is shown as an
        // error message on the view rather than propagated.
        if ("auto_fill".equals(args.getOperateKey())) {
            try {
                autofill();
            } catch (Throwable e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    /**
     * Replaces the whole select_fields entry with every field Util.getAllFields returns for the
     * chosen entity, converted against the current entries, then refreshes the grid; with an
     * entity id of 0 only a tip is shown.
     */
    private void autofill() {
        long entityId = D.l(getModel().getValue("entity_id"));
        if (entityId != 0) {
            List<Map<String, Object>> fields = Util.getAllFields(entityId);
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("select_fields");
            getModel().setValue("select_fields", ResourceEditorUtil.toObjectCollection(entries, fields));
            getView().updateView("select_fields");
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择单据实体模型。", "BizEventFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change to the entity property resets the event combo; other property changes pass
        // through to the base class only.
        if (name.equals("entity")) {
            resetEventCombo(e);
        }
    }

    private void resetEventCombo(PropertyChangedArgs e) {
        // Only the first change in the set is examined. Switching from entity A to B clears event
        // and loads B's events. Going from empty to B keeps event and loads B. Clearing the entity
        // clears event but leaves the old combo items in place.
        if (e.getChangeSet().length != 0) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (oldValue != null && !oldValue.equals(newValue)) {
                getModel().setValue("event", null);
            }
            if (newValue != null) {
                initEventCombo(newValue.getLong("id"));
            }
        }
    }

    private void initEventCombo(long resId) {
        if (resId > 0) {
            // Loads the runtime resource record by id from iscx_resource_rtm and merges its
            // details to get the events list.
            DynamicObject res = BusinessDataServiceHelper.loadSingle(resId, "iscx_resource_rtm");
            Map<String, Object> details = ResourceUtil.getMergedDetails(res);
            ComboEdit eventCombo = (ComboEdit) getView().getControl("event");
            eventCombo.setComboItems(makeEventComboItems(details));
        }
    }

    /**
     * Each map in the details' events list becomes one item whose value is event_number and whose
     * caption comes from Util.getResourceLabel of the label and number; with no events list the
     * result is an empty item list.
     */
    private List<ComboItem> makeEventComboItems(Map<String, Object> details) {
        List<ComboItem> items = new ArrayList<ComboItem>(10);
        List<Map<String, Object>> events = (List<Map<String, Object>>) details.get("events");
        if (events != null) {
            for (Map<String, Object> event : events) {
                ComboItem item = new ComboItem();
                String eventNumber = D.s(event.get("event_number"));
                String eventLabel = D.s(event.get("event_label"));
                item.setCaption(new LocaleString(Util.getResourceLabel(eventLabel, eventNumber)));
                item.setValue(eventNumber);
                items.add(item);
            }
        }
        return items;
    }

    protected void lockModel() {
        super.lockModel();
        // After the base lock, the entity field is disabled as well.
        getView().setEnable(Boolean.FALSE, new String[]{"entity"});
    }

    /**
     * Empty details leave the model untouched; otherwise entity, event, batch_size and
     * select_fields are restored. In EXTENDS mode entity and event are disabled and the
     * advconbaritemap3 item is hidden, whether or not the details were empty.
     */
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        if (!details.isEmpty()) {
            // A non-empty details map must hold an entity map here, since its id is read without a
            // check.
            model.setValue("entity", ((Map) details.get("entity")).get("id"));
            model.setValue("event", details.get("event"));
            model.setValue("batch_size", details.get("batch_size"));
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("select_fields");
            model.setValue("select_fields", ResourceEditorUtil.toObjectCollection(entries, (List<Map<String, Object>>) details.get("select_fields")));
        }
        if (EditorMode.EXTENDS == mode) {
            getView().setEnable(Boolean.FALSE, new String[]{"entity", "event"});
            getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap3"});
        }
    }

    /**
     * The same entity map is stored under both the entity and data_model keys, and the grid is
     * converted to a plain list so the details hold only maps and lists.
     */
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        DynamicObject data_provider = (DynamicObject) model.getValue("entity");
        details.put("entity", ResourceEditorUtil.toMap(data_provider));
        details.put("data_model", ResourceEditorUtil.toMap(data_provider));
        details.put("event", model.getValue("event"));
        details.put("batch_size", model.getValue("batch_size"));
        details.put("select_fields", ResourceEditorUtil.toList((DynamicObjectCollection) model.getValue("select_fields")));
        return details;
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        // do nothing
    }

    /**
     * The first selected row of select_fields becomes the row the picked field will fill.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("field_name".equals(key)) {
            EntryGrid grid = (EntryGrid) getControl("select_fields");
            int selectRow = grid.getSelectRows()[0];
            long entityId = getModel().getDataEntity().getLong("entity_id");
            openSelectFieldForm(selectRow, entityId);
        }
    }

    /**
     * Unlike click(), a double-click uses the row that was clicked, not the grid selection.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("field_name".equals(fieldKey)) {
            int selectRow = cellClickEvent.getRow();
            long entityId = getModel().getDataEntity().getLong("entity_id");
            openSelectFieldForm(selectRow, entityId);
        }
    }

    /**
     * With no entity (id 0) a tip shows for 5000 ms. Otherwise iscx_res_field_select opens with
     * the entity id as resourceId and the row inside customData, and the get_fields action id
     * routes the result back to closedCallBack.
     */
    private void openSelectFieldForm(int selectRow, long entityId) {
        if (entityId == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择单据实体模型。",
                            "BizEventFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]),
                    5000);
        } else {
            Map<String, Object> param = new HashMap<String, Object>();
            Map<String, Object> customData = new HashMap<String, Object>();
            customData.put("row", selectRow);
            param.put("customData", customData);
            param.put("resourceId", entityId);
            FormOpener.showForm(this, "iscx_res_field_select",
                    ResManager.loadKDString("选择字段",
                            "BizEventFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]),
                    param, "get_fields");
        }
    }

    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        try {
            if (action.equals("get_fields")) {
                Object returnData = closedCallBackEvent.getReturnData();
                setFields(returnData);
            }
        } catch (Throwable e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Only a non-empty List result changes the grid; any other result, null included, is ignored.
     */
    private void setFields(Object returnData) {
        if (returnData instanceof List) {
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("select_fields");
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (dataList.size() > 0) {
                updateSelectorEntryByDataList(entries, dataList);
                getView().updateView("select_fields");
            }
        }
    }

    /**
     * The target row comes only from the customData map in the first returned record; without that
     * map nothing changes. A single field fills the target row in place. Several fields are
     * appended as new rows, and the target row is removed first if its field_name is empty.
     * Example: if row 2 is blank and the picker returns new fields a and b, row 2 is removed and a
     * and b are appended at the end.
     */
    private void updateSelectorEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
        Map<String, Object> firstRecord = dataList.get(0);
        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {
            int index = D.i(((Map) customData).get("row"));
            Set<String> fieldSet = getExistedFieldSet(entries);
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet);
            } else {
                DynamicObject entry = getModel().getEntryRowEntity("select_fields", index);
                if (StringUtil.isEmpty(entry.getString("field_name"))) {
                    entries.remove(index);
                }
                updateSelectors(entries, dataList, fieldSet);
            }
        }
    }

    /**
     * Adds one row with a freshly generated id for each returned field whose fullnumber is not
     * already in fieldSet; fields already present are skipped silently.
     */
    private void updateSelectors(DynamicObjectCollection entries, List<Map<String, Object>> dataList, Set<String> fieldSet) {
        for (Map<String, Object> dataMap : dataList) {
            Object field = dataMap.get("fullnumber");
            if (!fieldSet.contains(field)) {
                DynamicObject entry = entries.addNew();
                entry.set("id", ID.genLongId());
                entry.set("field_name", field);
                entry.set("data_type", dataMap.get("type"));
                entry.set("field_label", dataMap.get("fulllabel"));
            }
        }
    }

    /**
     * Gathers the non-null field_name of every row so picked fields can be checked for duplicates.
     */
    private Set<String> getExistedFieldSet(DynamicObjectCollection selectors) {
        Set<String> fieldSet = new HashSet<String>();
        for (DynamicObject selector : selectors) {
            String field = D.s(selector.get("field_name"));
            if (field != null) {
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }

    /**
     * Overwrites the target row with the picked field and a new id. If the field is already in any
     * row, including the target row itself, the row is left as it is and a tip naming the field is
     * shown.
     */
    private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");
        if (!fieldSet.contains(field)) {
            DynamicObject entry = getModel().getEntryRowEntity("select_fields", index);
            entry.set("id", ID.genLongId());
            entry.set("field_name", field);
            entry.set("data_type", dataMap.get("type"));
            entry.set("field_label", dataMap.get("fulllabel"));
        } else {
            getView().showTipNotification(String.format(ResManager.loadKDString("字段【%s】已存在。", "BizEventFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]), field));
        }
    }

    /**
     * Every event editor in this package returns true here and event_model_id from getUsedField.
     */
    @Override
    protected boolean isUsedInTrigger() {
        return true;
    }

    @Override
    protected String getUsedField() {
        return "event_model_id";
    }

}
