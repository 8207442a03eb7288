// Stand-in for the base platform's EventBindingUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.connector;

public class EventBindingUtil {
	public static enum TriggerType {
		DataFlowTrigger;
	}
}
