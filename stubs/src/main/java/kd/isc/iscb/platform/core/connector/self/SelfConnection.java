// Stand-in for the base platform's SelfConnection (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector.self;

public class SelfConnection {
	public SelfConnection() {
	}
}
