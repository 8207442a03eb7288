// Replacement for the base platform's "." accessor of assignment paths; the assignment target (Storer) creates missing maps.
package kd.isc.iscb.util.script.accessor;

import kd.isc.iscb.util.script.core.Identifier;

public class TestedBeforeNameAccessor extends Identifier {
}
