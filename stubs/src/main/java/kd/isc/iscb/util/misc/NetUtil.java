// Stand-in for the base platform's NetUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc;

import java.io.InputStream;

public class NetUtil {
	public static String readText(InputStream inputStream) {
		throw new UnsupportedOperationException();
	}

	public static String getLocalAddress() {
		throw new UnsupportedOperationException();
	}

	public static String getServerId() {
		throw new UnsupportedOperationException();
	}
}
