/*
 * Edits an entity data model resource: bindResourceDetails loads a details map into the form, and
 * collectResourceDetails builds an equivalent map back from the form. Nested field definitions are
 * kept as flat rows in treeentryentity, where each row's pid holds its parent's id and top-level
 * rows use pid 0. The row tree is written out by createFieldEntry and read back by grouping rows
 * on pid (coverToMap) and then walking down from pid 0 (returnJson). The resource id lives in the
 * page cache, and the original operation and event lists live in the show parameter, because the
 * save path reads both back. Before a save, the code fills in the digest format, checks reference
 * nodes for primary keys and rejects duplicate field names on the same level; any thrown error
 * cancels the save.
 */
package kd.isc.iscx.formplugin.res.dm;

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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.platform.core.res.meta.build.util.CommonUtil;

/**
 * 实体数据模型的插件
 */
public class EntityFormPlugin extends AbstractResourceEditorFormPlugin implements RowClickEventListener, CellClickListener {
	@Override
	protected String getResourceType() {
		return "DataModel.Entity";
	}

	/**
	 * The digest format is read from the incoming map before bindDataByImport may replace it, so
	 * on an import update the digest still comes from the original map while fields, operations
	 * and events come from the imported one.
	 */
	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		getModel().setValue("digest_format", details.get("digest_format"));

		details = bindDataByImport(details);

		// In VIEW mode the operation, event and field toolbars are hidden, so rows cannot be added
		// from them.
		getView().setVisible(EditorMode.VIEW != mode, "op_toolbarap", "evt_toolbarap", "fields_toolbarap");

		// 保存需要的操作/事件信息
		getView().getFormShowParameter().setCustomParam("operations", details.get("operations"));
		getView().getFormShowParameter().setCustomParam("events", details.get("events"));
		// cellClick reads this flag back and forwards it to the enum editor dialog.
		getView().getFormShowParameter().setCustomParam("dm_readOnly", EditorMode.VIEW == mode);

		// 不用界面编辑，只是补充信息。
		String id = details.get("id") != null ? D.s(details.get("id")) : D.s(IDService.get().genLongId());
		getPageCache().put("ID", id);

		// 填充字段数据
		Long pid = 0L;
		// Top-level fields get pid 0, the same key collectResourceDetails and chechDigestFormat
		// read from.
		Object f = details.get("fields");
		createFieldEntry(pid, f);

		// 填充操作和事件
		setEntries(details, "operations", "operation_number", "operation_label");
		setEntries(details, "events", "event_number", "event_label");

