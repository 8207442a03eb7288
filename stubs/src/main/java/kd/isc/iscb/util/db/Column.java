// Replacement for the base platform's Column: one column of a table or view, read from JDBC metadata.
package kd.isc.iscb.util.db;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

public class Column {
	private final String name;
	private final int sqlType;
	private final String binding;
	private final DataType dataType;

	/**
	 * The metadata holds a row of DatabaseMetaData.getColumns: COLUMN_NAME and DATA_TYPE (a
	 * java.sql.Types code) are used; the index is the column's position. The quote encloses the
	 * name in SQL; null or "" leaves it bare.
	 */
	public Column(Map<String, Object> metadata, int index, String quote) {
		this.name = D.s(metadata.get("COLUMN_NAME"));
		this.sqlType = D.i(metadata.get("DATA_TYPE"));
		this.binding = quote == null ? name : quote + name + quote;
		this.dataType = DataTypeUtil.getDataType(sqlType);
	}

	/**
	 * The name as SQL writes it, quoted.
	 */
	public String getBinding() {
		return binding;
	}

	public DataType getDataType() {
		return dataType;
	}

	public String getName() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	public Object narrow(Object value) {
		return dataType.narrow(value);
	}

	/**
	 * The value in the form a statement parameter of this column takes.
	 */
	public Object toSqlParam(Object value) {
		return dataType.forSave(dataType.narrow(value));
	}
}
