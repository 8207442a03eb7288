// Stand-in for the base platform's Graph (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core.i.arithmetic;

public class Graph {
	public boolean reach(String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
