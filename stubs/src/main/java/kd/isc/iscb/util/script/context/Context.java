// Stand-in for the base platform's Context (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.context;

public abstract class Context {
	public Context() {
	}

	public Object get(String text) {
		throw new UnsupportedOperationException();
	}

	public boolean contains(String text) {
		throw new UnsupportedOperationException();
	}

	public boolean set(String text, Object value) {
		throw new UnsupportedOperationException();
	}
}
