// Replacement for the host platform's form metadata: reads every classpath file "forms.json" into the forms' plug-ins, controls, operations and list columns, and the apps' menus.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;

/**
 * A file is {"forms": {formId: form}, "apps": {appId: [menu]}}. A form is {"entity": the entity of
 * its model (default: the entity named like the form, if there is one), "plugins": [class names],
 * "controls": {key: "Type [argument]"}, "ops": {key: "type [entry]"}, "columns": [list columns],
 * "list": a form for the list of the form's entity}. Control types are the simple names of the
 * control classes; the argument of a BillList is the entity it lists, of a Tab its page keys
 * ("a,b"). Operation types: save, delete, refresh, new, modify, close, returndata, newentry,
 * insertentry, deleteentry (on the entry named, default the first), enable and disable (through
 * ConnectorUtil) and donothing. A menu is {"id",
 * "parentId", "name", "visible", "form", "billForm", "params"}.
 */
public final class FormMetadata {
	public static final String FILE = "forms.json";
	private static final FormMetadata EMPTY = new FormMetadata(new JSONObject());
	private static volatile Map<String, FormMetadata> forms;
	private static volatile Map<String, JSONArray> apps;

	private final String entity;
	private final List<String> plugins = new ArrayList<>();
	private final Map<String, String> controls = new LinkedHashMap<>();
	private final Map<String, String> ops = new HashMap<>();
	private final List<String> columns = new ArrayList<>();
	private final FormMetadata list;

	private FormMetadata(JSONObject spec) {
		entity = spec.getString("entity");
		if (spec.containsKey("plugins")) {
			plugins.addAll(spec.getJSONArray("plugins").toJavaList(String.class));
		}
		if (spec.containsKey("controls")) {
			for (Map.Entry<String, Object> e : spec.getJSONObject("controls").entrySet()) {
				controls.put(e.getKey(), (String) e.getValue());
			}
		}
		if (spec.containsKey("ops")) {
			for (Map.Entry<String, Object> e : spec.getJSONObject("ops").entrySet()) {
				ops.put(e.getKey(), (String) e.getValue());
			}
		}
		if (spec.containsKey("columns")) {
			columns.addAll(spec.getJSONArray("columns").toJavaList(String.class));
		}
		list = spec.containsKey("list") ? new FormMetadata(spec.getJSONObject("list")) : null;
	}

	/** The form of the id; a form not in the files has no plug-ins and no controls of its own. */
	public static FormMetadata get(String formId) {
		return forms().getOrDefault(formId, EMPTY);
	}

	/** The list form: the list part of the form itself, else of the bill form, else a plain list. */
	public static FormMetadata getList(String formId, String billFormId) {
		FormMetadata own = get(formId);
		if (own.list != null) {
			return own.list;
		}
		FormMetadata bill = get(billFormId);
		return bill.list != null ? bill.list : EMPTY;
	}

	/** The menus of the app, as the files list them. */
	public static JSONArray getMenus(String appId) {
		forms();
		JSONArray menus = apps.get(appId);
		return menus == null ? new JSONArray() : menus;
	}

	public String getEntity() {
		return entity;
	}

	public List<String> getPlugins() {
		return plugins;
	}

	public Map<String, String> getControls() {
		return controls;
	}

	public Map<String, String> getOps() {
		return ops;
	}

	public List<String> getColumns() {
		return columns;
	}

	private static Map<String, FormMetadata> forms() {
		Map<String, FormMetadata> f = forms;
		if (f == null) {
			synchronized (FormMetadata.class) {
				f = forms;
				if (f == null) {
					Map<String, FormMetadata> all = new HashMap<>();
					Map<String, JSONArray> menus = new HashMap<>();
					for (JSONObject file : EntityTypes.readAll(FILE)) {
						JSONObject fs = file.getJSONObject("forms");
						for (String id : fs == null ? Collections.<String> emptySet() : fs.keySet()) {
							all.put(id, new FormMetadata(fs.getJSONObject(id)));
						}
						JSONObject as = file.getJSONObject("apps");
						for (String id : as == null ? Collections.<String> emptySet() : as.keySet()) {
							menus.computeIfAbsent(id, k -> new JSONArray()).addAll(as.getJSONArray(id));
						}
					}
					apps = menus;
					forms = f = all;
				}
			}
		}
		return f;
	}
}
