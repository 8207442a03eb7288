// Stand-in for the host platform's ClientActions (signatures only until its issue gives it behaviour).
package kd.bos.form;

public class ClientActions {
	public static RowStyleBuilder createRowStyleBuilder() {
		throw new UnsupportedOperationException();
	}
}
