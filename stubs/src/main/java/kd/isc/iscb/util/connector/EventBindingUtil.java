// Replacement for the base platform's EventBindingUtil: the kinds of triggers that entity events are bound to.
package kd.isc.iscb.util.connector;

public class EventBindingUtil {
	public static enum TriggerType {
		DataFlowTrigger;
	}
}
