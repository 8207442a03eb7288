// Replacement for the base platform's OpenApiField: maps the type names of the data models to the open-API parameter types.
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.openapi.common.constant.DataType;

public class OpenApiField {
	/**
	 * Struct and entries types are structs; the scalar names map to their open-API type; every
	 * other type (enum, reference, multi-language text, binary, time) is passed as text.
	 */
	public static DataType structTypeToOpenApiType(String typeDef) {
		if (typeDef == null) {
			return DataType.STRING;
		}
		switch (typeDef) {
		case "STRUCT":
		case "ENTRIES":
			return DataType.STRUCT;
		case "int":
		case "integer":
			return DataType.INTEGER;
		case "long":
		case "bigint":
			return DataType.LONG;
		case "decimal":
		case "double":
		case "float":
			return DataType.BIGDECIMAL;
		case "boolean":
		case "bit":
			return DataType.BOOLEAN;
		case "date":
			return DataType.DATE;
		case "datetime":
		case "timestamp":
			return DataType.DATETIME;
		default:
			return DataType.STRING;
		}
	}
}
