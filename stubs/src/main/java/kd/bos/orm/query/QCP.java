// Stand-in for the host platform's QCP (signatures only until its issue gives it behaviour).
package kd.bos.orm.query;

public class QCP {
	public static final String equals = "=";
}
