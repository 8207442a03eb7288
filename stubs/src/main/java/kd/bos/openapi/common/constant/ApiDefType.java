// Stand-in for the host platform's ApiDefType (signatures only until its issue gives it behaviour).
package kd.bos.openapi.common.constant;

public enum ApiDefType {
	WSDL;

	public String getCode() {
		throw new UnsupportedOperationException();
	}
}
