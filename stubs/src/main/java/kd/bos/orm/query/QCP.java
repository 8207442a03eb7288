// Stand-in for the host platform's QCP: the names of the compare operators.
package kd.bos.orm.query;

public class QCP {
	/**
	 * Only the equals operator is defined here; the platform's QCP names many more compare
	 * operators.
	 */
	public static final String equals = "=";
}
