/*
 * Creates or reuses a "DataExtract.ReferRead" resource that reads a referenced table for a model.
 * The lookup matches on number, type and the parent of the given catalog, so a match under any
 * sibling catalog is returned as is. When none exists, the details come from the ref_table map.
 * master_field is required and becomes the referenced key. master_ref_field becomes the master's
 * foreign key, with the model's primary key as the fallback. Result fields are built from
 * select_field against the referenced table's model.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

public class XReferRead {

	private String number;

	private String name;

	private DynamicObject catalog;

	private DynamicObject model;

	/**
	 * Keys read: iscx_model, relation_alias, master_field, master_ref_field and select_field.
	 */
	private Map<String, Object> ref_table;

	public XReferRead(String number, String name, DynamicObject catalog,
			DynamicObject model,Map<String, Object> ref_table) {
		this.number = number;
		this.name = name;
		this.catalog = catalog;
		this.model = model;
		this.ref_table = ref_table;
	}

	public DynamicObject build() {
		String type = "DataExtract.ReferRead";
		DynamicObject iscx_model = (DynamicObject)this.ref_table.get("iscx_model");
		// The catalog must have a parent, since its primary key scopes the lookup.
		DynamicObject catalogParent = this.catalog.getDynamicObject("parent");

		QFilter filter = new QFilter("number", QCP.equals, number)
				.and("type",QCP.equals, type)
				.and("catalog.parent.id", QCP.equals, catalogParent.getPkValue());
		DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[] { filter });

		if (object != null) {
			return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
		}else {
			Map<String, Object> details = new HashMap<>(1);
			details.put("data_model", ResEditorUtil.toMap(this.model));
			details.put("batch_size",100);

			details.put("ref_alias",this.ref_table.get("relation_alias"));

			String master_field = D.s(this.ref_table.get("master_field"));
			// A missing master_field stops the build with an IscBizException before anything is
			// created, because ref_pk_field cannot be left empty.
			if(null == master_field){
				throw new IscBizException(ResManager.loadKDString("当前引入集成方案->关系映射：【引用数据表关联字段】为空，不支持快速转换，请将集成方案维护完整。", "XReferRead_0", "isc-iscx-platform-core", new Object[0]));
			}
			details.put("ref_pk_field",master_field);
			String master_ref_field = D.s(this.ref_table.get("master_ref_field"));
			// Without master_ref_field, the model must resolve to a DataComb, and its primary key
			// name is used.
			if (master_ref_field == null) {
				DataComb dataComb = (DataComb)ResourceUtil.getResource(this.model.getLong("id"));
				master_ref_field = dataComb.getDataType().getPrimaryKey().getName();
			}
			details.put("master_fk_field",master_ref_field);

			// select_field must be a List of String names. Each name becomes one result row, with
			// $seq counting from 1 in list order.
			List<String> field = (List<String>) this.ref_table.get("select_field");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(field.size());
			Resource resource = ResourceUtil.getResource(D.l(iscx_model.get("id")));
			int seq = 1;
			for(String s : field) {
				Map<String,Object> map = new HashMap<>(5);
				map.put("field_name",s);
				map.put("field_label",s);
				// The type "unknown" and the raw name as label remain only when the referenced
				// model has no field with this name.
				map.put("data_type","unknown");
				Field fieldOBj = ((AbstractDataModel)resource).getDataType().findField(s);
				if(fieldOBj != null) {
					map.put("data_type",D.s(fieldOBj.getType()));
					map.put("field_label",fieldOBj.getLabel());
				}
				map.put("$seq",seq++);
				map.put("id",D.s(IDService.get().genLongId()));
				list.add(map);
			}
			details.put("result_fields",list);
			return ResEditorUtil.createResourceDynamic(type, this.number, this.name, "", this.catalog, details);
		}

	}
}
