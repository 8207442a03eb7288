// Replacement for the base platform's JavaValueConversionRule: the class a Java value-conversion rule names extends this one.
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public abstract class JavaValueConversionRule {
	/**
	 * The converted value of the source value (as text), with the source and target connections.
	 * One instance serves every rule that names the class, so calls may come at the same time.
	 */
	public abstract Object cast(String value, ConnectionWrapper src, ConnectionWrapper tar);
}
