// Stand-in for the base platform's IscLicenseUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.license;

public class IscLicenseUtil {
	public static Boolean resHasLicense(String text, Long longValue) {
		throw new UnsupportedOperationException();
	}
}
