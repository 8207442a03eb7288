// Stand-in for the base platform's StringSimilarity (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.mapping.stringsimilarity;

public interface StringSimilarity {
	default double calculate(String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
