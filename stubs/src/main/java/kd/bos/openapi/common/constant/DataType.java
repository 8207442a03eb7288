// Stand-in for the host platform's open-API DataType: the parameter types of a custom open API, with the sample value its documentation shows.
package kd.bos.openapi.common.constant;

import java.math.BigDecimal;

public enum DataType {
	STRING("String", "-"), INTEGER("Integer", 0), LONG("Long", 0L), BIGDECIMAL("BigDecimal", BigDecimal.ZERO),
	BOOLEAN("Boolean", false), DATE("Date", "-"), DATETIME("DateTime", "-"), STRUCT("Struct", "-");

	private final String type;
	private final Object defaultValue;

	DataType(String type, Object defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/**
	 * The type name kept in the API's parameter entries.
	 */
	public String type() {
		return type;
	}

	/**
	 * The sample value; "-" means none.
	 */
	public Object defaultValue() {
		return defaultValue;
	}
}
