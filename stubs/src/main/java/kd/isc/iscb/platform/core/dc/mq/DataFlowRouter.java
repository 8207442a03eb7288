// Replacement for the base platform's DataFlowRouter: hands the records of an MQ subscriber's message to the data-flow triggers bound to that subscriber (t_iscx_datax_trigger.fmq_topic_id), through the data-flow event starter found by java.util.ServiceLoader.
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowEventStarter;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class DataFlowRouter {
	private static final Map<Long, List<Long>> TRIGGERS = new ConcurrentHashMap<>();

	/**
	 * Forgets which triggers are bound to which subscriber; the next message reads the bindings
	 * again.
	 */
	public static void clearCache() {
		TRIGGERS.clear();
	}

	static void route(long subscriberId, List<Map<String, Object>> records) {
		List<Long> triggers = TRIGGERS.computeIfAbsent(subscriberId, DataFlowRouter::findTriggers);
		if (triggers.isEmpty()) {
			return;
		}
		DataFlowEventStarter starter = ServiceLoader.load(DataFlowEventStarter.class).findFirst()
				.orElseThrow(() -> new IllegalStateException("No data-flow event starter is registered."));
		for (long triggerId : triggers) {
			starter.start(triggerId, new ArrayList<>(records));
		}
	}

	private static List<Long> findTriggers(long subscriberId) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<Long> ids = new ArrayList<>();
			for (DataRow row : DbUtil.executeList(cn, "SELECT fid FROM t_iscx_datax_trigger WHERE fmq_topic_id=?",
					Collections.singletonList(subscriberId), Collections.singletonList(Types.BIGINT))) {
				ids.add(D.l(row.get("fid")));
			}
			return ids;
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
