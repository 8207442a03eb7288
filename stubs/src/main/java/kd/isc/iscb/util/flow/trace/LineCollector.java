// Stand-in for the base platform's LineCollector (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.trace;

public enum LineCollector {
	COMMAND_LINE, NODE_LINE;
}
