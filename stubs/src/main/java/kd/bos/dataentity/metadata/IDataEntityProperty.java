// Stand-in for the host platform's IDataEntityProperty (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	default LocaleString getDisplayName() {
		throw new UnsupportedOperationException();
	}

	default String getName() {
		throw new UnsupportedOperationException();
	}
}
