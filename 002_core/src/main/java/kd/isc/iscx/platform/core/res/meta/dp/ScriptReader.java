/*
 * A reader resource whose logic for each row is an ExtensibleScript, built from the details and a
 * compile context. That context holds constant references for "$src", "params" and "src", plus the
 * dependencies that FunctionUtil adds. doRead builds a runtime context with the parameters, the
 * current row under "src", the connection under "$src" and some helper functions. It then adds the
 * execution's stream context and evaluates the script. The parser marks this resource type as
 * extensible, and the breakpoint hooks are delegated to the ExtensibleScript.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.core.ConstReference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

public class ScriptReader  extends AbstractDataReader implements DebuggerAction {

	/**
	 * Built once in the constructor and reused for every row that doRead handles.
	 */
	private ExtensibleScript script;

	public static class ScriptReadParser extends ResourceType {
		public ScriptReadParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id,String number,String name,Map<String, Object> details) {
			return new ScriptReader(id,number,name,this,details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
		
	}

	private ScriptReader(long id,String number,String name,ResourceType resourceType,Map<String, Object> details) {
		super(id,number,name,resourceType, details);
		Map<String, Object> ctx = createCompileContext(details);
		this.script = new ExtensibleScript(details, ctx);
	}

	public ExtensibleScript getScript() {
		return this.script;
	}

	@Override
	public void doRead(Execution e,ConnectionWrapper $src, Map<String, Object> params,
			Map<String, Object> data) {
		Map<String, Object> ctx = createRuntimeContext($src,params,data);
		// Stream context is added after the fixed bindings here, so a key of the same name from
		// the execution replaces them.
		DataTaskUtil.appendStreamContext(e, ctx);
		// The script's return value is discarded, so any effect comes from what the script does
		// through the objects in the context.
		this.getScript().eval(ctx);
	}

	private Map<String, Object> createRuntimeContext(ConnectionWrapper $src,Map<String, Object> params,
			Map<String, Object> data) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("params", params);
		// The row being read is bound as "src", and the connection is bound separately as "$src".
		ctx.put("src", data);
		ctx.put("$src", $src);
		ctx.put("$service", new ServiceInvoker($src, null));
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());
		return ctx;
	}

	private Map<String, Object> createCompileContext(Map<String, Object> details) {
		Map<String,Object> ctx = new HashMap<String,Object>();

		// Constant references reserve these names at compile time, and createRuntimeContext
		// supplies the matching values under the same keys.
		ctx.put("$src", new ConstReference("$src"));
		ctx.put("params", new ConstReference("params"));
		ctx.put("src", new ConstReference("src"));

		FunctionUtil.appendDepends(ctx, details);

		return ctx;
	}

	@Override
	public void onAttachBreakpoint() {
		this.script.onAttachBreakpoint();
	}

	@Override
	public void onDetachBreakpoint() {
		this.script.onDetachBreakpoint();
	}

}
