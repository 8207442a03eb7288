// Stand-in for the host platform's ResManager (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String text2, String text3, Object... objectValues) {
		throw new UnsupportedOperationException();
	}
}
