// Stand-in for the host platform's ID: the id service's ids.
package kd.bos.id;

public class ID {
	public static long genLongId() {
		return IDService.get().genLongId();
	}
}
