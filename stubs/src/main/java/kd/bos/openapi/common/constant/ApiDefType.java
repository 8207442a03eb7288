// Stand-in for the host platform's ApiDefType: how a custom open API is defined.
package kd.bos.openapi.common.constant;

public enum ApiDefType {
	WSDL;

	/**
	 * The code kept in openapi_customapi.apideftype.
	 */
	public String getCode() {
		return name();
	}
}
