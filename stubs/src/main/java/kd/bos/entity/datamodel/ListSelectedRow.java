// Stand-in for the host platform's ListSelectedRow (signatures only until its issue gives it behaviour).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	public String getName() {
		throw new UnsupportedOperationException();
	}

	public String getNumber() {
		throw new UnsupportedOperationException();
	}

	public Object getPrimaryKeyValue() {
		throw new UnsupportedOperationException();
	}
}
