// Replacement for the base platform's ExprSetter: stores a value through a compiled assignment target into the variables of a flow execution.
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Storer;

public class ExprSetter {
	private final Storer storer;

	public ExprSetter(Storer storer) {
		this.storer = storer;
	}

	/**
	 * The execution's variables are the scope the target is resolved in.
	 */
	public void set(final Execution execution, Object value) {
		storer.set(new Context() {
			@Override
			public Object get(String name) {
				return execution.get(name);
			}

			@Override
			public boolean set(String name, Object v) {
				execution.set(name, v);
				return true;
			}

			@Override
			public boolean contains(String name) {
				return execution.get(name) != null;
			}
		}, value);
	}
}
