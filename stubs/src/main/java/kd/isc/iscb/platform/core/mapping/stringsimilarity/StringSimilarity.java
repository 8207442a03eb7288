// Replacement for the base platform's StringSimilarity: how alike two names are.
package kd.isc.iscb.platform.core.mapping.stringsimilarity;

public interface StringSimilarity {
	/**
	 * From 0 (nothing alike) to 1 (the same).
	 */
	double calculate(String a, String b);
}
