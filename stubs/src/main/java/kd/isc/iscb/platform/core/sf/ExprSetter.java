// Stand-in for the base platform's ExprSetter (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.core.Storer;

public class ExprSetter {
	public ExprSetter(Storer storer) {
		throw new UnsupportedOperationException();
	}

	public void set(Execution execution, Object value) {
		throw new UnsupportedOperationException();
	}
}
