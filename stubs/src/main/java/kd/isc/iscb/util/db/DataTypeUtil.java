// Replacement for the base platform's DataTypeUtil: JDBC type codes of type names, and value types of JDBC type codes.
package kd.isc.iscb.util.db;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Locale;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

public class DataTypeUtil {
	public static final DataType DOUBLE_TYPE = new DataType() {
		@Override
		public Object narrow(Object outerValue) {
			if (outerValue instanceof Double) {
				return outerValue;
			}
			BigDecimal n = D.n(outerValue);
			return n == null ? null : Double.valueOf(n.doubleValue());
		}

		@Override
		public Object forSave(Object innerValue) {
			return narrow(innerValue);
		}

		@Override
		public String toString() {
			return "double";
		}
	};

	/**
	 * The java.sql.Types code of a database or resource type name, in any case; a name that is
	 * not a plain SQL type (REF, STRUCT, ...) gives OTHER.
	 */
	public static int getSqlType(String typeName) {
		switch (typeName.trim().toLowerCase(Locale.ROOT)) {
		case "string":
		case "varchar":
		case "varchar2":
		case "nvarchar":
		case "nvarchar2":
		case "character varying":
		case "ml_string":
		case "enum":
			return Types.VARCHAR;
		case "char":
		case "character":
		case "nchar":
			return Types.CHAR;
		case "text":
		case "longvarchar":
			return Types.LONGVARCHAR;
		case "clob":
		case "nclob":
		case "character large object":
			return Types.CLOB;
		case "int":
		case "integer":
			return Types.INTEGER;
		case "smallint":
			return Types.SMALLINT;
		case "tinyint":
			return Types.TINYINT;
		case "long":
		case "bigint":
			return Types.BIGINT;
		case "decimal":
		case "numeric":
		case "number":
			return Types.DECIMAL;
		case "double":
		case "double precision":
			return Types.DOUBLE;
		case "float":
			return Types.FLOAT;
		case "real":
			return Types.REAL;
		case "boolean":
			return Types.BOOLEAN;
		case "bit":
			return Types.BIT;
		case "date":
			return Types.DATE;
		case "time":
			return Types.TIME;
		case "datetime":
		case "timestamp":
			return Types.TIMESTAMP;
		case "binary":
			return Types.BINARY;
		case "varbinary":
		case "binary varying":
			return Types.VARBINARY;
		case "blob":
		case "binary large object":
			return Types.BLOB;
		default:
			return Types.OTHER;
		}
	}

	static DataType getDataType(int sqlType) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return DataTypes.STRING2;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return DataTypes.INTEGER;
		case Types.BIGINT:
			return DataTypes.LONG;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return DataTypes.DECIMAL;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return DOUBLE_TYPE;
		case Types.BIT:
		case Types.BOOLEAN:
			return DataTypes.BOOLEAN;
		case Types.DATE:
			return DataTypes.DATE;
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return DataTypes.TIME;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DataTypes.DATETIME;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return DataTypes.BINARY;
		default:
			return DataTypes.UNKNOWN;
		}
	}
}
