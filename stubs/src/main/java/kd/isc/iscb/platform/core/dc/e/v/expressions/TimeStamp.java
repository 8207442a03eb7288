// Stand-in for the base platform's TimeStamp (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v.expressions;

public class TimeStamp {
	public static Object parseTimeStamp(String text) {
		throw new UnsupportedOperationException();
	}
}
