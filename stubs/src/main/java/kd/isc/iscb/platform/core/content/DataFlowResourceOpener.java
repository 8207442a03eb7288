// Replacement for the base platform's DataFlowResourceOpener: the extension point through which the base platform opens a data-flow resource in its editor; implementations are found through META-INF/services.
package kd.isc.iscb.platform.core.content;

import kd.bos.form.plugin.AbstractFormPlugin;

public interface DataFlowResourceOpener {
	void openResourceEditor(long id, AbstractFormPlugin form);
}
