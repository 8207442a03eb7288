// Stand-in for the host platform's DataEntityPropertyCollection (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	public boolean containsKey(String text) {
		throw new UnsupportedOperationException();
	}

	public IDataEntityProperty get(String text) {
		throw new UnsupportedOperationException();
	}
}
