// Stand-in for the host platform's OpenApiRequest (signatures only until its issue gives it behaviour).
package kd.bos.openapi.api.model;

public class OpenApiRequest<T> {
	public ServiceApiData getServiceApiData() {
		throw new UnsupportedOperationException();
	}
}
