/*
 * Edits a "DataModel.Table" resource: a table number, name and digest format plus a "fields" entry
 * grid with one row per column. bindResourceDetails loads the details into the form, optionally
 * substituting import data, and caches the loaded field list and table id in the form show
 * parameters. collectResourceDetails later reads that cache back to keep existing field ids while
 * rebuilding the details from the grid. Before a save, beforeDoOperation checks each row, rejects
 * duplicate field names and, if no digest format is set, tries to build one from common key
 * columns.
 */
package kd.isc.iscx.formplugin.res.dm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.platform.core.res.meta.build.util.CommonUtil;

/**
 * Form plugin for the table editor; the resource type key below selects which resources it edits.
 */
public class TableFormPlugin extends AbstractResourceEditorFormPlugin {

	@Override
	protected String getResourceType() {
		return "DataModel.Table";
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		// The fields toolbar is shown in every mode except VIEW, so rows can't be added or removed
		// when only viewing.
		this.getView().setVisible(EditorMode.VIEW != mode, new String[] { "fields_toolbarap" });
		// The digest format is read before bindDataByImport runs, so an update import that swaps
		// the details does not change it.
		this.getModel().setValue("digest_format", details.get("digest_format"));
		details = bindDataByImport(details);
		
		// A table with no stored id gets a fresh one here; that id is cached below and reused by
		// collectResourceDetails.
		Object id = details.get("id") != null ? details.get("id") : IDService.get().genLongId();
		Object object = details.get("fields");
		if (object instanceof List) {
			List<Map<String, Object>> fields = (List<Map<String, Object>>) object;
			DynamicObjectCollection fieldsEntries = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("fields");
			// Clearing first keeps rows from piling up if the details are bound again on the same
			// model.
			fieldsEntries.clear();
			for (Map<String, Object> field : fields) {
				setEntryInfo(fieldsEntries, field);
			}
		}
		// Caching the loaded fields and id lets collectResourceDetails match edited rows back to
		// their old field ids.
		this.getView().getFormShowParameter().setCustomParam("fields", details.get("fields"));
		this.getView().getFormShowParameter().setCustomParam("TABLE_ID", id);
		this.getView().cacheFormShowParameter();
		
		FormUtil.setCatalogDisplayName(this.getView(), this.getModel());
	}

