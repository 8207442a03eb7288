// Replacement for the base platform's script runtime: the glue between the script classes and Nashorn (javax.script).
package kd.isc.iscb.util.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.NativeFunction;

final class Engine {
	private static final NashornScriptEngine NASHORN = (NashornScriptEngine) new NashornScriptEngineFactory()
			.getScriptEngine(new String[] { "--language=es6" });

	/** The built-ins of the script language that scripts use: $$(format), Collection.group(list, fn), NOW and String.ParseJson(text). */
	static final String FORMAT = "$$", COLLECTION = "Collection", NOW = "NOW";

	static final Set<String> BUILT_INS = Set.of(FORMAT, COLLECTION, NOW);

	/** Time units written after a number, as in "NOW-2天": their milliseconds. */
	private static final Map<String, Long> UNITS = Map.of("天", 86400000L, "小时", 3600000L, "分钟", 60000L);

	private Engine() {
	}

	/** A script that returns its result with a return statement at its top level runs as the body of a function. */
	static CompiledScript compile(String source) {
		try {
			synchronized (NASHORN) {
				try {
					return NASHORN.compile(source);
				} catch (ScriptException e) {
					if (!String.valueOf(e.getMessage()).contains("Invalid return statement")) {
						throw e;
					}
					return NASHORN.compile("(function() {" + source + "\n}).call(this)");
				}
			}
		} catch (ScriptException e) {
			throw new IllegalArgumentException(e.getMessage() + "\n" + source, e);
		}
	}

	/** A fresh global per run, so runs share no variables and may run on several threads at once. */
	static ScriptContext newContext() {
		ScriptContext ctx = new SimpleScriptContext();
		ctx.setBindings(NASHORN.createBindings(), ScriptContext.ENGINE_SCOPE);
		bind(ctx, FORMAT, FORMAT_FUNCTION);
		variables(ctx).put(COLLECTION, new CollectionObject(ctx));
		variables(ctx).put(NOW, System.currentTimeMillis());
		((JSObject) variables(ctx).get("String")).setMember("ParseJson", new FunctionObject(PARSE_JSON, ctx));
		return ctx;
	}

	/** Puts a variable; a native function becomes callable and a context becomes an object. */
	static Object bind(ScriptContext ctx, String name, Object value) {
		if (value instanceof NativeFunction) {
			value = new FunctionObject((NativeFunction) value, ctx);
		} else if (value instanceof Context) {
			value = new ContextObject((Context) value);
		}
		ctx.getBindings(ScriptContext.ENGINE_SCOPE).put(name, value);
		return value;
	}

	static Object run(CompiledScript script, ScriptContext ctx) {
		try {
			return script.eval(ctx);
		} catch (ScriptException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	static Bindings variables(ScriptContext ctx) {
		return ctx.getBindings(ScriptContext.ENGINE_SCOPE);
	}

	/**
	 * A value on its way out of a script: objects and arrays become LinkedHashMap and ArrayList,
	 * whole numbers become Integer or Long, undefined becomes null; Java maps and lists keep
	 * their identity and have the script objects stored in them converted in place.
	 */
	static Object export(Object value) {
		return export(value, new IdentityHashMap<>());
	}

	private static Object export(Object value, Map<Object, Object> seen) {
		if (value instanceof ScriptObjectMirror) {
			ScriptObjectMirror m = (ScriptObjectMirror) value;
			if (m.isFunction()) {
				return m;
			}
			if (m.isArray()) {
				List<Object> list = new ArrayList<>(m.size());
				for (Object o : m.values()) {
					list.add(export(o, seen));
				}
				return list;
			}
			if ("Date".equals(m.getClassName())) {
				return new java.sql.Timestamp(((Number) m.callMember("getTime")).longValue());
			}
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : m.entrySet()) {
				map.put(e.getKey(), export(e.getValue(), seen));
			}
			return map;
		}
		if (value instanceof Double) {
			double d = (Double) value;
			if (d == Math.rint(d) && Math.abs(d) < 9007199254740992d) {
				return d == (int) d ? (Object) (int) d : (Object) (long) d;
			}
			return value;
		}
		if (value instanceof FunctionObject) {
			return ((FunctionObject) value).fn;
		}
		if (value instanceof ContextObject) {
			return ((ContextObject) value).ctx;
		}
		if (value instanceof CharSequence && !(value instanceof String) && value.getClass().getName().startsWith("org.openjdk.nashorn")) {
			return value.toString();
		}
		if (ScriptObjectMirror.isUndefined(value)) {
			return null;
		}
		fix(value, seen);
		return value;
	}

	/** Converts in place the script objects that a script stored into Java maps and lists. */
	@SuppressWarnings("unchecked")
	static void fix(Object value, Map<Object, Object> seen) {
		if (value instanceof ScriptObjectMirror || seen.put(value, value) != null) {
			return;
		}
		if (value instanceof Map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
				Object v = e.getValue();
				if (isScriptValue(v)) {
					e.setValue(export(v, seen));
				} else if (v instanceof Map || v instanceof List) {
					fix(v, seen);
				}
			}
		} else if (value instanceof List) {
			for (ListIterator<Object> it = ((List<Object>) value).listIterator(); it.hasNext();) {
				Object v = it.next();
				if (isScriptValue(v)) {
					it.set(export(v, seen));
				} else if (v instanceof Map || v instanceof List) {
					fix(v, seen);
				}
			}
		}
	}

	private static boolean isScriptValue(Object v) {
		return v instanceof ScriptObjectMirror || v instanceof FunctionObject || v instanceof ContextObject || ScriptObjectMirror.isUndefined(v);
	}

