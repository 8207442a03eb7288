// Replacement for the base platform's variable scope: a script sees it as an object whose properties are its variables.
package kd.isc.iscb.util.script.context;

public abstract class Context {
	public abstract Object get(String name);

	/** False when the scope does not take the variable. */
	public abstract boolean set(String name, Object value);

	public abstract boolean contains(String name);
}
