// Replacement for the base platform's script: compiled once by Nashorn (javax.script), then run many times on a map of variables.
package kd.isc.iscb.util.script;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import javax.script.ScriptContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.script.core.ConstReference;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.Storer;

/**
 * The entries of the map given to eval are the script's variables; what the script assigns to a
 * variable is put back into that map, and the value of its last expression is the result. The
 * compile context declares the variables of every run: a Reference is filled at each run from the
 * variable it names, a ConstReference is not put back, and any other value is a constant such as a
 * NativeFunction.
 */
public class Script {
	private final Program program;

	private final Map<String, Object> declared;

	private int timeout;

	private Script(Program program, Map<String, Object> declared) {
		this.program = program;
		this.declared = declared;
	}

	public static Script compile(String source) {
		return compile(source, null);
	}

	public static Script compile(String source, Map<String, Object> ctx) {
		return new Script(new Program(source), ctx == null ? Collections.emptyMap() : new HashMap<>(ctx));
	}

	public static Script compileSimpleScript(String expr) {
		return compile(expr);
	}

	public Object eval() {
		return eval(null);
	}

	public Object eval(Map<String, Object> variables) {
		long start = System.currentTimeMillis();
		ScriptContext ctx = Engine.newContext();
		Map<String, Object> given = new HashMap<>();
		for (Map.Entry<String, Object> e : declared.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Identifier) {
				continue;
			}
			if (value instanceof Reference) {
				value = variables == null ? null : variables.get(((Reference) value).getName());
			}
			given.put(e.getKey(), Engine.bind(ctx, e.getKey(), value));
		}
		if (variables != null) {
			for (Map.Entry<String, Object> e : variables.entrySet()) {
				given.put(e.getKey(), Engine.bind(ctx, e.getKey(), e.getValue()));
			}
		}
		Object result = Engine.export(Engine.run(program.getCompiled(), ctx));
		long elapsed = System.currentTimeMillis() - start;
		if (timeout > 0 && elapsed > timeout) {
			throw new IllegalStateException("The script ran " + elapsed + " ms, longer than its timeout of " + timeout + " ms.");
		}
		if (variables != null) {
			putBack(ctx, given, variables);
		}
		InlineScriptDebuggerAction.onBreakpoint(program, variables, result);
		return result;
	}

	private void putBack(ScriptContext ctx, Map<String, Object> given, Map<String, Object> variables) {
		Map<Object, Object> seen = new IdentityHashMap<>();
		for (Object value : given.values()) {
			Engine.fix(value, seen);
		}
		for (Map.Entry<String, Object> e : Engine.variables(ctx).entrySet()) {
			String name = e.getKey();
			Object declaration = declared.get(name);
			boolean unchanged = given.containsKey(name) && Objects.equals(e.getValue(), given.get(name));
			if (!unchanged && !(declaration instanceof ConstReference) && !Engine.BUILT_INS.contains(name)) {
				variables.put(declaration instanceof Reference ? ((Reference) declaration).getName() : name, Engine.export(e.getValue()));
			}
		}
	}

	/** Milliseconds a run may take; a longer run fails when it ends. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Program getProgram() {
		return program;
	}

	/** The script as the target of an assignment: a variable or a property path such as "$out.data.rows". */
	public Storer asSetter() {
		String path = program.getSource().trim();
		if (!path.matches("[\\p{L}_$][\\p{L}\\d_$]*(\\s*\\.\\s*[\\p{L}_$][\\p{L}\\d_$]*)*")) {
			throw new IllegalArgumentException("'" + path + "' can not be assigned.");
		}
		String[] names = path.split("\\s*\\.\\s*");
		Object declaration = declared.get(names[0]);
		String variable = declaration instanceof Reference ? ((Reference) declaration).getName() : names[0];
		return new Storer(variable, Arrays.copyOfRange(names, 1, names.length));
	}

	/** JSON text as Map, List and plain values, the object keys kept in their order. */
	public static Object parseJson(String json) {
		return JSON.parse(json, Feature.OrderedField);
	}

	@Override
	public String toString() {
		return program.toString();
	}
}
