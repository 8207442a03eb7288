// Replacement for the base platform's constant reference: a variable the script reads but whose assignment is not put back.
package kd.isc.iscb.util.script.core;

public class ConstReference extends Reference {
	public ConstReference(String name) {
		super(name);
	}
}
