// Replacement for the base platform's InvokeAPI: the script function invoke_api(apiNumber[, body[, headers, queryParams]]), which calls a web API of integration management and returns its answer.
package kd.isc.iscb.platform.core.apic;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class InvokeAPI implements NativeFunction {
	public InvokeAPI() {
	}

	@Override
	public String name() {
		return "invoke_api";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String number = args.length == 0 ? null : D.s(args[0]);
		DynamicObject api = number == null ? null
				: BusinessDataServiceHelper.loadSingle("isc_apic_webapi", "id", new QFilter[] { new QFilter("number", "=", number) });
		if (api == null) {
			throw new IscBizException(String.format("编码是%s的WebAPI不存在。", number));
		}
		Map<String, Object> body = args.length > 1 && args[1] != null ? (Map<String, Object>) args[1] : new HashMap<String, Object>();
		Map<String, Object> headers = args.length > 2 && args[2] != null ? (Map<String, Object>) args[2] : new HashMap<String, Object>();
		Map<String, Object> query = args.length > 3 && args[3] != null ? (Map<String, Object>) args[3] : new HashMap<String, Object>();
		return WebApiDispatcher.executeWithConnection(WebApi.get(api.getLong("id")), body, headers, query, null);
	}
}
