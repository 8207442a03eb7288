// Replacement for the base platform's DatabaseType: the form that shows a database link of a database type.
package kd.isc.iscb.platform.core.connector;

public class DatabaseType {
	/**
	 * Every database type, the platform's own ("self") included, is shown in the link's own form.
	 */
	public static String getForm(String databaseType) {
		return "isc_database_link";
	}
}