		getView().cacheFormShowParameter();
		FormUtil.setCatalogDisplayName(getView(), getModel());
	}

	/**
	 * 判断是否通过元数据导入进行补录时传值
	 */
	private Map<String, Object> bindDataByImport(Map<String, Object> details) {
		if (D.x(getView().getFormShowParameter().getCustomParams().get("IsByImport_addNew"))) {
			Object meta_Info = getView().getFormShowParameter().getCustomParams().get("meta_Info");
			if (meta_Info instanceof Map) {
				Map<String, Object> info = (Map<String, Object>) meta_Info;
				getModel().setValue("number", info.get("number"));
				getModel().setValue("name", info.get("name"));
				getModel().setValue("remark", info.get("remark"));
			}
		} else if (D.x(getView().getFormShowParameter().getCustomParams().get("IsByImport_update"))) {
			Object importMeta_details = getView().getFormShowParameter().getCustomParams().get("importMeta_details");
			if (importMeta_details instanceof Map) {
				details = (Map<String, Object>) importMeta_details;
			}
		}
		return details;
	}

	/**
	 * The entity name is both the details key and the entry collection key. Existing rows are
	 * cleared only when the value is a List; otherwise the collection is left as it is.
	 */
	private void setEntries(Map<String, Object> details, String entity, String number, String label) {
		Object object = details.get(entity);
		if (object instanceof List) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) object;
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(entity);
			entries.clear();
			for (Map<String, Object> map : list) {
				DynamicObject item = entries.addNew();
				item.set(number, map.get(number));
				item.set(label, map.get(label));
			}
		}
	}

	/**
	 * 递归创建树形分录。
	 */
	private void createFieldEntry(Long pid, Object f) {
		DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");

		if (f instanceof List) {
			List<Map<String, Object>> fields = (List<Map<String, Object>>) f;
			for (Map<String, Object> field : fields) {
				DynamicObject item = treeentryentity.addNew();
				item.set("pid", pid);
				item.set("id", field.get("id"));
				Object data_type = field.get("data_type");
				item.set("field", field.get("field"));
				item.set("label", field.get("label"));
				item.set("data_type", data_type);
				item.set("is_multiple", D.x(field.get("is_multiple")));
				item.set("is_required", D.x(field.get("is_required")));
				item.set("is_primary_key", D.x(field.get("is_primary_key")));
				item.set("is_private", D.x(field.get("is_private")));
				item.set("data_model", field.get("data_model"));

				// Enum values are stored as JSON text; cellClick passes that text to the editor
				// and coverToMap parses it back into a Map.
				Object enum_values = field.get("enum_values");
				if (enum_values != null) {
					item.set("enum_values", Json.toString(enum_values, true));
				}

				Object o = field.get("fields");
				if (o != null && ("REF".equals(data_type) || "ENTRIES".equals(data_type) || "REF(?)".equals(data_type) || "STRUCT".equals(data_type))) {
					createFieldEntry(D.l(field.get("id")), o);
				}
			}
		}
	}

	@Override
	protected Map<String, Object> collectResourceDetails() {
		Map<String, Object> details = new HashMap<String, Object>();

		setBasicInfo(details);

		Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(getModel().getEntryEntity("treeentryentity"));
		returnEntries(details, "operations", "operation_number", "operation_label");
		returnEntries(details, "events", "event_number", "event_label");

		returnJson(details, coverToMap, 0L);

		return details;
	}

	/**
	 * The entity itself is described in the same shape as a field node: field is the number, label
	 * is the name and data_type is fixed to REF.
	 */
	private void setBasicInfo(Map<String, Object> details) {
		String id = D.s(getPageCache().get("ID"));
		String number = D.s(getModel().getValue("number"));
		String name = D.s(getModel().getValue("name"));
		details.put("id", id);
		details.put("field", number);
		details.put("label", name);
		details.put("data_type", "REF");
		details.put("digest_format", D.s(getModel().getValue("digest_format")));
	}

	/**
	 * Rows whose number comes back null are skipped. A row keeps the id of the original entry
	 * whose number matches, and gets a new id otherwise, so renaming an operation or event number
	 * gives it a new id.
	 */
	private void returnEntries(Map<String, Object> details, String entityName, String numberColm, String labelColm) {
		Object pmtObject = getView().getFormShowParameter().getCustomParams().get(entityName);
		Map<String, Object> map = CommonUtil.convertToMap(pmtObject, numberColm);

		DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);

		List<Map<String, Object>> returnValue = new ArrayList<Map<String, Object>>(entryEntity.size());
		for (DynamicObject row : entryEntity) {
			String number = D.s(row.get(numberColm));

			if (number != null) {
				Map<String, Object> data = new HashMap<String, Object>();
				Object value = map.get(number);
				if (value != null) {
					data.put("id", ((Map) value).get("id"));
				} else {
					data.put("id", IDService.get().genLongId());
				}
				data.put(numberColm, number);
				data.put(labelColm, D.s(row.get(labelColm)));
				returnValue.add(data);
			}

		}
		details.put(entityName, returnValue);
	}

	/**
	 * 递归创建Json格式的返回值
	 */
	private void returnJson(Map<String, Object> details, Map<Long, List<Map<String, Object>>> coverToMap, Long pid) {
		List<Map<String, Object>> list = coverToMap.get(pid);

		if (list == null) {
			return;
		}

		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>(list.size());
		for (Map<String, Object> map : list) {
			Object data_type = map.get("data_type");
			if ("REF".equals(data_type)
					|| "ENTRIES".equals(data_type) || "REF(?)".equals(data_type)
					|| "STRUCT".equals(data_type)) {

				Long id = D.l(map.get("id"));
				returnJson(map, coverToMap, id);
			}
			fields.add(map);
		}

		if (!fields.isEmpty()) {
			details.put("fields", fields);
		}
	}

	/**
	 * 将所有分录内容构成一个以父节点ID为键，子节点为值的Map
	 */
	private Map<Long, List<Map<String, Object>>> coverToMap(DynamicObjectCollection entryEntity) {
		Map<Long, List<Map<String, Object>>> struct = new HashMap<Long, List<Map<String, Object>>>();
		for (DynamicObject item : entryEntity) {
			Long pid = item.getLong("pid");

			Map<String, Object> map = new HashMap<String, Object>();
			// The pk value is the same id that createFieldEntry set and that child rows carry as
			// pid, which is what links the groups together.
			map.put("id", item.getPkValue());
			map.put("field", item.getString("field"));
			map.put("label", item.getString("label"));
			map.put("data_type", item.getString("data_type"));
			CommonUtil.putIfValueIsTrue(item.get("is_multiple"), map, "is_multiple");
			CommonUtil.putIfValueIsTrue(item.get("is_required"), map, "is_required");
			CommonUtil.putIfValueIsTrue(item.get("is_primary_key"), map, "is_primary_key");
			CommonUtil.putIfValueIsTrue(item.get("is_private"), map, "is_private");

			// data_model and enum_values are added only when present, so absent values leave no
			// key in the output.
			if(D.s(item.get("data_model"))!=null) {
				map.put("data_model", item.get("data_model"));
			}

			if(D.s(item.get("enum_values"))!=null) {
				map.put("enum_values", (Map) Json.toObject(D.s(item.get("enum_values"))));
			}

			List<Map<String, Object>> list = struct.get(pid);
			if (list == null) {
				List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();

				newList.add(map);
				struct.put(pid, newList);
			} else {
				list.add(map);
			}
		}
		return struct;
	}

	@Override
	public void registerListener(EventObject e) {
		// Cell clicks and row clicks on the field tree are routed to cellClick and entryRowClick.
		super.registerListener(e);
		EntryGrid treeentryentity = (EntryGrid) getView().getControl("treeentryentity");

		treeentryentity.addCellClickListener(this);
		treeentryentity.addRowClickListener(this);
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			// insertentry is allowed only under a container-type row. With no row selected,
			// rowIndex is negative, dataType stays null and the insert is cancelled.
			if ("insertentry".equals(oper.getOperateKey())) {
				// 只有对象类型的节点才能增加子节点，其他类型都不能增加

				int rowIndex = getModel().getEntryCurrentRowIndex("treeentryentity");
				DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
				String dataType = rowIndex >= 0 ? entryEntity.get(rowIndex).getString("data_type") : null;

				if (!"REF".equals(dataType) && !"ENTRIES".equals(dataType)
						&& !"REF(?)".equals(dataType)
						&& !"STRUCT".equals(dataType)) {
					getView().showTipNotification(ResManager.loadKDString("当前选中行：字段数据类型非【单据分录】、【单据引用(F7)】或【结构（字典）】，不能添加子节点。", "EntityFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
					args.setCancel(true);
				}
			} else if ("save".equals(oper.getOperateKey())) {
				// 存在重名
				DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
				try {
					// The grouping is built once for the digest and reference checks. checkRef and
					// the duplicate check cancel through args without throwing, so both can report
					// in one save. Exceptions from setDigestFormat or checkPrimaryKey land in the
					// catch and cancel the save with an error dialog.
					Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(treeentryentity);
					// 摘要字段为空时补充上
					chechDigestFormat(coverToMap);
					// 校验单据引用类型的节点必须包含主键
					checkRef(args, treeentryentity, coverToMap);
					checkDuplicateFromSameLevel(args, CommonUtil.coverToMapWithSeq(treeentryentity));
				} catch (Exception e) {
					FormOpener.showErrorMessage(this.getView(), String.format(ResManager.loadKDString("保存失败，原因为：%s", "EntityFormPlugin_11", "isc-iscx-platform-formplugin", new Object[0]), e.getMessage()), ShowStackTraceUtil.getErrorMsg(e));
					args.setCancel(true);
				}
			}
		}
	}

	/**
	 * 保存时候基础摘要字段为空，进行补充
	 */
	private void chechDigestFormat(Map<Long, List<Map<String, Object>>> coverToMap) {
		String digest_format = D.s(getModel().getValue("digest_format"));
		List<Map<String, Object>> items = coverToMap.get(0L);
		if (digest_format == null && items != null && !items.isEmpty()) {
			Set<String> df = new HashSet<String>();
			for (Map<String, Object> item : items) {
				String field = D.s(item.get("field"));
				if ("number".equalsIgnoreCase(field)
						|| "name".equalsIgnoreCase(field)
						|| "billno".equalsIgnoreCase(field)
						|| "FNumber".equalsIgnoreCase(field)
						|| "FName".equalsIgnoreCase(field)
						|| "FBillNo".equalsIgnoreCase(field)) {
					df.add(field);
				}
			}

			setDigestFormat(df);
		}
	}

	/**
	 * 将基础摘要字段写到摘要字段digest_format上
	 */
	private void setDigestFormat(Set<String> df) {
		if (!df.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String s : df) {
				sb.append("#{").append(s).append('}');
			}

			getModel().setValue("digest_format", sb.toString());
			getView().updateView("digest_format");
		} else {
			throw new IscBizException(ResManager.loadKDString("摘要字段不允许为空。当前字段详细配置分录无法获取：如名称、编码等常用摘要字段，无法便捷生成摘要字段，请手工配置。", "EntityFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * 同级序号下不能存在相同的字段
	 */
	private void checkDuplicateFromSameLevel(BeforeDoOperationEventArgs args, Map<Long, List<Map<String, Object>>> coverToMap) {
		for (Map.Entry<Long, List<Map<String, Object>>> entry : coverToMap.entrySet()) {
			List<Map<String, Object>> value = entry.getValue();

			Set<String> set = new HashSet<String>();
			Set<String> errorSet = new HashSet<String>();
			Map<String, List<String>> errorSeqs = new HashMap<String, List<String>>();
			for (Map<String, Object> map : value) {
				String field = D.s(map.get("field"));
				if (set.contains(field)) {
					errorSet.add(field);
					List<String> list = errorSeqs.get(field);
					if (list == null) {
						list = new ArrayList<String>();
					}
					list.add(D.s(map.get("seq")));
					errorSeqs.put(field, list);
				} else {
					set.add(field);
				}
			}

			if (errorSet.size() > 0) {
				getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，详细配置分录同层级下存在相同字段名的节点：%1$s，行号：%2$s，请重新配置。", "EntityFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]), errorSeqs.keySet().toString(), errorSeqs.values().toString()), 3000);
				args.setCancel(true);
			}
		}

	}

	/**
	 * All failing reference nodes are gathered into one message, with one "label：field" line per
	 * node, and the save is cancelled.
	 */
	private void checkRef(BeforeDoOperationEventArgs args, DynamicObjectCollection treeentryentity,
						  Map<Long, List<Map<String, Object>>> coverToMap) {
		Map<String, String> xNode = checkRefChild(treeentryentity, coverToMap);
		if (!xNode.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(ResManager.loadKDString("以下节点数据类型为：单据引用(F7)或多类别基础资料，其下级必须有字段定义且必须包含主键字段，请重新配置或删除以下节点：", "EntityFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]));
			for (Map.Entry<String, String> entry : xNode.entrySet()) {
				sb.append("\r\n");
				sb.append(entry.getValue());
				sb.append('：');
				sb.append(entry.getKey());
			}
			getView().showMessage(sb.toString());
			args.setCancel(true);
		}
	}

	/**
	 * Only REF and REF(?) rows are checked; ENTRIES and STRUCT may have any children. A node fails
	 * when it has no child rows or no child marked as primary key. Results are keyed by field, so
	 * two failing nodes with the same field name are listed once.
	 */
	private Map<String, String> checkRefChild(DynamicObjectCollection treeentryentity,
											  Map<Long, List<Map<String, Object>>> coverToMap) {
		Map<String, String> xNode = new HashMap<String, String>();
		for (DynamicObject obj : treeentryentity) {
			// 1.单据引用的节点
			if ("REF".equals(obj.get("data_type")) || "REF(?)".equals(obj.get("data_type"))) {
				List<Map<String, Object>> list = coverToMap.get(D.l(obj.getPkValue()));
				// 2.但没有下级节点
				if (list == null || list.isEmpty()) {
					xNode.put(obj.getString("field"), obj.getString("label"));
				} else {
					if (!checkPrimaryKey(list, obj.getString("field"), obj.getString("label"))) {
						xNode.put(obj.getString("field"), obj.getString("label"));
					}
				}
			}
		}
		return xNode;
	}

	/**
	 * Counts children flagged as primary key. More than one throws at once, which stops checking
	 * the remaining nodes; exactly one returns true.
	 */
	private static boolean checkPrimaryKey(List<Map<String, Object>> list, String field, String label) {
		int pkCount = 0;
		boolean pkExists = false;

		for (Map<String, Object> map : list) {
			if (D.x(map.get("is_primary_key"))) {
				pkExists = true;
				pkCount++;
			}
		}

		if (pkCount > 1) {
			String s = ResManager.loadKDString("节点（%1$s：%2$s）数据类型为：单据引用(F7)或多类别基础资料，其下级包含多个主键字段，请重新配置或删除节点", "EntityFormPlugin_14", "isc-iscx-platform-formplugin", new Object[0]);
			throw new IscBizException(String.format(s, field, label));
		}

		return pkExists;
	}

	/**
	 * 当数据类型由对象变为非对象类型且存在子节点时，提示并取消更改。
	 */
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		if (e.getSource() instanceof FieldEdit) {
			FieldEdit fieldEdit = (FieldEdit) e.getSource();
			if ("data_type".equals(fieldEdit.getKey())) {
				// 新值
				Object newValue = e.getValue();

				// 原值，如果没有下级节点，则不需要判断是否可删除
				DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
				String oldValue = D.s(treeentryentity.get(e.getRowIndex()).get("data_type"));

				// 原来是对象类型，现在是非对象类型，要提示清除所有子节点
				if (!"REF".equals(newValue) && !"ENTRIES".equals(newValue) && !"REF(?)".equals(newValue)
						&& !"STRUCT".equals(newValue)) {
					if ("REF".equals(oldValue) || "ENTRIES".equals(oldValue) || "REF(?)".equals(oldValue)
							|| "STRUCT".equals(oldValue)) {
						int rowIndex = e.getRowIndex();
						Object pkValue = treeentryentity.get(rowIndex).getPkValue();
						// Children are found by comparing this row's pk value with the pid of
						// every row.
						boolean hasChildren = hasChildren(treeentryentity, pkValue);
						if (hasChildren) {
							String tipsType = null;
							if ("ENTRIES".equals(oldValue)) {
								tipsType = ResManager.loadKDString("【单据分录】", "EntityFormPlugin_6", "isc-iscx-platform-formplugin", new Object[0]);
							} else if ("STRUCT".equals(oldValue)) {
								tipsType = ResManager.loadKDString("【结构（字典）】", "EntityFormPlugin_13", "isc-iscx-platform-formplugin", new Object[0]);
							} else {
								tipsType = ResManager.loadKDString("【单据引用(F7)】或【多类别基础资料】", "EntityFormPlugin_7", "isc-iscx-platform-formplugin", new Object[0]);
							}
							getView().showTipNotification(String.format(ResManager.loadKDString("当前节点原数据类型为%s，且已存在下级节点，不允许直接更改为简单值类型，建议删除其下级节点后，重新定义", "EntityFormPlugin_12", "isc-iscx-platform-formplugin", new Object[0]), tipsType));
							getView().updateView("data_type", rowIndex);
							e.setCancel(true);
						}
					}
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String prop = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet.length == 1 && "data_type".equals(prop)) {
			String newValue = D.s(changeSet[0].getNewValue());
			// 可能触发了显示和隐藏
			getView().setVisible("REF".equals(newValue) || "ENTRIES".equals(newValue) || "REF(?)".equals(newValue)
					|| "STRUCT".equals(newValue), "insertentry");
		}
	}

	/**
	 * Linear scan over all rows using equals, so the pk value and pid must be of the same type to
	 * match.
	 */
	private boolean hasChildren(DynamicObjectCollection treeentryentity, Object id) {
		for (DynamicObject entity : treeentryentity) {
			Object pid = entity.get("pid");
			if (id.equals(pid)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 点击行时判断添加行的状态
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");

		int row = evt.getRow();
		// A row index of -1 means no row, so button visibility is left unchanged.
		if(-1 == row) {
			return;
		}

		String dataType = entryEntity.get(row).getString("data_type");
		getView().setVisible("REF".equals(dataType) || "ENTRIES".equals(dataType) || "REF(?)".equals(dataType)
				|| "STRUCT".equals(dataType), "insertentry");
	}

	/**
	 * 单击枚举列时打开枚举编辑对话框
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		if ("enum_values".equals(fieldKey)) {
			int clickEventRow = cellClickEvent.getRow();
			DynamicObject row = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity").get(clickEventRow);
			if (!"ENUM".equals(D.s(row.get("data_type")))) {
				getView().showTipNotification(ResManager.loadKDString("当前配置行非枚举类型，不允许编辑枚举详情。", "EntityFormPlugin_10", "isc-iscx-platform-formplugin", new Object[0]));
				return;
			}

			String enumValues = row.getString("enum_values");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("old_values", enumValues);
			params.put("row_index", clickEventRow);
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			params.put("dm_readOnly", customParams.get("dm_readOnly"));

			FormOpener.showForm(this, "iscx_dm_enum_editor", null, params, "returnEnumValues");
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();

		if ("returnEnumValues".equals(actionId)) {
			if (returnData instanceof Map) {
				Object new_values = ((Map) returnData).get("new_values");

				DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
				int row_index = D.i(((Map) returnData).get("row_index"));
				if (row_index >= 0) {
					DynamicObject dynamicObject = treeentryentity.get(row_index);
					dynamicObject.set("enum_values", Json.toString(new_values, true));
				}
				getView().updateView("treeentryentity");
			}
		}
	}
}
