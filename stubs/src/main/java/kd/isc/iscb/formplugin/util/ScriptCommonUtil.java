// Replacement for the base platform's ScriptCommonUtil: the form id of the script editor.
package kd.isc.iscb.formplugin.util;

public class ScriptCommonUtil {
	public static final String SCRIPT_EDITOR = "isc_script_editor";

	public static String getEditor() {
		return SCRIPT_EDITOR;
	}
}
