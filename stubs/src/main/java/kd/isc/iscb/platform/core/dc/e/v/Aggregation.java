// Stand-in for the base platform's Aggregation (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

public interface Aggregation {
	default Object calc(Object value, Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	default Aggregation.RunAt runAt() {
		throw new UnsupportedOperationException();
	}

	public enum RunAt {
		BEFORE_VALUE_CONVERT, WITHOUT_VALUE_CONVER;
	}
}
