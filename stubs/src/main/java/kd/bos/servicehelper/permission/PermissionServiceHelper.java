// Stand-in for the host platform's PermissionServiceHelper (signatures only until its issue gives it behaviour).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
	public static boolean checkPermission(long id, String text, String text2, String text3) {
		throw new UnsupportedOperationException();
	}
}
