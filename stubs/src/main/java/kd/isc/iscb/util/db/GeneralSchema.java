// Replacement for the base platform's GeneralSchema: columns over any SQL source, e.g. a view's subquery with its alias.
package kd.isc.iscb.util.db;

import java.util.ArrayList;

public class GeneralSchema extends Schema {
	/**
	 * The name is the source as SQL writes it after FROM, and is used without quotes.
	 */
	public GeneralSchema(ArrayList<Column> columns, String primaryKey, String name) {
		super(columns, primaryKey, name);
	}
}
