// Stand-in for the base platform's ListAsReader (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.io;

import java.util.Collection;

public class ListAsReader<T> implements ObjectReader<T> {
	public ListAsReader(Collection<T> collection) {
		throw new UnsupportedOperationException();
	}
}
