// Stand-in for the base platform's AggregationFactory (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v;

public class AggregationFactory {
	public static Aggregation get(String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
