package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/** What the resource editor tests share: a leaf catalog, an editor opened from the resource list, its save, stored resources. */
public final class EditorFixture {
	private EditorFixture() {
	}

	/** A Module catalog under a new industry and system, for the signed-in user. */
	public static DynamicObject module(String prefix) {
		// The home page is opened first so the catalogs belong to the signed-in user.
		FormFixture.home();
		return FormFixture.catalog(prefix + "m", CatalogType.Module,
				FormFixture.catalog(prefix + "s", CatalogType.System, FormFixture.catalog(prefix + "i", CatalogType.Industry, null)));
	}

	/** A Solution catalog under a new scene, for the signed-in user. */
	public static DynamicObject solution(String prefix) {
		FormFixture.home();
		return FormFixture.catalog(prefix + "so", CatalogType.Solution, FormFixture.catalog(prefix + "sc", CatalogType.Scene, null));
	}

	/** The resource list of the menu opens the editor of a new resource in the catalog, as it does once a type is chosen. */
	public static FormView open(String menu, String formId, DynamicObject catalog) {
		FormView list = list(menu);
		Map<String, Object> params = new HashMap<>();
		params.put("catalog", catalog.getPkValue());
		// The editor is shown as a child of the list with the catalog's primary key as a
		// parameter, so it starts in that catalog as it would after a type is chosen.
		FormOpener.showForm(list.getPlugins().get(0), formId, null, params, "refresh_list");
		return list.getChild(formId);
	}

	/** The resource list of the menu, opened from the home page. */
	public static FormView list(String menu) {
		FormView home = FormFixture.home();
		TreeMenuUtil.openResourceList(home, menu);
		return home.getChild("iscx_catalog_for_res_v3");
	}

	/** The user saves the editor; the details of the resource it saved. */
	public static Map<String, Object> save(FormView editor) {
		editor.invokeOperation("save");
		// Return data is a map only after a successful save; otherwise the editor's messages
		// explain why the save failed.
		assertTrue(editor.getReturnData() instanceof Map, editor.getMessages().toString());
		return details((Long) ((Map<?, ?>) editor.getReturnData()).get("id"));
	}

	/** The user saves the editor; the resource it saved, as its parser reads it. */
	public static <T extends Resource> T saved(FormView editor) {
		save(editor);
		// This relies on save having asserted success, because parsed reads the id from the return
		// data.
		return parsed(editor);
	}

