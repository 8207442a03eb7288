/*
 * Builds the runtime definition of a data flow from a stored configuration record and caches it by
 * id. The constructor first reads plain settings from the record. It then parses the JSON in
 * define_json_tag for the event model, connectors, parameters and diagram, and DataFlowParser
 * turns the diagram into a Flow whose terminal-node count raises the work area size. Notice
 * senders are resolved last, because their check compares against the event model's parameter
 * model. The trigger field is assigned only by initTrigger, which rejects a second call. Instances
 * come from get, which goes through the cache manager whose factory is registered in the static
 * block.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

/**
 * 数据流定义
 */
public final class DataFlowDefine implements ObjectSizeIgnored {

	private int max_threads;
	private LoggerLevel log_level;
	/**
	 * Raised by the constructor to at least (terminal node count + 1) * 2; getMaxBatchSize divides
	 * it by max_threads.
	 */
	private int work_area_size;

	private long job_mutex;

	private int max_retry_times;
	/**
	 * Delays indexed by retry attempt; every non-positive configured entry is stored as 7, and
	 * indexes past the end are computed in getRetryInterval.
	 */
	private int[] retry_interval;

	private long id;
	private String number;
	private String name;
	private int version;
	private long data_flow_trigger_id;
	private String data_flow_trigger_number;
	private long data_flow_res_id;

	private Map<String, Connector> connectors;
	/**
	 * Each value is either the literal string from the JSON or a compiled Script when the text was
	 * wrapped in <% %>.
	 */
	private Map<String, Object> params;

	private Flow flow;
	private DataStreamTrigger trigger;
	private int checkpoint;
	private AbstractEventModel event;
	private NoticeSend failed_notice;
	private NoticeSend success_notice;

	private long start_mq_topic;
	private long end_mq_topic;
	private int terminal_node_count;
	
	private boolean enabled;

	DataFlowDefine(DynamicObject cfg) {
		// setConnectors and setParams call size() on the "connectors" and "params" entries of this
		// map, so both must be present.
		Map<String, Object> json = (Map<String, Object>) Json.toObject(cfg.getString("define_json_tag"));

		setBasics(cfg);
		setEventModel(json);
		setConnectors(json);
		setParams(json);

		// Receives this while the object is still being built: basics, event, connectors and
		// params are already set, but the notices are not.
		flow = DataFlowParser.parse(this, (Map<String, Object>) json.get("diagram"));
		terminal_node_count = DataFlowParser.calcTerminalNodeCount(flow);
		// Example: 3 terminal nodes give (3 + 1) * 2 = 8, so a configured size of 5 becomes 8
		// while 20 stays 20.
		work_area_size = Math.max(work_area_size, (terminal_node_count + 1) * 2);
		
		// Must run after setEventModel because both notice checks read the event's parameter
		// model; a mismatch throws IscBizException and aborts construction.
		setFailedNotice(cfg);
        setSuccessNotice(cfg);
	}

	private void setFailedNotice(DynamicObject cfg) {
        long failed_notice = D.l(cfg.get("failed_notice_id"));
        // An id of 0 means no notice is configured and the field stays null.
        if (failed_notice != 0) {
            this.failed_notice = (NoticeSend)ResourceUtil.getResource(failed_notice);
            if (!getEventParams().equals(this.failed_notice.getInput())) {
            	String message = String.format(
            			ResManager.loadKDString("失败时通知的数据模型与启动方案事件模型的参数不一致，请选择数据模型是“%s”的通知发送。",
      							"DataFlowDefine_6", "isc-iscx-platform-core", new Object[0])
            			,getEventParams());
                throw new IscBizException(message);
            }
        }
    }
    
    
    private void setSuccessNotice(DynamicObject cfg) {
        long failed_notice = D.l(cfg.get("success_notice_id"));
        if (failed_notice != 0) {
            success_notice = (NoticeSend)ResourceUtil.getResource(failed_notice);
            // Same rule as the failed notice: the notice's input model must equal the event
            // parameter model.
            if (!getEventParams().equals(success_notice.getInput())) {
            	String message = String.format(
            			ResManager.loadKDString("完成时通知的数据模型与启动方案事件模型的参数不一致，请选择数据模型是“%s”的通知发送。",
      							"DataFlowDefine_7", "isc-iscx-platform-core", new Object[0])
            			,getEventParams());
                throw new IscBizException(message);
            }
        }
    }

