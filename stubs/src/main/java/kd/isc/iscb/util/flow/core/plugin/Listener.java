// Replacement for the base platform's flow-engine listener: called when its event fires on a node.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface Listener {
	void execute(Execution e);
}
