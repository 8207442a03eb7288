// Stand-in for the host platform's IDService (signatures only until its issue gives it behaviour).
package kd.bos.id;

public class IDService {
	public static IDService get() {
		throw new UnsupportedOperationException();
	}

	public long genLongId() {
		throw new UnsupportedOperationException();
	}
}