	private void setEventModel(Map<String, Object> json) {
		event = (AbstractEventModel) ResourceUtil.getResource(D.l(json.get("event")));
	}

	public Flow getFiberFlow() {
		return flow;
	}

	public DataStreamTrigger getTrigger() {
		return trigger;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public int getVesion() {
		return version;
	}

	public long getDataFlowResId() {
		return data_flow_res_id;
	}

	public long getDataFlowTriggerId() {
		return data_flow_trigger_id;
	}

	public String getDataFlowTriggerNumber() {
		return data_flow_trigger_number;
	}

	public int getTerminalNodeCount() {
		return terminal_node_count;
	}

	public int getMaxRetryTimes() {
		return max_retry_times;
	}

	public int getRetryInterval(int index) {
		if (index < retry_interval.length) {
			return retry_interval[index];
		}
		// Example: with two configured values, index 1 returns the second one, index 3 returns
		// max(7, 21) = 21, and with no configured values index 0 returns 7.
		return Math.max(7, index * 7);
	}

	public int getMaxThreads() {
		return max_threads;
	}

	public String getEventType() {
		return event.getResourceType().getNumber();
	}

	public AbstractEventModel getEventModel() {
		return event;
	}

	public long getStartMqTopic() {
		return start_mq_topic;
	}

	public long getEndMqTopic() {
		return end_mq_topic;
	}

	public long getJobMutex() {
		return job_mutex;
	}

	public LoggerLevel getLoggerLevel() {
		return log_level;
	}

	public int getWorkAreaSize() {
		return work_area_size;
	}

	public int getCheckPoint() {
		return checkpoint;
	}

	public int getMaxBatchSize() {
		// Example: work area 8 with 3 threads gives 8 / 3 = 2; work area 20 with 4 threads gives
		// 5; the result is never below 2.
		return Math.max(2, work_area_size / max_threads);
	}

	/**
	 * Scripts are evaluated again on each call, so script-backed values can differ between calls;
	 * the result is then narrowed through the event parameter data type.
	 */
	public Map<String, Object> evalParamValues() {
		Map<String, Object> params = new LinkedHashMap<>(this.params.size());

		for (Map.Entry<String, Object> e : this.params.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Script) {
				value = ((Script) value).eval();
			}

			params.put(e.getKey(), value);
		}

		return (Map<String, Object>) getEventParams().getDataType().narrow(params);
	}

	public String digest(Map<String, Object> params) {
		return getEventParams().digest(params);
	}

	private AbstractDataModel getEventParams() {
		return event.getParams();
	}

	public Map<String, Connector> getConnectors() {
		return connectors;
	}

