// Stand-in for the host platform's DataType (signatures only until its issue gives it behaviour).
package kd.bos.openapi.common.constant;

public enum DataType {
	LONG, STRUCT;

	public String type() {
		throw new UnsupportedOperationException();
	}

	public Object defaultValue() {
		throw new UnsupportedOperationException();
	}
}
