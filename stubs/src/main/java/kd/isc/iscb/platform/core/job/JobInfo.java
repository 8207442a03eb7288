// Stand-in for the base platform's JobInfo (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.job;

public class JobInfo {
	public long getId() {
		throw new UnsupportedOperationException();
	}
}
