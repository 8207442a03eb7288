// Stand-in for the base platform's SelfConnectionFactory (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector.self;

public class SelfConnectionFactory {
	public static Object invokeService(String text, Object[] objectValues) {
		throw new UnsupportedOperationException();
	}
}
