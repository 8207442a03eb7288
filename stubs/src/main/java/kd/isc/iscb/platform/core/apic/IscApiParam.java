// Replacement for the base platform's IscApiParam: the parameter list of an API that the platform offers, each field narrowing values to its declared type.
package kd.isc.iscb.platform.core.apic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

public class IscApiParam {
	private final List<IscApiParam.Field> fields;

	public IscApiParam(List<IscApiParam.Field> fields) {
		this.fields = new ArrayList<>(fields);
	}

	/** The fields in their order; what the API layer reads and fills. */
	public List<IscApiParam.Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public static class Field {
		private final String name;
		private final String type;
		private final String label;
		private final boolean multiple;
		private final boolean required;
		private final Object defaultValue;

		public Field(String name, String type, String label, boolean multiple, boolean required, Object defaultValue) {
			this.name = name;
			this.type = type;
			this.label = label;
			this.multiple = multiple;
			this.required = required;
			this.defaultValue = defaultValue;
		}

		public String getName() {
			return name;
		}

		/**
		 * Converts the value to the field's type (a list of it when multiple); null gives the
		 * default value. Types other than the scalar ones (structs, references, enums) keep the
		 * value as it is.
		 */
		public Object narrow(Object value) {
			if (value == null) {
				return defaultValue;
			}
			DataType t = scalarType(type);
			return (multiple ? DataTypes.listType(t) : t).narrow(value);
		}

		private static DataType scalarType(String type) {
			switch (type == null ? "" : type) {
			case "string":
			case "varchar":
				return DataTypes.STRING2;
			case "int":
			case "integer":
				return DataTypes.INTEGER;
			case "long":
			case "bigint":
				return DataTypes.LONG;
			case "decimal":
				return DataTypes.DECIMAL;
			case "double":
			case "float":
				return DataTypeUtil.DOUBLE_TYPE;
			case "boolean":
			case "bit":
				return DataTypes.BOOLEAN;
			case "date":
				return DataTypes.DATE;
			case "datetime":
			case "timestamp":
				return DataTypes.DATETIME;
			case "time":
				return DataTypes.TIME;
			default:
				return DataTypes.UNKNOWN;
			}
		}
	}
}
