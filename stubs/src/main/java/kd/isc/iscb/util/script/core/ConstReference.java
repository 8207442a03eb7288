// Stand-in for the base platform's ConstReference (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.core;

public class ConstReference extends Reference {
	public ConstReference(String text) {
		throw new UnsupportedOperationException();
	}
}
