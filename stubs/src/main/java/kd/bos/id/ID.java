// Stand-in for the host platform's ID (signatures only until its issue gives it behaviour).
package kd.bos.id;

public class ID {
	public static long genLongId() {
		throw new UnsupportedOperationException();
	}
}
