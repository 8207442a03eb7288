// Stand-in for the base platform's MicroServiceInvoker (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector.self;

public class MicroServiceInvoker {
	public MicroServiceInvoker() {
	}
}
