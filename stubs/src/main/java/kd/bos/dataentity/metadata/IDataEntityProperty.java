// Stand-in for the host platform's IDataEntityProperty: a named field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	LocaleString getDisplayName();

	String getName();
}
