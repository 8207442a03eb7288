// Stand-in for the base platform's InvokeAPI (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.apic;

public class InvokeAPI {
	public InvokeAPI() {
	}
}
