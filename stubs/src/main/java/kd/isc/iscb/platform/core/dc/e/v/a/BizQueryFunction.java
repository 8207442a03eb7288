// Stand-in for the base platform's BizQueryFunction (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v.a;

public class BizQueryFunction {
	public BizQueryFunction() {
	}
}
