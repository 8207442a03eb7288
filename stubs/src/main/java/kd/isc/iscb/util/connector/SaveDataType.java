// Stand-in for the base platform's SaveDataType (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.connector;

public enum SaveDataType {
	FAILED, NOP, UNKNOWN;
}
