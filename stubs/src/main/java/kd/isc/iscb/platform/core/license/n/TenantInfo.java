// Stand-in for the base platform's licence of a tenant: always refused, with no feature enabled.
package kd.isc.iscb.platform.core.license.n;

public class TenantInfo {
	public boolean isLicenseValid() {
		return false;
	}

	public boolean iscxEnabled() {
		return false;
	}
}
