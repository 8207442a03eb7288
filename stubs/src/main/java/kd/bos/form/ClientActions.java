// Stand-in for the host platform's ClientActions: builders of the actions a view sends to its client.
package kd.bos.form;

public class ClientActions {
	public static RowStyleBuilder createRowStyleBuilder() {
		return new RowStyleBuilder();
	}
}
