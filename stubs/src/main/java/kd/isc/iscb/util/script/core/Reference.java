// Stand-in for the base platform's Reference (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.core;

public class Reference {
	public static Reference create(String text) {
		throw new UnsupportedOperationException();
	}
}
