// Stand-in for the base platform's Script (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script;

import java.util.Map;

import kd.isc.iscb.util.script.core.Storer;

public class Script {
	public Storer asSetter() {
		throw new UnsupportedOperationException();
	}

	public static Script compile(String text) {
		throw new UnsupportedOperationException();
	}

	public static Script compile(String text, Map map) {
		throw new UnsupportedOperationException();
	}

	public static Script compileSimpleScript(String text) {
		throw new UnsupportedOperationException();
	}

	public Object eval() {
		throw new UnsupportedOperationException();
	}

	public Object eval(Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	public void setTimeout(int number) {
		throw new UnsupportedOperationException();
	}

	public Program getProgram() {
		throw new UnsupportedOperationException();
	}

	public static Object parseJson(String text) {
		throw new UnsupportedOperationException();
	}
}