	private static Object[] exportAll(Object[] args) {
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = export(args[i]);
		}
		return values;
	}

	/**
	 * Turns the forms of the script language that JavaScript lacks into JavaScript: the arrow
	 * "x -> expr" becomes "x => expr", "a.b?.c" yields null instead of failing when a.b is null, and
	 * "2天" becomes the milliseconds of two days. Strings and comments are copied unchanged.
	 */
	static String translate(String s) {
		StringBuilder out = new StringBuilder(s.length() + 16);
		int n = s.length();
		for (int i = 0; i < n;) {
			char c = s.charAt(i);
			char next = i + 1 < n ? s.charAt(i + 1) : 0;
			if (c == '"' || c == '\'' || c == '`') {
				int j = i + 1;
				while (j < n && s.charAt(j) != c) {
					j += s.charAt(j) == '\\' ? 2 : 1;
				}
				j = Math.min(j + 1, n);
				out.append(s, i, j);
				i = j;
			} else if (c == '/' && (next == '/' || next == '*')) {
				int j = next == '/' ? s.indexOf('\n', i) : s.indexOf("*/", i + 2) + 2;
				j = j < i ? n : j;
				out.append(s, i, j);
				i = j;
			} else if (Character.isDigit(c) && (i == 0 || !Character.isJavaIdentifierPart(s.charAt(i - 1)) && s.charAt(i - 1) != '.')) {
				int j = i;
				while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				String unit = null;
				for (String u : UNITS.keySet()) {
					unit = s.startsWith(u, j) ? u : unit;
				}
				if (unit == null) {
					out.append(s, i, j);
					i = j;
				} else {
					out.append('(').append(s, i, j).append('*').append(UNITS.get(unit)).append(')');
					i = j + unit.length();
				}
			} else if (c == '-' && next == '>' && (i == 0 || s.charAt(i - 1) != '-')) {
				out.append("=>");
				i += 2;
			} else if (c == '?' && next == '.' && i + 2 < n && Character.isJavaIdentifierStart(s.charAt(i + 2)) && operandStart(out) < out.length()) {
				int j = i + 2;
				while (j < n && Character.isJavaIdentifierPart(s.charAt(j))) {
					j++;
				}
				int start = operandStart(out);
				String left = out.substring(start);
				out.setLength(start);
				out.append('(').append(left).append("==null?null:").append(left).append('.').append(s, i + 2, j).append(')');
				i = j;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/** Where the member chain that ends the text starts, e.g. "a.b[0].c" or "f(x)". */
	private static int operandStart(StringBuilder out) {
		int k = out.length();
		while (k > 0) {
			char c = out.charAt(k - 1);
			if (c == ')' || c == ']') {
				char open = c == ')' ? '(' : '[';
				int depth = 0;
				do {
					char d = out.charAt(--k);
					depth += d == c ? 1 : d == open ? -1 : 0;
				} while (depth > 0 && k > 0);
			} else if (Character.isJavaIdentifierPart(c) || c == '.') {
				k--;
			} else {
				break;
			}
		}
		return k;
	}

	/** A native function as a script function; it gets the arguments as Java values. */
	private static final class FunctionObject extends AbstractJSObject {
		private final NativeFunction fn;
		private final ScriptContext ctx;

		FunctionObject(NativeFunction fn, ScriptContext ctx) {
			this.fn = fn;
			this.ctx = ctx;
		}

		@Override
		public boolean isFunction() {
			return true;
		}

		@Override
		public Object call(Object thiz, Object... args) {
			return fn.call(ctx, exportAll(args));
		}

		@Override
		public String toString() {
			return fn.name();
		}
	}

	/** A variable scope as a script object: its properties are the scope's variables. */
	private static final class ContextObject extends AbstractJSObject {
		private final Context ctx;

		ContextObject(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public Object getMember(String name) {
			return ctx.get(name);
		}

		@Override
		public boolean hasMember(String name) {
			return ctx.contains(name);
		}

		@Override
		public void setMember(String name, Object value) {
			ctx.set(name, export(value));
		}
	}

	/** $$(format): the format's #{path} parts filled from the script's variables. */
	private static final NativeFunction FORMAT_FUNCTION = new NativeFunction() {
		@Override
		public String name() {
			return FORMAT;
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			return Format.parse(String.valueOf(args[0]), new HashMap<>()).translate(variables(ctx));
		}
	};

	/** String.ParseJson(text): the JSON text as maps, lists and plain values. */
	private static final NativeFunction PARSE_JSON = new NativeFunction() {
		@Override
		public String name() {
			return "ParseJson";
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			return Script.parseJson(String.valueOf(args[0]));
		}
	};

	/** Collection.group(list, fn): the elements grouped by fn(element), in their order. */
	private static final NativeFunction GROUP = new NativeFunction() {
		@Override
		public String name() {
			return "group";
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object call(ScriptContext ctx, Object[] args) {
			Map<Object, List<Object>> groups = new LinkedHashMap<>();
			for (Object e : (Iterable<Object>) args[0]) {
				Object key = export(((JSObject) args[1]).call(null, e));
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
			}
			return groups;
		}
	};

	private static final class CollectionObject extends AbstractJSObject {
		private final ScriptContext ctx;

		CollectionObject(ScriptContext ctx) {
			this.ctx = ctx;
		}

		@Override
		public Object getMember(String name) {
			return "group".equals(name) ? new FunctionObject(GROUP, ctx) : null;
		}
	}
}
