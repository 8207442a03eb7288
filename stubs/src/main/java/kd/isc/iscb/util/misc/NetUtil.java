// Replacement for the base platform's NetUtil: reads streams as text and names this machine.
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.isc.iscb.util.dt.D;

public class NetUtil {
	/**
	 * All of the stream as UTF-8 text; the stream is closed.
	 */
	public static String readText(InputStream in) {
		try (InputStream input = in) {
			return new String(input.readAllBytes(), D.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * This process on this machine: "pid@host".
	 */
	public static String getServerId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}
}
