// Stand-in for the base platform's InvokeHandlerClass (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.sf.func;

public class InvokeHandlerClass {
	public InvokeHandlerClass() {
	}
}
