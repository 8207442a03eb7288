// Replacement for the base platform's PublishTopicSchema: a message-queue topic that data flows publish to (isc_mq_subscriber, the entity the flow definitions refer to).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PublishTopicSchema {
	private final DynamicObject config;

	private PublishTopicSchema(DynamicObject config) {
		this.config = config;
	}

	/**
	 * Read from the data layer on each call; a missing id fails.
	 */
	public static PublishTopicSchema get(long id) {
		return new PublishTopicSchema(BusinessDataServiceHelper.loadSingle(id, "isc_mq_subscriber"));
	}

	public DynamicObject getConfig() {
		return config;
	}
}
