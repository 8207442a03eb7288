// Stand-in for the base platform's TestedBeforeNameAccessor (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.accessor;

import kd.isc.iscb.util.script.core.Identifier;

public class TestedBeforeNameAccessor extends Identifier {
	public TestedBeforeNameAccessor() {
	}
}
