// Replacement for the base platform's variable reference: in a compile context it declares a variable whose value each run gives.
package kd.isc.iscb.util.script.core;

public class Reference {
	private final String name;

	protected Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	/** The variable of the run that gives the value. */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
