// Stand-in for the base platform's AnalysisEvaluator (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

public class AnalysisEvaluator {
	public static Object calcAccumulation(Map<String,Object> map, String text, String[] strings) {
		throw new UnsupportedOperationException();
	}

	public static Object generateSequence(Map<String,Object> map, String[] strings) {
		throw new UnsupportedOperationException();
	}
}
