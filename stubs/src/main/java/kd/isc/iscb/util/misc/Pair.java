// Stand-in for the base platform's Pair (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc;

public class Pair<A, B> {
	public Pair(A item, B item2) {
		throw new UnsupportedOperationException();
	}

	public A getA() {
		throw new UnsupportedOperationException();
	}

	public B getB() {
		throw new UnsupportedOperationException();
	}

	public A getKey() {
		throw new UnsupportedOperationException();
	}

	public B getValue() {
		throw new UnsupportedOperationException();
	}
}
