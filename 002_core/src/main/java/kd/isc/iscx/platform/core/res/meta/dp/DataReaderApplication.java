/*
 * Runs a data reader as a flow-node step. It takes the node's input and output maps for the
 * reader, opens a connection from the connector and lets the reader fill the output map in place.
 * Breakpoint events pass to the reader when it supports debugging.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

public final class DataReaderApplication implements Application, DebuggerAction {
	private final Connector connector;
	private final AbstractDataReader reader;
	
	public DataReaderApplication(Connector connector, AbstractDataReader reader) {
		this.connector = connector;
		this.reader = reader;
	}
	
	@Override
	public void compile(VariableScope scope) {}
	
	@Override
	public void invoke(Execution e) {
		Map<String, Object> params = Util.getInputData(e, reader);
		Map<String, Object> output = Util.getOutputData(e, reader);
		// A new connection is opened for each invocation and closed by try-with-resources once
		// doRead returns or throws.
		try (ConnectionWrapper src = connector.getConnection()) {
			reader.doRead(e, src, params, output);
		}
	}

	@Override
	public void onAttachBreakpoint() {
		if(reader instanceof DebuggerAction) {
			((DebuggerAction)reader).onAttachBreakpoint();
		}
	}

	@Override
	public void onDetachBreakpoint() {
		if(reader instanceof DebuggerAction) {
			((DebuggerAction)reader).onDetachBreakpoint();
		}
	}
}
