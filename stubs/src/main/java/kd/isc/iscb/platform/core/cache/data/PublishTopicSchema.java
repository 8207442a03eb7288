// Stand-in for the base platform's PublishTopicSchema (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

public class PublishTopicSchema {
	public static PublishTopicSchema get(long id) {
		throw new UnsupportedOperationException();
	}

	public DynamicObject getConfig() {
		throw new UnsupportedOperationException();
	}
}
