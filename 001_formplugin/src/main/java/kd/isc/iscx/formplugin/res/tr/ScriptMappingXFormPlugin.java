/*
 * Variant of the script-mapping editor for the "DataMapping.ScriptMappingX" resource type: scripts
 * see the models as _srcs and _tars instead of src and tar, run in their own environment, and the
 * saved details also carry batch_size. All other behaviour comes from the parent editor.
 */
package kd.isc.iscx.formplugin.res.tr;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.EditorMode;

public class ScriptMappingXFormPlugin extends ScriptMappingFormPlugin {
	protected String getResourceType() {
		return "DataMapping.ScriptMappingX";
	}

	protected List<String> getScriptContextVariables() {
		return Arrays.asList(new String[] {"_srcs", "_tars", "$tar", "$src", "$this" });
	}

	protected Map<String, String> getDataModelVars() {
		Map vars = new HashMap();
		vars.put("_srcs", "input");
		vars.put("_tars", "output");
		return vars;
	}

	protected String getScriptEnv() {
		return "data_copy_mapping_script_x";
	}

	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		IDataModel model = getModel();
		// Empty details, as for a new resource, leave batch_size at its form value; otherwise it
		// is set before the parent binds the rest.
		if (!details.isEmpty()) {
			model.setValue("batch_size", Integer.valueOf(D.i(details.get("batch_size"))));
		}
		super.bindResourceDetails(details, mode);
	}

	protected Map<String, Object> collectResourceDetails() {
		Map details = super.collectResourceDetails();
		// batch_size is added after the parent has collected its keys.
		details.put("batch_size", getModel().getValue("batch_size"));
		return details;
	}
}
