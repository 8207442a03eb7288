// Stand-in for the base platform's Equals (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.feature.op.compare;

public class Equals {
	public static boolean equals(Object value, Object value2) {
		throw new UnsupportedOperationException();
	}
}
