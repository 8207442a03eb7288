// Stand-in for the base platform's licence check of resources: there is no licence server here, so it always refuses.
package kd.isc.iscb.platform.core.license;

public class IscLicenseUtil {
	/**
	 * No resource holds a licence of its own: the answer is always false, for every entity and id.
	 */
	public static Boolean resHasLicense(String entity, Long id) {
		return Boolean.FALSE;
	}
}