	/**
	 * Two import modes, chosen from custom params: add-new copies only number, name and remark
	 * into the model and keeps the details; update replaces the details whole with
	 * "importMeta_details", so its fields and id are used. If the replacement isn't a Map, the
	 * original details stay.
	 */
	private Map<String, Object> bindDataByImport(Map<String, Object> details) {
		if (D.x(this.getView().getFormShowParameter().getCustomParams().get("IsByImport_addNew"))) {
			Object meta_Info = this.getView().getFormShowParameter().getCustomParams().get("meta_Info");
			if (meta_Info instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> info = (Map<String, Object>) meta_Info;
				this.getModel().setValue("number", info.get("number"));
				this.getModel().setValue("name", info.get("name"));
				this.getModel().setValue("remark", info.get("remark"));
			}
		}else if (D.x(this.getView().getFormShowParameter().getCustomParams().get("IsByImport_update"))) {
			Object importMeta_details = this.getView().getFormShowParameter().getCustomParams().get("importMeta_details");
			if (importMeta_details instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) importMeta_details;
				details = map;
			}
		}
		return details;
	}

	/**
	 * Appends one grid row per field map; keys missing from the map are set as null.
	 */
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
	protected Map<String, Object> collectResourceDetails() {
		// Both values come from the show parameters cached in bindResourceDetails, not from the
		// current grid.
		Object id = this.getView().getFormShowParameter().getCustomParams().get("TABLE_ID");
		Object object = this.getView().getFormShowParameter().getCustomParams().get("fields");
		Map<String, Object> details = new HashMap<>();
		returnBasicInfo(id, details);
		// The result is looked up by field name in returnFields to find each field's earlier id.
		Map<String, Object> convertToMap = CommonUtil.convertToMap(object, "field");
		returnFields(details, convertToMap);
		return details;
	}

	/**
	 * The table's number is stored under "field" and its name under "label", with a fixed STRUCT
	 * data type, so the table is described like a structured field.
	 */
	private void returnBasicInfo(Object id, Map<String, Object> details) {
		details.put("id", id);
		details.put("field", D.s((this.getModel().getValue("number"))));
		details.put("label", D.s(this.getModel().getValue("name")));
		details.put("data_type", "STRUCT");
		details.put("digest_format", D.s(this.getModel().getValue("digest_format")));
	}

	private void returnFields(Map<String, Object> details, Map<String, Object> convertToMap) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fields");
		LinkedList<Map<String, Object>> fields = new LinkedList<>();
		for (DynamicObject entry : entryEntity) {
			String field_name = D.s(entry.get("field"));
			// A row keeps its old id only if its field name matches a loaded field; renaming a
			// field, e.g. "code" to "code2", gives it a newly generated id.
			Object oldField = convertToMap.get(field_name);
			Map<String, Object> data = new HashMap<>();
			if (oldField != null) {
				data.put("id", ((Map<String, Object>) oldField).get("id"));
			} else {
				data.put("id", IDService.get().genLongId());
			}
			data.put("field", D.s(entry.get("field")));
			data.put("data_type", D.s(entry.get("data_type")));
			data.put("label", D.s(entry.get("label")));
			// The three flags go through CommonUtil.putIfValueIsTrue instead of being copied
			// directly, unlike the text values above.
			CommonUtil.putIfValueIsTrue(entry.get("is_required"), data, "is_required");
			CommonUtil.putIfValueIsTrue(entry.get("is_primary_key"), data, "is_primary_key");
			CommonUtil.putIfValueIsTrue(entry.get("is_private"), data, "is_private");
			fields.add(data);
		}
		details.put("fields", fields);
	}

	/**
	 * Left empty, so no number is generated here; the number comes from the model, typed in or set
	 * by import.
	 */
	@Override
	protected void generateNumber() {
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object src = args.getSource();
		if (src instanceof EntityOperate) {
			EntityOperate operate = (EntityOperate) src;
			String operateKey = operate.getOperateKey();
			if ("save".equals(operateKey)) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fields");
				// The loop counts from 1 so the tip shows a 1-based row number; a blank field name
				// on the second row reports "2". The first bad row cancels the save and stops the
				// checks.
				for (int i = 1; i <= entryEntity.size(); ++i) {
					DynamicObject entry = entryEntity.get(i - 1);
					if (D.s(entry.get("field")) == null) {
						this.getView()
								.showTipNotification(
										String.format(ResManager.loadKDString("【字段】分录第 %s 行：字段名为空，请填写字段名。",
						                    "TableFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]), i));
						args.setCancel(true);
						return;
					}
					if (D.s(entry.get("data_type")) == null) {
						this.getView()
								.showTipNotification(
										String.format(ResManager.loadKDString("【字段】分录第 %s 行：数据类型为空，请填写数据类型。",
						                    "TableFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]), i));
						args.setCancel(true);
						return;
					}
				}

				// A duplicate field name cancels the save, but the digest check below still runs
				// and may fill the digest format.
				if (CustomFunctionUtil.isEntryDuplicate("fields", "field", this.getModel(), this.getView())) {
					args.setCancel(true);
				}
				chechDigestFormat(entryEntity, args);
			}
		}
	}

	/**
	 * Acts only when the digest format is empty and the grid has rows; with no rows nothing is
	 * checked here. Matching is case-insensitive and keeps the row's own spelling, so "fnumber"
	 * yields "fnumber".
	 */
	private void chechDigestFormat(DynamicObjectCollection entryEntity, BeforeDoOperationEventArgs args) {
		String digest_format = D.s(this.getModel().getValue("digest_format"));
		if (digest_format == null && !entryEntity.isEmpty()) {
			Set<String> df = new HashSet<>();
			for (DynamicObject item : entryEntity) {
				String field = D.s(item.get("field"));
				if ("FNumber".equalsIgnoreCase(field) || "FName".equalsIgnoreCase(field)
						|| "FBillNo".equalsIgnoreCase(field)) {
					df.add(field);
				}
			}
			setDigestFormat(df, args);
		}
	}

	/**
	 * Each found field becomes a "#{name}" placeholder, appended in set order; for rows "FNumber",
	 * "FName" and "amount" the result holds "#{FNumber}" and "#{FName}". With no match the save is
	 * cancelled and the user must set the digest format by hand.
	 */
	private void setDigestFormat(Set<String> df, BeforeDoOperationEventArgs args) {
		if (!df.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String s : df) {
				sb.append("#{");
				sb.append(s);
				sb.append('}');
			}
			this.getModel().setValue("digest_format", sb.toString());
			this.getView().updateView("digest_format");
		} else {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString(
                "摘要字段不允许为空。当前字段详细配置分录无法获取：如名称、编码等常用摘要字段，无法便捷生成摘要字段，请手工配置。",
                "TableFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
		}
	}

}
