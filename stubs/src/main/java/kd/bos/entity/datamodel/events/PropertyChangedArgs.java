// Stand-in for the host platform's PropertyChangedArgs (signatures only until its issue gives it behaviour).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
	public ChangeData[] getChangeSet() {
		throw new UnsupportedOperationException();
	}

	public IDataEntityProperty getProperty() {
		throw new UnsupportedOperationException();
	}
}
