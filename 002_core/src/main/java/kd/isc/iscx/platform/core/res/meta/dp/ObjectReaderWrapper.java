/*
 * Wraps an ObjectReader of maps: each row read is narrowed to the given struct schema. It reports
 * a fixed total count and returns the fixed description from toString, and close is passed through
 * to the inner reader.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

final class ObjectReaderWrapper implements ObjectReader<Map<String, Object>> {
	private final int total;
	private final ObjectReader<? extends Map<String, Object>> reader;
	private String description;
	private StructSchema outputType;

	ObjectReaderWrapper(int total, ObjectReader<? extends Map<String, Object>> reader, StructSchema outputType, String description) {
		this.total = total;
		this.reader = reader;
		this.description = description;
		this.outputType = outputType;
	}

	public int getTotalCount() {
		return this.total;
	}

	public Map<String, Object> read() {
		return (Map<String, Object>) this.outputType.narrow(this.reader.read());
	}

	public void close() {
		this.reader.close();
	}

	public String toString() {
		return this.description;
	}
}