	/** The resource the editor saved, as its parser reads it. */
	public static <T extends Resource> T parsed(FormView editor) {
		return ResourceUtil.getResource((Long) ((Map<?, ?>) editor.getReturnData()).get("id"));
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> details(long id) {
		return (Map<String, Object>) Json.toObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag"));
	}

	/** A resource stored with its details, as an editor stores it. */
	public static DynamicObject resource(String type, String number, DynamicObject catalog, Map<String, Object> details) {
		// The number doubles as the name.
		long id = ResEditorUtil.createResourceWithParam(type, number, number, null, catalog, details, new HashMap<>());
		return BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
	}

	/** A row of the entity saved with the values; a list value holds the value maps of an entry's rows. */
	@SuppressWarnings("unchecked")
	public static DynamicObject row(String entity, Map<String, Object> values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		// A list value becomes entry rows. For example, "lines" -> [{"qty":1}] adds one row to the
		// lines entry with qty set to 1.
		values.forEach((k, v) -> {
			if (v instanceof List) {
				((List<Map<String, Object>>) v).forEach(r -> r.forEach(o.getDynamicObjectCollection(k).addNew()::set));
			} else {
				o.set(k, v);
			}
		});
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	/** The reference to a resource that details keep. */
	public static Map<String, Object> ref(DynamicObject resource) {
		// Details refer to another resource by its id alone.
		return Map.of("id", resource.getPkValue());
	}

	/** A data query with no parameters reading the data model, its timestamp the field given. */
	public static DynamicObject query(String number, DynamicObject catalog, DynamicObject output, String tsField) {
		// The input is the preset EMPTY_QUERY_PARAMS, so the query takes no parameters.
		return resource("DataExtract.DataQuery", number, catalog, Map.of("ts_field", tsField, "input", Map.of("id", FlowFixture.EMPTY_QUERY_PARAMS), "output", ref(output)));
	}

	/** The user picks the resource of the number for the field, through the resource selector its F7 opens. */
	public static void pick(FormView editor, String field, String number) {
		((BasedataEdit) editor.getControl(field)).click();
		FormView selector = editor.getChild("iscx_res_select");
		BillList list = selector.getControl("billlistap");
		ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
		for (int i = 0; i < rows.size(); i++) {
			if (number.equals(rows.get(i).getNumber())) {
				list.doubleClickRow(i);
			}
		}
		// If the number is not listed, the selector stays open and the failure lists the rows it
		// did show.
		assertTrue(selector.isClosed(), number + " not in " + rows);
	}

	/** The user clicks the field of the full number (a nested one in the tree node of its parent) in the field picker the editor opened, and confirms. */
	public static void pickField(FormView editor, String fullNumber) {
		FormView picker = editor.getChild("iscx_res_field_select");
		// For a.b.c, the node a.b is clicked first so its nested fields are listed.
		if (fullNumber.contains(".")) {
			((TreeView) picker.getControl("treeviewap")).clickNode(fullNumber.substring(0, fullNumber.lastIndexOf('.')));
		}
		DynamicObjectCollection rows = picker.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < rows.size(); i++) {
			if (fullNumber.equals(rows.get(i).getString("fullnumber"))) {
				((EntryGrid) picker.getControl("entryentity")).clickRow(i);
			}
		}
		picker.invokeOperation("btnok");
		assertTrue(picker.isClosed(), picker.getMessages().toString());
	}

	/** The user selects the rows of the numbers in the list the editor opened (an F7 list), and returns them. */
	public static void pickRows(FormView editor, String formId, String... numbers) {
		FormView picker = editor.getChild(formId);
		BillList list = picker.getControl("billlistap");
		ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
		for (int i = 0; i < rows.size(); i++) {
			// Numbers that are not listed are ignored, and only listed rows are selected.
			if (Arrays.asList(numbers).contains(rows.get(i).getNumber())) {
				list.selectRows(i, true);
			}
		}
		picker.invokeOperation("returndata");
		assertTrue(picker.isClosed(), picker.getMessages().toString());
	}

	/** A data comb: orders (fid, fnumber, fdate) with entries "lines" (fentryid, forder, fqty) and a reference "customer" (fcustid, fname). */
	public static DynamicObject comb(String prefix, DynamicObject catalog) {
		Map<String, Object> comb = new HashMap<>();
		// The comb's main model is orders. lines is an array relation and customer is a single
		// one; each relation refers to its own struct.
		comb.put("data_model", ref(struct(prefix + ".orders", catalog, "fid", "long", "fnumber", "string", "fdate", "datetime")));
		comb.put("relations", List.of(
				Map.of("relation_model", ref(struct(prefix + ".lines", catalog, "fentryid", "long", "forder", "long", "fqty", "int")), "field_alias", "lines", "is_array", true),
				Map.of("relation_model", ref(struct(prefix + ".customer", catalog, "fcustid", "long", "fname", "string")), "field_alias", "customer")));
		return resource("DataModel.DataComb", prefix + ".order", catalog, comb);
	}

	/** A struct data model stored in the catalog: field, data type, ...; the first field is its primary key. */
	public static DynamicObject struct(String number, DynamicObject catalog, String... fields) {
		return resource("DataModel.Struct", number, catalog, model(number, fields));
	}

	/** The details of a flat data model: field, data type, ...; the first field is its primary key. */
	public static Map<String, Object> model(String number, String... fields) {
		List<Map<String, Object>> list = new ArrayList<>();
		// Fields come in pairs, so an odd count fails at fields[i + 1]. Ids are 100, 102, 104 and
		// so on, and only the first field is the primary key.
		for (int i = 0; i < fields.length; i += 2) {
			list.add(Map.of("id", 100 + i, "field", fields[i], "label", fields[i], "data_type", fields[i + 1], "is_primary_key", i == 0));
		}
		// The map is copied into a HashMap because Map.of is immutable, which lets callers add
		// keys.
		return new HashMap<>(Map.of("field", number, "label", number, "data_type", "STRUCT", "fields", list));
	}
}
