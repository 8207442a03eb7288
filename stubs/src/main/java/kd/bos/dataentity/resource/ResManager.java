// Stand-in for the host platform's ResManager: texts are not translated; each is returned as written.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
