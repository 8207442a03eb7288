// Stand-in for the host platform's UrlService: the address the host serves its pages from, taken from the system property iscx.domain.url.
package kd.bos.url;

public class UrlService {
	public static final String DOMAIN_URL_PROPERTY = "iscx.domain.url";

	public static String getDomainContextUrl() {
		return System.getProperty(DOMAIN_URL_PROPERTY, "http://localhost:8080");
	}
}
