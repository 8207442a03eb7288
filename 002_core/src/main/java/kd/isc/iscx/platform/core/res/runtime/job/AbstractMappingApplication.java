/*
 * Base class for flow nodes that map data from a source system to a target system through two
 * connectors. The constructor rejects a missing source or target connector before any field is
 * set. Each invoke reads the input and output maps, opens a source connection and then a target
 * connection, and passes both connections and both maps to the subclass. The connections are
 * closed in reverse order. Elapsed time is recorded in a finally block, and any failure is wrapped
 * in a DataFlowException that carries the node and its input data.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public abstract class AbstractMappingApplication implements Application {

	private DataHandler res;

	private Connector $src;

	private Connector $tar;

	protected AbstractMappingApplication(final DataHandler res, final Connector $src, final Connector $tar) {
		checkConnectors(res, $src, $tar);
		this.res = res;
		this.$src = $src;
		this.$tar = $tar;
	}

	/**
	 * The source connector is checked before the target, so when both are null only the source
	 * message is thrown. Each message names the handler res.
	 */
	public static void checkConnectors(final DataHandler res, final Connector $src, final Connector $tar) {
		if ($src == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据流中没有给“%s”指定来源系统的连接器。",
					"AbstractMappingApplication_3", "isc-iscx-platform-core", new Object[0]), res));
		}
		if ($tar == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据流中没有给“%s”指定目标系统的连接器。",
					"AbstractMappingApplication_4", "isc-iscx-platform-core", new Object[0]), res));
		}
	}

	@Override
	public void compile(final VariableScope scope) {
	}

	@Override
	public final void invoke(Execution e) {
		long start = System.currentTimeMillis();
		try {
			innerInvoke(e);
		} finally {
			DataStream.addElapsedTime(e, start);
		}
	}

	private void innerInvoke(Execution e) {
		final Map<String, Object> src = Util.getInputData(e, res);
		final Map<String, Object> tar = Util.getOutputData(e, res);
		try {
			// Nested try-with-resources closes the target connection before the source one, even
			// when invoke throws. A failure to open either connection is caught and wrapped below,
			// the same way as a failure inside invoke.
			try (final ConnectionWrapper $src = this.$src.getConnection()) {
				try (final ConnectionWrapper $tar = this.$tar.getConnection()) {
					invoke(e, $src, $tar, src, tar);
				}
			}
		} catch (Throwable err) {
			ProcessElement n = e.getDefine();
			// Only the input resource and the source map are attached, and the target map is not
			// part of the exception.
			throw new DataFlowException(n.getId(), n.getTitle(), res.getInput(), src, err);
		}
	}

	protected abstract void invoke(Execution e, ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src,
			Map<String, Object> tar);
}
