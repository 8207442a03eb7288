// Replacement for the base platform's Aggregation: an aggregate function of a field-mapping entry over the values a source path gives.
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

public interface Aggregation {
	/**
	 * The aggregate of the value (an array or collection of the values of the rows, nested for
	 * deeper paths, or one value) of the source record.
	 */
	Object calc(Object value, Map<String, Object> src);

	/**
	 * Whether the aggregate is taken before the value conversion, or can't be joined with one.
	 */
	Aggregation.RunAt runAt();

	public enum RunAt {
		BEFORE_VALUE_CONVERT, WITHOUT_VALUE_CONVER;
	}
}
