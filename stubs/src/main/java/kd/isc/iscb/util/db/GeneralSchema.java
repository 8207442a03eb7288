// Stand-in for the base platform's GeneralSchema (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.db;

import java.util.ArrayList;

public class GeneralSchema extends Schema {
	public GeneralSchema(ArrayList<Column> arrayList, String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
