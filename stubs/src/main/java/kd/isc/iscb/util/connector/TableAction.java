// Replacement for the base platform's TableAction: the actions of a table load.
package kd.isc.iscb.util.connector;

public enum TableAction {
	_SAVE;
}
