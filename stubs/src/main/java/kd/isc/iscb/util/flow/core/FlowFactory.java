// Replacement for the base platform's flow factory: starts building a flow.
package kd.isc.iscb.util.flow.core;

public class FlowFactory {
	public FlowBuilder newInstance(String id, String title) {
		return new FlowBuilder(id, title);
	}
}
