// Stand-in for the host platform's AppMetaServiceHelper (signatures only until its issue gives it behaviour).
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
	public static AppMetadata loadAppMetadataById(String text, boolean flag) {
		throw new UnsupportedOperationException();
	}
}
