/*
 * Static entry points for enabling or disabling a data flow's trigger and for creating data stream
 * records. Each of these operations pushes a resource-license flag for the flow's resource onto
 * ConnectionManager and pops it in a finally block. While that flag is set, checkLicense skips the
 * tenant checks. enable and disable build a new DataFlowDefine from the given record instead of
 * using the cache. Stream creation first rejects a disabled flow and then checks licenses. It then
 * saves a new iscx_data_stream record in state C, holding a short parameter digest and the full
 * parameters as JSON.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberUtil;

/**
 * 数据流引擎
 */
public class DataFlowEngine {

	/**
	 * @param id
	 *            数据流定义id
	 */
	public static DataFlowDefine getDataFlowDefine(long id) {
		return DataFlowDefine.get(id);
	}

	public static Connector getConnector(long id) {
		return Connector.get(id);
	}

	/**
	 * 启用
	 */
	public static void enable(DynamicObject flow) {
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", flow.getLong("data_flow_id")));
    	try {
    		checkLicense();
    		
    		// A new define is built from the passed record, not taken from the cache, so its
    		// trigger reflects this record.
    		DataFlowDefine define = new DataFlowDefine(flow);
    		define.getTrigger().enable();		
		} finally {
			ConnectionManager.popResLicense();
		}
		
	}
	
	
	public static void checkLicense() {
		// When the current resource has its own license the tenant checks below are skipped.
		if (ConnectionManager.hasResLicense()) {// 资源工作模式，无视授权
	          return;
		}
		
		TenantInfo t = LicenseCache.getTenant();
		if (!t.isLicenseValid()) {
			IscBizException e = new IscBizException(
					ResManager.loadKDString("集成云许可已过期。",
  							"DataFlowEngine_1", "isc-iscx-platform-core", new Object[0]));
	        // The exception carries no stack frames, so only the message is reported.
	        e.setStackTrace(new StackTraceElement[0]);
			throw e;
		}
		
		if(!t.iscxEnabled()) { //流式集成
            IscBizException e = new IscBizException(
            		ResManager.loadKDString("没有“流式集成（PRO_ISCX）”的许可。",
  							"DataFlowEngine_2", "isc-iscx-platform-core", new Object[0]));
            e.setStackTrace(new StackTraceElement[0]);
            throw e;
        }
	}

	/**
	 * 禁用
	 */
	public static void disable(DynamicObject flow) {
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", flow.getLong("data_flow_id")));
    	try {
    		// No checkLicense call here, so disabling goes ahead whatever the tenant license
    		// state.
    		DataFlowDefine define = new DataFlowDefine(flow);
    		define.getTrigger().disable();
		} finally{
			ConnectionManager.popResLicense();
		}
	}


	public static DynamicObject createDataStream(DataFlowDefine flow, List<Map<String, Object>> params) {
		return innerCreateDataStream(flow, params, null);
	}

	public static DynamicObject createDataStream(DataFlowDefine flow, List<Map<String, Object>> params, String debug) {
		return innerCreateDataStream(flow, params, debug);
	}

	public static DynamicObject createDataStream(DataFlowDefine flow, Map<String, Object> params) {
		return innerCreateDataStream(flow, params, null);
	}

	public static DynamicObject createDataStream(DataFlowDefine flow, Map<String, Object> params, String debug) {
		return innerCreateDataStream(flow, params, debug);
	}

	/**
	 * params is either one map or a list of maps; generateDigest chooses the path by its runtime
	 * type.
	 */
	private static DynamicObject innerCreateDataStream(DataFlowDefine flow, Object params, String debug) {
		if(!flow.isEnabled()){
			String number = flow.getDataFlowTriggerNumber();
			String tips = String.format(ResManager.loadKDString("数据流启动方案（%s）为禁用状态",
  							"DataFlowEngine_3", "isc-iscx-platform-core", new Object[0])
					,number);
			throw new IscBizException(tips);
		}
		// The license flag is popped right after the check, so the save below runs without it.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", flow.getDataFlowResId()));
		try {
			checkLicense();
		} finally {
			ConnectionManager.popResLicense();
		}
		
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
		// The id is generated first because the stream number is derived from it.
		long id = IDService.get().genLongId();
		o.set("id", id);
		o.set("data_flow_trigger_id", flow.getDataFlowTriggerId());
		o.set("event_type", flow.getEventType());
		o.set("number", FiberUtil.buildNumber(id, debug));
		o.set("version", flow.getVesion());
		o.set("state", "C");
		// The digest is cut to 80 characters for display, while params_tag keeps the full
		// parameters as JSON.
		o.set("params", StringUtil.trim(generateDigest(flow, params), 80));
		o.set("params_tag", Json.toString(params));
		o.set("creator_id", RequestContext.get().getCurrUserId());
		Timestamp now = new Timestamp(System.currentTimeMillis());
		o.set("createtime", now);
		o.set("modifytime", now);
		o.set("data_flow_def", flow.getId());
		o.set("execute_count", 0);

		SaveServiceHelper.save(new DynamicObject[] { o });

		// The runtime stream counter is increased only after the save returns.
		IscRuntimeInfo.get().incDataFlowStreamCount();
		return o;
	}

	private static String generateDigest(DataFlowDefine flow, Object params) {
		// Each map is narrowed to the event parameter schema before hashing; for a list the item
		// digests are joined with "; ", so two items give "d1; d2". Anything that is not a Map is
		// treated as a list.
		StructSchema schema = flow.getEventModel().getParams().getDataType();
		if (params instanceof Map) {
			return flow.digest((Map<String, Object>) schema.narrow((Map<String, Object>) params));
		}

		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> item : (List<Map<String, Object>>) params) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(flow.digest((Map<String, Object>) schema.narrow(item)));
		}

		return sb.toString();
	}
}
