// Stand-in for the base platform's MQueueWriter (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;

public class MQueueWriter {
	public MQueueWriter(DataCopyConsumer dataCopyConsumer) {
		throw new UnsupportedOperationException();
	}

	public void close() {
		throw new UnsupportedOperationException();
	}

	public void write(Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}
}
