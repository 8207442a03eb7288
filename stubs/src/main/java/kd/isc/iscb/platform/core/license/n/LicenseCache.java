// Stand-in for the base platform's licence cache: there is no licence server here, so the tenant's licence is always refused.
package kd.isc.iscb.platform.core.license.n;

public class LicenseCache {
	public static TenantInfo getTenant() {
		return new TenantInfo();
	}
}
