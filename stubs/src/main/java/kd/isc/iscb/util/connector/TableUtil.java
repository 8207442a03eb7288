// Stand-in for the base platform's TableUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.connector;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.Table;

public class TableUtil {
	public static String generateQuerySingleValueSQL(Table table, String text, Map<String,Object> map, String text2, List<String> list, List<Object> list2, List<Integer> list3) {
		throw new UnsupportedOperationException();
	}

	public static String prepareInsertSQL(Table table, List<String> list) {
		throw new UnsupportedOperationException();
	}
}
