// Stand-in for the base platform's Schema (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.db;

public class Schema {
	public Column getField(String text) {
		throw new UnsupportedOperationException();
	}

	public String getQuotedName() {
		throw new UnsupportedOperationException();
	}
}
