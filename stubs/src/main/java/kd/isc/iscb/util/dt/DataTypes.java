// Replacement for the base platform's DataTypes: the scalar value types that resources name, and list types over them.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Date;

public class DataTypes {
	public static final DataType BINARY = new ScalarType("binary") {
		@Override
		Object convert(Object value) {
			if (value instanceof byte[]) {
				return value;
			} else if (value instanceof Blob) {
				return D.readBlob((Blob) value);
			}
			return D.s(value).getBytes(D.UTF_8);
		}
	};

	public static final DataType BOOLEAN = new ScalarType("boolean") {
		@Override
		Object convert(Object value) {
			return D.x(value);
		}
	};

	public static final DataType DATE = new ScalarType("date") {
		@Override
		Object convert(Object value) {
			if (value instanceof java.sql.Date) {
				return value;
			}
			Timestamp t = D.t(value);
			return t == null ? null : java.sql.Date.valueOf(t.toLocalDateTime().toLocalDate());
		}
	};

	public static final DataType DATETIME = new ScalarType("datetime") {
		@Override
		Object convert(Object value) {
			return D.t(value);
		}
	};

	public static final DataType DECIMAL = new ScalarType("decimal") {
		@Override
		Object convert(Object value) {
			return D.n(value);
		}
	};

	public static final DataType INTEGER = new ScalarType("int") {
		@Override
		Object convert(Object value) {
			BigDecimal n = D.n(value);
			return n == null ? null : n.intValue();
		}
	};

	public static final DataType LONG = new ScalarType("long") {
		@Override
		Object convert(Object value) {
			BigDecimal n = D.n(value);
			return n == null ? null : n.longValue();
		}
	};

	public static final DataType STRING2 = new ScalarType("string") {
		@Override
		Object convert(Object value) {
			return D.s(value);
		}

		@Override
		public Object narrow(Object outerValue) {
			// text keeps its blanks
			return outerValue == null ? null : convert(outerValue);
		}
	};

	public static final DataType TIME = new ScalarType("time") {
		@Override
		Object convert(Object value) {
			if (value instanceof Time) {
				return value;
			} else if (value instanceof Date || value instanceof Number) {
				return Time.valueOf(D.t(value).toLocalDateTime().toLocalTime());
			}
			String s = D.s(value).trim();
			return s.indexOf('-') < 0 && s.indexOf('/') < 0 ? Time.valueOf(LocalTime.parse(s).withNano(0)) : convert(D.t(s));
		}
	};

	public static final DataType UNKNOWN = new ScalarType("unknown") {
		@Override
		Object convert(Object value) {
			return value;
		}

		@Override
		public Object narrow(Object outerValue) {
			return outerValue;
		}
	};

	public static DataType listType(DataType elementType) {
		return new ListType(elementType);
	}

	/**
	 * A scalar type: null and blank text narrow to null, everything else through convert; the
	 * narrowed value is saved as it is.
	 */
	abstract static class ScalarType implements DataType {
		private final String name;

		ScalarType(String name) {
			this.name = name;
		}

		abstract Object convert(Object value);

		@Override
		public Object narrow(Object outerValue) {
			if (outerValue == null || (outerValue instanceof CharSequence && outerValue.toString().trim().isEmpty())) {
				return null;
			}
			return convert(outerValue);
		}

		@Override
		public Object forSave(Object innerValue) {
			return narrow(innerValue);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
