/*
 * Opens the resource viewer for the current record's id once the "view_details" operation
 * completes; other operations get only the default handling.
 */
package kd.isc.iscx.formplugin.res;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

public final class ResourceFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
	
		if ("view_details".equals(event.getOperateKey())) {
			long id = D.l(getModel().getValue("id"));
			ResourceEditorUtil.openResourceViewer(id, this);
		}		
	}
}
