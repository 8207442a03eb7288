// Stand-in for the host platform's OpenApiRequest: a call that the open-API host is serving.
package kd.bos.openapi.api.model;

public class OpenApiRequest<T> {
	private final ServiceApiData serviceApiData;

	public OpenApiRequest(ServiceApiData serviceApiData) {
		this.serviceApiData = serviceApiData;
	}

	public ServiceApiData getServiceApiData() {
		return serviceApiData;
	}
}
