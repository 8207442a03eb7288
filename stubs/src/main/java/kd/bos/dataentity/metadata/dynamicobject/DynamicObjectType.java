// Stand-in for the host platform's DynamicObjectType (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
	public String getName() {
		throw new UnsupportedOperationException();
	}

	public DataEntityPropertyCollection getProperties() {
		throw new UnsupportedOperationException();
	}

	public DynamicProperty getProperty(String text) {
		throw new UnsupportedOperationException();
	}
}
