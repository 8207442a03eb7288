/*
 * Edits a resource of type `ValueConvert.JavaRule`, copying its `class_name` detail into the form
 * when binding and back into the details map when collecting.
 */
package kd.isc.iscx.formplugin.res.vc;

import java.util.Map;

import kd.isc.iscx.formplugin.res.EditorMode;

public class ValueConvertJavaFormPlugin extends AbstractValueConvertBaseFormPlugin {

	@Override
	protected String getResourceType() {
		return "ValueConvert.JavaRule";
	}

	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		super.bindResourceDetails(details, mode);
		this.getModel().setValue("class_name", details.get("class_name"));
	}

	@Override
	protected Map<String, Object> collectResourceDetails() {
		Map<String, Object> details = super.collectResourceDetails();
		details.put("class_name", this.getModel().getValue("class_name"));
		return details;
	}

	@Override
	protected boolean fieldSelectSingle() {
		return true;
	}

}
