// Stand-in for the host platform's ServiceApiContext: the open-API call this thread serves, set by the host (or a test) before it calls the API's method.
package kd.bos.openapi.service.context;

import kd.bos.openapi.api.model.OpenApiRequest;

public class ServiceApiContext {
	private static final ThreadLocal<OpenApiRequest<?>> CURRENT = new ThreadLocal<>();

	/**
	 * The request of this thread, or null outside an open-API call.
	 */
	@SuppressWarnings("unchecked")
	public static <T> OpenApiRequest<T> getRequest() {
		return (OpenApiRequest<T>) CURRENT.get();
	}

	/**
	 * Makes the request the current one of this thread (null clears it).
	 */
	public static void setRequest(OpenApiRequest<?> request) {
		CURRENT.set(request);
	}
}
