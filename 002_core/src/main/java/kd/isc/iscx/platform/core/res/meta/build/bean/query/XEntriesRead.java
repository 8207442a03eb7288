/*
 * Creates or reuses a "DataExtract.EntriesRead" resource that reads an entry table for a model.
 * The lookup matches on number, type and the parent of the given catalog, so a resource in any
 * sibling catalog under that parent is reused. When none exists, the details are built from the
 * entry_table map: alias, sort field, foreign key field and master key field. The result field
 * list comes from select_field, with types and labels resolved against the entry table's own
 * model.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * 分录读取解决方案model
 *
 */
public class XEntriesRead {
	private String number;

	private String name;
	
	private DynamicObject catalog;

	private DynamicObject model;

	/**
	 * Keys read: iscx_model, relation_alias, entry_order_by, master_field, master_ref_field and
	 * select_field.
	 */
	private Map<String, Object> entry_table;

	public XEntriesRead(String number, String name, DynamicObject catalog, DynamicObject model,
			Map<String, Object> entry_table) {
		this.number = number;
		this.catalog = catalog;
		this.model = model;
		this.entry_table = entry_table;
		this.name = name;
	}

	public DynamicObject build() {
		String type = "DataExtract.EntriesRead";
		DynamicObject iscx_model = (DynamicObject)entry_table.get("iscx_model");

		// The catalog must have a parent object, or getPkValue fails with a NullPointerException.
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
			
			details.put("entry_alias",this.entry_table.get("relation_alias"));			
			details.put("entry_sort_field",this.entry_table.get("entry_order_by"));
			details.put("entry_fk_field",this.entry_table.get("master_field"));
			String master_ref_field = D.s(this.entry_table.get("master_ref_field"));
			// When no master reference field is given, the model resource must be a DataComb, and
			// its primary key name is used.
			if (master_ref_field == null) {
				DataComb dataComb = (DataComb)ResourceUtil
						.getResource(this.model.getLong("id"));
				master_ref_field = dataComb.getDataType().getPrimaryKey().getName();
			}
			details.put("master_pk_field",master_ref_field);
			
			// select_field must be a List of String names. Its order sets the $seq values,
			// starting at 1.
			List<String> field = (List<String>) this.entry_table.get("select_field");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(field.size());
			Resource resource = ResourceUtil.getResource(D.l(iscx_model.get("id")));
			int seq = 1;
			for(String s : field) {
				Map<String,Object> map = new HashMap<>(5);
				map.put("field_name",s);
				map.put("field_label",s);
				// The label and type default to the raw name and "unknown", and are replaced only
				// when the entry model has a field with that name.
				map.put("data_type","unknown");
				Field fieldOBj = ((AbstractDataModel)resource).getDataType().findField(s);
				if(fieldOBj != null) {
					map.put("data_type",D.s(fieldOBj.getType()));
					map.put("field_label",fieldOBj.getLabel());
				}
				map.put("$seq",seq++);
				// Ids are stored here as strings.
				map.put("id",D.s(IDService.get().genLongId()));
				list.add(map);
			}
			details.put("result_fields",list);
			return ResEditorUtil.createResourceDynamic(type, this.number, this.name, "", this.catalog, details);
		}

	}
}
