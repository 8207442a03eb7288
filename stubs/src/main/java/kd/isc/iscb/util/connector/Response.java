// Stand-in for the base platform's Response (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.connector;

public class Response {
	public String getErrorMessage() {
		throw new UnsupportedOperationException();
	}

	public Object getId() {
		throw new UnsupportedOperationException();
	}

	public String getType() {
		throw new UnsupportedOperationException();
	}
}
