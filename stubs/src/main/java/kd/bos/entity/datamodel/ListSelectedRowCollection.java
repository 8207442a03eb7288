// Stand-in for the host platform's ListSelectedRowCollection (signatures only until its issue gives it behaviour).
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	public Object[] getPrimaryKeyValues() {
		throw new UnsupportedOperationException();
	}
}
