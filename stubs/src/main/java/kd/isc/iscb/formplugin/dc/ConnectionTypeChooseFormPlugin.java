// Replacement for the base platform's ConnectionTypeChooseFormPlugin: the plug-in of the form that lists the connection types to choose from.
package kd.isc.iscb.formplugin.dc;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConnectionTypeChooseFormPlugin extends AbstractFormPlugin {
	public ConnectionTypeChooseFormPlugin() {
	}
}
