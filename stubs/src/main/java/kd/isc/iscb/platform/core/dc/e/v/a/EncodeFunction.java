// Stand-in for the base platform's EncodeFunction (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v.a;

public class EncodeFunction {
	public EncodeFunction() {
	}
}
