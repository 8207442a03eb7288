// Stand-in for the base platform's Program (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script;

public class Program {
	public boolean isPredicate() {
		throw new UnsupportedOperationException();
	}
}
