// Stand-in for the base platform's FlatObjectToMapOrList (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

public class FlatObjectToMapOrList {
	public FlatObjectToMapOrList() {
	}
}
