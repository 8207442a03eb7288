// Stand-in for the base platform's TenantInfo (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.license.n;

public class TenantInfo {
	public boolean isLicenseValid() {
		throw new UnsupportedOperationException();
	}

	public boolean iscxEnabled() {
		throw new UnsupportedOperationException();
	}
}
