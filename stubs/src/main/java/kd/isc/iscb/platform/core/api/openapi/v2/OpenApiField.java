// Stand-in for the base platform's OpenApiField (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.openapi.common.constant.DataType;

public class OpenApiField {
	public static DataType structTypeToOpenApiType(String text) {
		throw new UnsupportedOperationException();
	}
}
