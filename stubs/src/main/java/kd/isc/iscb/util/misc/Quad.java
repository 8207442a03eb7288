// Stand-in for the base platform's Quad (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc;

public class Quad<A, B, C, D> {
	public Quad(A item, B item2, C item3, D item4) {
		throw new UnsupportedOperationException();
	}

	public A getA() {
		throw new UnsupportedOperationException();
	}

	public B getB() {
		throw new UnsupportedOperationException();
	}

	public C getC() {
		throw new UnsupportedOperationException();
	}

	public D getD() {
		throw new UnsupportedOperationException();
	}
}
