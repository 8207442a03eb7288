// Stand-in for the base platform's FC (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

public class FC {
	public static FlowFactory getFactory() {
		throw new UnsupportedOperationException();
	}
}
