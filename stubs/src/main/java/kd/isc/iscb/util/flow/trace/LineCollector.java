// Replacement for the base platform's flow debugger modes: step by node or by script command.
package kd.isc.iscb.util.flow.trace;

public enum LineCollector {
	COMMAND_LINE, NODE_LINE;
}
