// Stand-in for the host platform's UrlService (signatures only until its issue gives it behaviour).
package kd.bos.url;

public class UrlService {
	public static String getDomainContextUrl() {
		throw new UnsupportedOperationException();
	}
}
