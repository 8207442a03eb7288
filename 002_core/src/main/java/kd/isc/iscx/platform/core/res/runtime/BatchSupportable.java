/*
 * Marks a data handler that can run in batch mode, and offers a shared no-op callback for waiting
 * on batch tasks.
 */
package kd.isc.iscx.platform.core.res.runtime;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Callback;

public interface BatchSupportable extends DataHandler {

	// 空操作回调，inject 总是返回 true
	Callback WAIT_FOR_BATCH_TASK = new Callback() {

		@Override
		public boolean inject(Execution e, Object params) {
			return true;
		}

		@Override
		public void compile(VariableScope scope) {
		}

		@Override
		public final String toString() {
			return "NOP";
		}

	};

	/**
	 * Tells callers whether this handler is currently working in batch mode.
	 */
	boolean isBatchMode();
}
