// Stand-in for the base platform's ExecuteUpdate (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.connector.s;

public class ExecuteUpdate {
	public ExecuteUpdate(boolean flag) {
		throw new UnsupportedOperationException();
	}
}
