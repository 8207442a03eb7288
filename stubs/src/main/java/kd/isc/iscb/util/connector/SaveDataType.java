// Replacement for the base platform's SaveDataType: the outcomes of saving one record.
package kd.isc.iscb.util.connector;

public enum SaveDataType {
	FAILED, NOP, UNKNOWN;
}
