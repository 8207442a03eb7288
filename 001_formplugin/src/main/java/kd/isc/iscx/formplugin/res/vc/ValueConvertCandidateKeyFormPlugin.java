/*
 * Edits a resource of type `ValueConvert.AutoMappingRule`, whose details hold a `fields_mapping`
 * list pairing a target column with a source column, plus descriptions and a fixed value. Binding
 * copies that list into the entry grid, and collecting copies the grid back, giving new rows a
 * generated id. Double-clicking a `tar_column` or `src_column` cell opens the field picker for the
 * output or input resource, passing the clicked row index through `customData`. The close callback
 * routes the picked field back through `setFields`, `updateEntryByDataList` and `updateOneRecord`,
 * which write it into that row unless the same column already holds it elsewhere.
 */
package kd.isc.iscx.formplugin.res.vc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class ValueConvertCandidateKeyFormPlugin extends AbstractValueConvertBaseFormPlugin implements CellClickListener {

	@Override
	protected String getResourceType() {
		return "ValueConvert.AutoMappingRule";
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output");
		EntryGrid fields = getControl("fields_mapping");
		fields.addCellClickListener(this);
	}

	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		super.bindResourceDetails(details, mode);
		// The grid is rebuilt from the `fields_mapping` list in the details. `toObjectCollection`
		// clears the rows first, so old rows never mix with the loaded ones.
		getModel().setValue("fields_mapping", this.toObjectCollection((List<Map<String, Object>>) details.get("fields_mapping")));
	}

	private DynamicObjectCollection toObjectCollection(List<Map<String, Object>> selectFields) {
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("fields_mapping");
		entries.clear();
		// A null or empty list leaves the grid empty after the clear above.
		if (!CollectionUtils.isEmpty(selectFields)) {
			for (Map<String, Object> selectField : selectFields) {
				DynamicObject entry = entries.addNew();
				entry.set("id", selectField.get("id"));
				entry.set("tar_column", selectField.get("tar_column"));
				entry.set("tar_desc", selectField.get("tar_desc"));
				entry.set("fixed_value", selectField.get("fixed_value"));
				entry.set("src_column",  selectField.get("src_column"));
				entry.set("src_desc", selectField.get("src_desc"));
			}
		}
		return entries;
	}

	@Override
	protected Map<String, Object> collectResourceDetails() {
		Map<String, Object> details = super.collectResourceDetails();
		details.put("fields_mapping", this.toList(getModel().getEntryEntity("fields_mapping")));
		return details;
	}

	@Override
	protected boolean fieldSelectSingle() {
		return true;
	}

	private List<Map<String, Object>> toList(DynamicObjectCollection selectFields) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (DynamicObject selectField : selectFields) {
			Map<String, Object> map = new HashMap<>();
			// A row whose id is 0, such as one just added in the grid, gets a fresh id from
			// `IDService`. A row loaded with, say, id 42 keeps 42, so ids stay stable across
			// saves.
			long id = D.l(selectField.get("id")) == 0 ? IDService.get().genLongId() : D.l(selectField.get("id"));
			map.put("id", id);
			map.put("tar_column", selectField.get("tar_column"));
			map.put("tar_desc", selectField.get("tar_desc"));
			map.put("fixed_value", selectField.get("fixed_value"));
			map.put("src_column", selectField.get("src_column"));
			map.put("src_desc", selectField.get("src_desc"));
			list.add(map);
		}
		return list;
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		if ("tar_column".equals(fieldKey)) {
			// The field picker needs a resource to list fields from, so double-clicking a target
			// cell before `output_id` is chosen only shows a tip.
			long outputId = getModel().getDataEntity().getLong("output_id");
			if (outputId == 0L) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择目标数据", "ValueConvertCandidateKeyFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> param = new HashMap<>();
			Map<String, Object> customData = new HashMap<>();
			// The clicked row index travels through the dialog as `$row`. `updateEntryByDataList`
			// reads it back from the first returned record to know which row to fill.
			customData.put("$row", cellClickEvent.getRow());
			param.put("customData", customData);
			param.put("resourceId", outputId);
			param.put("single", Boolean.TRUE);
			// The action id `tar_column` lets `closedCallBack` tell which column the returned
			// field belongs to.
			FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "ValueConvertCandidateKeyFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]), param,
					"tar_column");
		} else if ("src_column".equals(fieldKey)) {
			// This mirrors the target branch, but it checks `input_id` and opens the picker on the
			// source resource with the action id `src_column`.
			long inputId = getModel().getDataEntity().getLong("input_id");
			if (inputId == 0L) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择源数据", "ValueConvertCandidateKeyFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> param = new HashMap<>();
			Map<String, Object> customData = new HashMap<>();
			customData.put("$row", cellClickEvent.getRow());
			param.put("customData", customData);
			param.put("resourceId", inputId);
			param.put("single", Boolean.TRUE);
			FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "ValueConvertCandidateKeyFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]), param, "src_column");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String action = closedCallBackEvent.getActionId();
		try {
			// Other action ids are ignored here after the superclass has handled them. Any
			// exception raised while applying the result is shown as a tip instead of propagating.
			if (action.equals("tar_column") || action.equals("src_column")) {
				Object returnData = closedCallBackEvent.getReturnData();
				setFields(returnData, action);
			}
		} catch (Throwable e) {
			getView().showTipNotification(e.getMessage());
		}
	}

	private void setFields(Object returnData, String fieldName) {
		if (returnData instanceof List<?>) {
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("fields_mapping");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;

			// An empty list leaves the grid unchanged and skips the refresh.
			if (dataList.size() > 0) {
				updateEntryByDataList(entries, dataList, fieldName);
				getView().updateView("fields_mapping");
			}
		}
	}

	private void updateEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList, String fieldName) {
		Map<String, Object> firstRecord = dataList.get(0);
		Object customData = firstRecord.get("customData");
		if (customData instanceof Map) {
			int index = D.i(((Map<?, ?>) customData).get("$row"));
			Set<String> fieldSet = getExistedFieldSet(entries, fieldName);
			// Only a result with exactly one record updates a row; a list of two or more changes
			// nothing.
			if (dataList.size() == 1) {
				updateOneRecord(dataList, index, fieldSet, fieldName);
			}
		}
	}

	/**
	 * Gathers the non-null values of one column across all rows, including the row being edited.
	 * Re-picking the value a row already holds therefore counts as a duplicate.
	 */
	private Set<String> getExistedFieldSet(DynamicObjectCollection selectors, String fieldName) {
		Set<String> fieldSet = new HashSet<>();
		for (DynamicObject selector : selectors) {
			String field = D.s(selector.get(fieldName));
			if (field != null) {
				fieldSet.add(field);
			}
		}
		return fieldSet;
	}

	private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet, String fieldName) {
		Map<String, Object> dataMap = dataList.get(0);
		// The field's `fullnumber` is written to the column and its `label` to the matching
		// description. For example, if row 0 already has `src_column` "a.b" and "a.b" is then
		// picked for row 2's source, only the tip appears and row 2 is unchanged. The target
		// column is checked separately.
		Object field = dataMap.get("fullnumber");

		if (!fieldSet.contains(field)) {
			if ("src_column".equals(fieldName)) {
				DynamicObject entry = getModel().getEntryRowEntity("fields_mapping", index);
				entry.set("src_column", field);
				entry.set("src_desc", dataMap.get("label"));
			}
			if ("tar_column".equals(fieldName)) {
				DynamicObject entry = getModel().getEntryRowEntity("fields_mapping", index);
				entry.set("tar_column", field);
				entry.set("tar_desc", dataMap.get("label"));
			}
		} else {
			getView().showTipNotification(String.format(ResManager.loadKDString("字段【%s】已存在。", "ValueConvertCandidateKeyFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]), field));
		}
	}
}
