// Stand-in for the host platform's ListSelectedRow: a row of a list, by primary key, number and name.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object pk;
	private final String number;
	private final String name;

	public ListSelectedRow(Object pk, String number, String name) {
		this.pk = pk;
		this.number = number;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public Object getPrimaryKeyValue() {
		return pk;
	}

	@Override
	public String toString() {
		return pk + " " + number + " " + name;
	}
}
