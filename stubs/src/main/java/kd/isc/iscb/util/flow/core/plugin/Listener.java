// Stand-in for the base platform's Listener (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface Listener {
	default void execute(Execution execution) {
	}
}
