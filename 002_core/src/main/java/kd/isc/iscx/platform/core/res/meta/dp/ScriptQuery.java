/*
 * Compiles the script stored under the "script_tag" detail once, when the resource is parsed, and
 * runs it on each invoke to produce query rows. At compile time "$src" and "params" are only named
 * references, together with whatever dependencies FunctionUtil adds from the details. Each invoke
 * evaluates the script against a fresh context that holds the live connection, the parameters, the
 * buffer size and a set of helper functions. The script's result must be a collection of maps or
 * an ObjectReader, and it is wrapped in an ObjectReaderWrapper typed by the output data model. The
 * breakpoint hooks pass the compiled program to the inline script debugger.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.QueryDataSet;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

public class ScriptQuery extends AbstractDataQuery implements DebuggerAction {
	
	/**
	 * Set once in the constructor and shared by every later invoke and by the breakpoint hooks.
	 */
	private Script script;

	public static class ScriptQueryParser extends ResourceType {
		public ScriptQueryParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id,String number,String name,Map<String, Object> details) {
			return new ScriptQuery(id,number,name,this, details);
		}
	}

	private ScriptQuery(long id,String number,String name,ResourceType resourceType,Map<String, Object> details) {
		super(id,number,name,resourceType, details);
		Map<String, Object> ctx = createContext(details);
		this.script = Script.compile(D.s(details.get("script_tag")), ctx);
	}

	/**
	 * Holds names for compilation only: the "$src" and "params" references are placeholders, and
	 * invoke binds the real connection and parameter map under the same keys at eval time.
	 */
	private Map<String,Object> createContext(Map<String, Object> details) {
		Map<String,Object> ctx = new HashMap<String,Object>();
		ctx.put("$src", Reference.create("$src"));
		ctx.put("params", Reference.create("params"));
		FunctionUtil.appendDepends(ctx, details);
		return ctx;
	}

	public Script getScript() {
		return this.script;
	}

	@Override
	public ObjectReader<Map<String, Object>> invoke(DataStream stream,
			ConnectionWrapper src, Map<String, Object> params, int bufferSize) {
		// A new map for each call, so bindings from one invocation never carry over to the next.
		Map<String, Object> ctx = new HashMap<String,Object>();
		// Stream context goes in first, so the fixed keys put after it replace any entry of the
		// same name that the stream supplied.
		DataTaskUtil.appendStreamContext(stream, ctx);
		ctx.put("$src", src);
		ctx.put("$service", new ServiceInvoker(src, null));
		ctx.put("params",params);
		ctx.put("$bufferSize", bufferSize);
		ctx.put("bizQuery", new BizQueryFunction());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());
		ctx.put("query_data_set", new QueryDataSet());
		
		Object result = this.script.eval(ctx);
		
		// The total count is read from the reader before wrapping, and "<script>" labels the
		// source in the wrapper.
		ObjectReader<? extends Map<String, Object>> reader = toReader(result);
		return new ObjectReaderWrapper(reader.getTotalCount(),reader,this.getOutput().getDataType(),"<script>");
	}

	/**
	 * The checks run in order: a Collection is wrapped as a list reader, an ObjectReader passes
	 * through unchanged, and null gets its own message. Any other result, such as a String, fails
	 * with a message that names java.lang.String.
	 */
	private ObjectReader<? extends Map<String, Object>> toReader(Object result) {
		if (result instanceof Collection)
			return new ListAsReader((Collection<Map<String, Object>>)result);
		if (result instanceof ObjectReader)
			return (ObjectReader<? extends Map<String, Object>>)result;
		if (result == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("脚本查询的返回结果是空值（null）。", "ScriptQuery_0", "isc-iscx-platform-core"));
		}
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("脚本查询的返回结果应该是List 或 Streaming, 当前返回类型为:%s", "ScriptQuery_2", "isc-iscx-platform-core"), result.getClass().getName()));
	}

	@Override
	public void onAttachBreakpoint() {
		// Lets the debugger stop inside the compiled program that this query evaluates.
		InlineScriptDebuggerAction.onAttachBreakpoint(this.script.getProgram());
	}

	@Override
	public void onDetachBreakpoint() {
		InlineScriptDebuggerAction.onDetachBreakpoint(this.script.getProgram());
	}
}
