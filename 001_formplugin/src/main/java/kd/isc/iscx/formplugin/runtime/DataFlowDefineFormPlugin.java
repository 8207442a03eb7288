/*
 * Form plugin for data flow definitions that, at listener registration, attaches the shared
 * resource-details viewer under the key "data_flow".
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class DataFlowDefineFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ResourceEditorUtil.bindResourceDetailsViewer(this, "data_flow");
	}

}
