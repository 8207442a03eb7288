// Replacement for the base platform's flow-engine entry point.
package kd.isc.iscb.util.flow.core;

public class FC {
	private static final FlowFactory FACTORY = new FlowFactory();

	public static FlowFactory getFactory() {
		return FACTORY;
	}
}
