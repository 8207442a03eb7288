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
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/** What the resource editor tests share: a leaf catalog, an editor opened from the resource list, its save, stored resources. */
public final class EditorFixture {
	private EditorFixture() {
	}

	/** A Module catalog under a new industry and system, for the signed-in user. */
	public static DynamicObject module(String prefix) {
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
		assertTrue(editor.getReturnData() instanceof Map, editor.getMessages().toString());
		return details((Long) ((Map<?, ?>) editor.getReturnData()).get("id"));
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> details(long id) {
		return (Map<String, Object>) Json.toObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag"));
	}

	/** A resource stored with its details, as an editor stores it. */
	public static DynamicObject resource(String type, String number, DynamicObject catalog, Map<String, Object> details) {
		long id = ResEditorUtil.createResourceWithParam(type, number, number, null, catalog, details, new HashMap<>());
		return BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
	}

	/** The reference to a resource that details keep. */
	public static Map<String, Object> ref(DynamicObject resource) {
		Map<String, Object> ref = new HashMap<>();
		ref.put("id", resource.getPkValue());
		return ref;
	}

	/** A data query with no parameters reading the data model, its timestamp the field given. */
	public static DynamicObject query(String number, DynamicObject catalog, DynamicObject output, String tsField) {
		Map<String, Object> details = new HashMap<>();
		details.put("ts_field", tsField);
		details.put("input", ref(BusinessDataServiceHelper.loadSingle(1L, "iscx_resource")));
		details.put("output", ref(output));
		return resource("DataExtract.DataQuery", number, catalog, details);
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
		assertTrue(selector.isClosed(), number + " not in " + rows);
	}

	/** The user clicks the field of the full number (a nested one in the tree node of its parent) in the field picker the editor opened, and confirms. */
	public static void pickField(FormView editor, String fullNumber) {
		FormView picker = editor.getChild("iscx_res_field_select");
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
		comb.put("data_model", ref(resource("DataModel.Struct", prefix + ".orders", catalog, model(prefix + ".orders", "fid", "long", "fnumber", "string", "fdate", "datetime"))));
		comb.put("relations", List.of(
				Map.of("relation_model", ref(resource("DataModel.Struct", prefix + ".lines", catalog, model(prefix + ".lines", "fentryid", "long", "forder", "long", "fqty", "int"))),
						"field_alias", "lines", "is_array", true),
				Map.of("relation_model", ref(resource("DataModel.Struct", prefix + ".customer", catalog, model(prefix + ".customer", "fcustid", "long", "fname", "string"))),
						"field_alias", "customer")));
		return resource("DataModel.DataComb", prefix + ".order", catalog, comb);
	}

	/** A flat data model: field, data type, field, data type, ...; the first field is its primary key. */
	public static Map<String, Object> model(String number, String... fields) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = 0; i < fields.length; i += 2) {
			Map<String, Object> f = new HashMap<>();
			f.put("id", 100 + i);
			f.put("field", fields[i]);
			f.put("label", fields[i]);
			f.put("data_type", fields[i + 1]);
			if (i == 0) {
				f.put("is_primary_key", true);
			}
			list.add(f);
		}
		Map<String, Object> d = new HashMap<>();
		d.put("field", number);
		d.put("label", number);
		d.put("data_type", "STRUCT");
		d.put("fields", list);
		return d;
	}
}
