// Stand-in for the base platform's JdbcConnectionWrapper (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector;

public class JdbcConnectionWrapper extends ConnectionWrapper {
	public boolean supportsExecuteCount() {
		throw new UnsupportedOperationException();
	}
}
