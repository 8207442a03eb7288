// Stand-in for the base platform's DataFlowRouter (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.mq;

public class DataFlowRouter {
	public static void clearCache() {
		throw new UnsupportedOperationException();
	}
}
