// Stand-in for the base platform's DataCopyRunner (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.platform.core.task.Task;

public class DataCopyRunner {
	public static void submitDataStreamTask(Task task) {
		throw new UnsupportedOperationException();
	}
}
