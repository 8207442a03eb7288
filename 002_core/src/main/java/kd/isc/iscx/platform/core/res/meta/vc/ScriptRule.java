/*
 * Converts values by evaluating a script against a fixed set of named context entries. The
 * constructor stores the script text, and the first cast compiles it and keeps the compiled form
 * for later calls. Each call then builds a new context holding the value, both connections,
 * service invokers for each side and helper functions, and returns the script's result.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class ScriptRule extends AbstractValueConverter {
	public static class ScriptRuleParser extends ResourceType {

		public ScriptRuleParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ScriptRule(id, number, name, this, details);
		}

	}

	/**
	 * Script text, chosen from "script_tag" first and "script" second. It is never null after
	 * construction.
	 */
	private String source;

	/**
	 * Compiled form of source, set lazily on the first cast.
	 */
	private Script script;

	private ScriptRule(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		String scriptText = D.s(details.get("script_tag"));
		if (scriptText == null) {
			scriptText = D.s(details.get("script"));
		}
		if (scriptText != null) {
			source = scriptText;
		} else {
			throw new NullPointerException(String.format(ResManager.loadKDString("脚本规则（%s）没有脚本内容。", "ScriptRule_2", "isc-iscx-platform-core", new Object[0]), getNumber()));
		}
	}

	@Override
	protected Object innerCast(ConnectionWrapper src, ConnectionWrapper tar, Object param) {
		// Reads the field once into a local, so this call keeps using one script object even if
		// another call assigns the field meanwhile.
		Script script = this.script;
		if (script == null) {
			script = this.script = IscScript.compile(source);
		}
		// A fresh map on every call keeps one conversion's variables from leaking into the next.
		// The script sees the value as "param" and the rule number as "$rule_number".
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$src", src);
		ctx.put("$tar", tar);
		ctx.put("$tar_service", new ServiceInvoker(tar, null));
		ctx.put("$src_service", new ServiceInvoker(src, null));
		ctx.put("$this", new SelfConnection());
		ctx.put("param", param);
		ctx.put("$rule_number", getNumber());
		ctx.put("encode", new EncodeFunction());
		ctx.put("decode", new DecodeFunction());
		ctx.put("bizQuery", new BizQueryFunction());
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		return script.eval(ctx);
	}

}
