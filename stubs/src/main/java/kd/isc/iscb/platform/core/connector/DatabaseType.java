// Stand-in for the base platform's DatabaseType (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector;

public class DatabaseType {
	public static String getForm(String text) {
		throw new UnsupportedOperationException();
	}
}
