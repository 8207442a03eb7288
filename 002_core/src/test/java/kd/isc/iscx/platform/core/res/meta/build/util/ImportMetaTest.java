/*
 * Builds integration-object metadata rows (isc_metadata_schema) in the store, imports one entity
 * as a data model, and checks the struct schema that results. The first test follows the import
 * dialog's calls on ImportMetaToIscxResourceUtil and hands their details to
 * ResEditorUtil.createResource, as the editor does. It then checks that a second import is offered
 * as an update of the same resource and that two bad inputs are refused. The second test calls
 * ModelUtil.createModel directly. Each test must call module() before meta(), because meta()
 * stamps every row with the static group that module() sets.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.EnumSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * C26: an entity's integration metadata is imported as a data model: its references narrowed to
 * their key fields, enums, entries, operations and events; importing it again updates that model.
 */
class ImportMetaTest {
	/**
	 * Primary key of the data source saved by the latest module() call; meta() writes it into each
	 * metadata row's group, so it is shared state between the two helpers.
	 */
	private static long group;

	/**
	 * Saves one metadata row and returns its primary key. Each props entry is "name:type" or
	 * "name:type:schema": "group:REF:bd_group" gives a REF property whose data_schema is bd_group,
	 * while "qty:int" leaves data_schema null. Only a property named "id" is flagged as primary
	 * key.
	 */
	private static long meta(String number, String type, String[] props, String... more) {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		meta.set("number", number);
		meta.set("name", number + " name");
		meta.set("full_name", number);
		meta.set("type", type);
		meta.set("group", group);
		for (String prop : props) {
			String[] p = prop.split(":");
			DynamicObject e = meta.getDynamicObjectCollection("prop_entryentity").addNew();
			e.set("prop_name", p[0]);
			e.set("prop_label", p[0]);
			e.set("data_type", p[1]);
			e.set("data_schema", p.length > 2 ? p[2] : null);
			e.set("is_primary_key", "id".equals(p[0]));
		}
		// The varargs are read as triples of collection, value and label. A collection name
		// starting with "consts" fills const_value and const_label, one starting with "event"
		// fills the event pair, and any other fills op_number and op_label.
		for (int i = 0; i < more.length; i += 3) {
			DynamicObject e = meta.getDynamicObjectCollection(more[i]).addNew();
			String[] keys = more[i].startsWith("consts") ? new String[] { "const_value", "const_label" }
					: more[i].startsWith("event") ? new String[] { "event_number", "event_label" } : new String[] { "op_number", "op_label" };
			e.set(keys[0], more[i + 1]);
			e.set(keys[1], more[i + 2]);
		}
		// save returns the stored primary keys in input order, so the single row's key is element
		// zero.
		return (Long) SaveServiceHelper.save(new DynamicObject[] { meta })[0];
	}

	@SuppressWarnings("unchecked")
	@Test
	void anEntityIsImportedAsAModelAndAgainAsAnUpdateOfIt() {
		DynamicObject module = module("im_erp", "im");
		meta("bd_group", "ENTITY", new String[] { "id:bigint", "number:varchar(30)", "name:varchar(50)", "remark:varchar(90)" });
		meta("unit_kind", "ENUM", new String[0], "consts_entryentity", "W", "weight", "consts_entryentity", "L", "length");
		meta("bd_conv", "ENTITY", new String[] { "qty:int" });
		// bd_unit mixes each kind of property: a reference to bd_group, an enum, an entry list of
		// bd_conv rows, and a reference to bos_org, for which no metadata row is saved here. It
		// also carries one event and one operation.
		long unit = meta("bd_unit", "ENTITY", new String[] { "id:bigint", "number:varchar(30)", "group:REF:bd_group", "kind:ENUM:unit_kind",
				"convs:ENTRIES:bd_conv", "owner:REF:bos_org" }, "event_entryentity", "saved", "Saved", "op_entryentity", "audit", "Audit");

		// No "obj" before the import means no model exists yet for this row. After createResource,
		// the same call returns "tips" naming bd_unit, and getImportUpdateParams points at the
		// created resource id.
		assertNull(ImportMetaToIscxResourceUtil.getImportModal(unit, pk(module)).get("obj"));
		Map<String, Object> params = ImportMetaToIscxResourceUtil.getAddNewParams(unit, pk(module));
		Map<String, Object> info = (Map<String, Object>) params.get("meta_Info");
		Map<String, Object> details = (Map<String, Object>) params.get("importMeta_details");
		// the data-model editor saves what the import dialog hands it
		long id = ResEditorUtil.createResource("DataModel.Entity", (String) info.get("number"), (String) info.get("name"), "", module, details);

		StructSchema schema = ((AbstractDataModel) ResourceUtil.getResource(id)).getDataType();
		assertEquals("id", schema.getPrimaryKey().getName());
		assertEquals("name", schema.findField("group.name").getName());
		// Narrowing keeps the referenced entity's key fields: group.name resolves but group.remark
		// does not.
		assertNull(schema.findField("group.remark"));
		assertEquals("W", ((EnumSchema) schema.getField("kind").getType()).narrow("weight"));
		assertTrue(schema.getField("convs").isMultiple());
		assertEquals("number", schema.findField("owner.number").getName());
		assertEquals("saved", ((List<Map<String, Object>>) details.get("events")).get(0).get("event_number"));
		assertEquals("audit", ((List<Map<String, Object>>) details.get("operations")).get(0).get("operation_number"));

		assertTrue(((String) ImportMetaToIscxResourceUtil.getImportModal(unit, pk(module)).get("tips")).contains("bd_unit"));
		assertEquals(id, ImportMetaToIscxResourceUtil.getImportUpdateParams(unit, pk(module)).get("iscx_resource_ID"));

		// An ENTRIES property whose schema has no metadata row is refused on import, and so is a
		// row of type API.
		long lines = meta("bd_lines", "ENTITY", new String[] { "id:bigint", "rows:ENTRIES:bd_missing" });
		assertThrows(IscBizException.class, () -> ImportMetaToIscxResourceUtil.getAddNewParams(lines, pk(module)));
		long api = meta("bd_api", "API", new String[0]);
		assertThrows(IscBizException.class, () -> ImportMetaToIscxResourceUtil.getAddNewParams(api, pk(module)));
	}

	/** An entity whose integration object has no property rows is imported as a model of no fields. */
	@Test
	void anEntityWithNoPropertiesIsImportedAsAModelOfNoFields() {
		DynamicObject module = module("im_bare", "im_bare");
		long bare = meta("bd_bare", "ENTITY", new String[0]);

		DynamicObject model = ModelUtil.createModel(bare, pk(module));

		assertEquals("bd_bare", model.getString("number"));
		assertEquals(0, ((AbstractDataModel) ResourceUtil.getResource((Long) model.getPkValue())).getDataType().fieldCount());
	}

	/** Signs in, makes the linked database the integration objects belong to, and gives a module catalog to import into. */
	private static DynamicObject module(String database, String prefix) {
		StoreFixture.login();
		LinkedDatabase.connector(database);
		group = DataFlowFixture.save("isc_data_source", database, Map.of("dblink",
				BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[] { new QFilter("number", "=", database) }).getPkValue()));
		return StoreFixture.saveCatalog(prefix + "_mod", CatalogType.Module, StoreFixture.saveCatalog(prefix + "_sys", CatalogType.System,
				StoreFixture.saveCatalog(prefix + "_ind", CatalogType.Industry, null)));
	}

	private static long pk(DynamicObject catalog) {
		return (Long) catalog.getPkValue();
	}
}
