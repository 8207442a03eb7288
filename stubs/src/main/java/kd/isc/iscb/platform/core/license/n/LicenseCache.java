// Stand-in for the base platform's LicenseCache (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.license.n;

public class LicenseCache {
	public static TenantInfo getTenant() {
		throw new UnsupportedOperationException();
	}
}
