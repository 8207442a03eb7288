// Stand-in for the host platform's ListDataProvider (signatures only until its issue gives it behaviour).
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
	public ListDataProvider() {
	}

	public DynamicObjectCollection getData(int number, int number2) {
		throw new UnsupportedOperationException();
	}
}
