// Stand-in for the host platform's ServiceApiContext (signatures only until its issue gives it behaviour).
package kd.bos.openapi.service.context;

import kd.bos.openapi.api.model.OpenApiRequest;

public class ServiceApiContext {
	public static <T> OpenApiRequest<T> getRequest() {
		throw new UnsupportedOperationException();
	}
}
