// Stand-in for the base platform's TableAction (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.connector;

public enum TableAction {
	_SAVE;
}
