package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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

	/** A Module catalog under a new industry and system. */
	public static DynamicObject module(String prefix) {
		return FormFixture.catalog(prefix + "m", CatalogType.Module,
				FormFixture.catalog(prefix + "s", CatalogType.System, FormFixture.catalog(prefix + "i", CatalogType.Industry, null)));
	}

	/** A Solution catalog under a new scene. */
	public static DynamicObject solution(String prefix) {
		return FormFixture.catalog(prefix + "so", CatalogType.Solution, FormFixture.catalog(prefix + "sc", CatalogType.Scene, null));
	}

	/** The resource list of the menu opens the editor of a new resource in the catalog, as it does once a type is chosen. */
	public static FormView open(String menu, String formId, DynamicObject catalog) {
		FormView home = FormFixture.home();
		TreeMenuUtil.openResourceList(home, menu);
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		Map<String, Object> params = new HashMap<>();
		params.put("catalog", catalog.getPkValue());
		FormOpener.showForm(list.getPlugins().get(0), formId, null, params, "refresh_list");
		return list.getChild(formId);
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

	/** A flat data model: field, data type, field, data type, ...; the first field is its primary key. */
	public static Map<String, Object> model(String number, String... fields) {
		java.util.List<Map<String, Object>> list = new java.util.ArrayList<>();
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