	/**
	 * Unknown aliases throw IllegalArgumentException instead of returning null.
	 */
	public Connector getConnector(String alias) {
		Connector c = connectors.get(alias);
		if (c != null) {
			return c;
		}
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据流定义没有指定别名为“%s”的连接器。",
  							"DataFlowDefine_8", "isc-iscx-platform-core", new Object[0])
		,alias));
	}
	
	public NoticeSend getFailedNotice() {
		return failed_notice;
	}
	
	public NoticeSend getSuccessNotice() {
		return success_notice;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	private void setBasics(DynamicObject cfg) {
		id = cfg.getLong("id");
		number = cfg.getString("number");
		name = cfg.getString("name");

		data_flow_res_id = cfg.getLong("data_flow_id");
		data_flow_trigger_id = cfg.getLong("data_flow_trigger_id");
		data_flow_trigger_number = cfg.getString("data_flow_trigger.number");
		// Captured once at construction, so a cached define keeps the trigger's enabled state from
		// when it was built.
		enabled = DataFlowTrigger.get(data_flow_trigger_id).isEnabled();

		max_threads = Math.max(1, cfg.getInt("max_threads"));
		// Enum.valueOf throws if the stored text is not exactly a LoggerLevel constant name.
		log_level = LoggerLevel.valueOf(cfg.getString("log_level"));
		work_area_size = Math.max(1, cfg.getInt("work_area_size"));
		job_mutex = cfg.getLong("job_mutex_id");

		max_retry_times = cfg.getInt("max_retry_times");
		retry_interval = parseRetryInterval(cfg);
		version = cfg.getInt("version");

		// Checkpoint is never below 5.
		checkpoint = Math.max(5, cfg.getInt("checkpoint"));

		start_mq_topic = cfg.getLong("start_mq_topic_id");
		end_mq_topic = cfg.getLong("end_mq_topic_id");
	}

	private int[] parseRetryInterval(DynamicObject cfg) {
		// The stored text is wrapped in brackets and evaluated as a list, so "0,3" becomes [0, 3]
		// and is stored as [7, 3].
		Script script = Script.compileSimpleScript("[" + cfg.getString("retry_interval") + "]");
		List<Object> list = (List<Object>) script.eval();
		int[] retry_interval = new int[list.size()];
		// Starts at -1 because the pre-increment below writes the first element at 0.
		int idx = -1;
		for (Object o : list) {
			int minutes = D.i(o);
			retry_interval[++idx] = minutes > 0 ? minutes : 7;
		}

		return retry_interval;
	}

	private void setParams(Map<String, Object> json) {
		Map<String, String> params = (Map<String, String>) json.get("params");
		Map<String, Object> map = new LinkedHashMap<>(params.size());
		for (Map.Entry<String, String> e : params.entrySet()) {
			String value = e.getValue();
			// Example: "<%a+1%>" is compiled from "a+1"; any other text, including one with only
			// one of the markers, is kept as a string.
			if (value.startsWith("<%") && value.endsWith("%>")) {
				Script expr = Script.compileSimpleScript(value.substring(2, value.length() - 2));
				map.put(e.getKey(), expr);
			} else {
				map.put(e.getKey(), value);
			}
		}

		this.params = map;
	}

	private void setConnectors(Map<String, Object> json) {
		Map<String, Map<String, Object>> connectors = (Map<String, Map<String, Object>>) json.get("connectors");
		Map<String, Connector> map = new LinkedHashMap<>(connectors.size());
		for (Map.Entry<String, Map<String, Object>> e : connectors.entrySet()) {
			Connector c = Connector.get(D.l(e.getValue().get("id")));
			map.put(e.getKey(), c);
		}

		// Keys are the aliases looked up by getConnector; insertion order is kept and the map
		// cannot be changed by callers.
		this.connectors = Collections.unmodifiableMap(map);
	}

	void initTrigger(Connector connector, String startNodeId) {
		if (trigger == null) {
			// Asks the event model to build its trigger for the given connector and start node.
			trigger = event.createTrigger(connector, data_flow_trigger_id, startNodeId);
		} else {
			throw new UnsupportedOperationException(
							ResManager.loadKDString("触发器已设置。",
  							"DataFlowDefine_5", "isc-iscx-platform-core", new Object[0])
			);
		}
	}

	public static DataFlowDefine get(long id) {
		return CacheableObjectManager.get(DataFlowDefine.class, id);
	}

	static {
		// Lets CacheableObjectManager build a define from an iscx_data_flow_define record by
		// calling create, which runs the constructor.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataFlowDefine>() {

			@Override
			public String entityType() {
				return "iscx_data_flow_define";
			}

			@Override
			public DataFlowDefine create(DynamicObject cfg) {
				return new DataFlowDefine(cfg);
			}

			@Override
			public Class<DataFlowDefine> target() {
				return DataFlowDefine.class;
			}

		});
	}

}
