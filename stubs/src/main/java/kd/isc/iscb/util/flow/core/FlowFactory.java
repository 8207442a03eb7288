// Stand-in for the base platform's FlowFactory (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

public class FlowFactory {
	public FlowBuilder newInstance(String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
