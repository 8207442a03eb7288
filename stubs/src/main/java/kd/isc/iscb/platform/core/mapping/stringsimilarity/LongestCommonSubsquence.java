// Stand-in for the base platform's LongestCommonSubsquence (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.mapping.stringsimilarity;

public class LongestCommonSubsquence implements StringSimilarity {
	public static final StringSimilarity INSTANCE = null;
}
