// Replacement for the base platform's LongestCommonSubsquence: similarity by the longest common subsequence, twice its length over the two lengths.
package kd.isc.iscb.platform.core.mapping.stringsimilarity;

public class LongestCommonSubsquence implements StringSimilarity {
	public static final StringSimilarity INSTANCE = new LongestCommonSubsquence();

	/**
	 * Two empty names count as the same.
	 */
	@Override
	public double calculate(String a, String b) {
		if (a.isEmpty() && b.isEmpty()) {
			return 1;
		}
		int[][] lcs = new int[a.length() + 1][b.length() + 1];
		for (int i = 1; i <= a.length(); i++) {
			for (int j = 1; j <= b.length(); j++) {
				lcs[i][j] = a.charAt(i - 1) == b.charAt(j - 1) ? lcs[i - 1][j - 1] + 1 : Math.max(lcs[i - 1][j], lcs[i][j - 1]);
			}
		}
		return 2.0 * lcs[a.length()][b.length()] / (a.length() + b.length());
	}
}
