// Stand-in for the base platform's ConnectionTypeChooseFormPlugin (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.dc;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConnectionTypeChooseFormPlugin extends AbstractFormPlugin {
	public ConnectionTypeChooseFormPlugin() {
	}
}
