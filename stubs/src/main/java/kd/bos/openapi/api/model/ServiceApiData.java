// Stand-in for the host platform's ServiceApiData: what the open-API host knows of the API being called.
package kd.bos.openapi.api.model;

public class ServiceApiData {
	private final String apiNumber;

	public ServiceApiData(String apiNumber) {
		this.apiNumber = apiNumber;
	}

	/**
	 * The number of the custom API (openapi_customapi) that the call came in by.
	 */
	public String getApiNumber() {
		return apiNumber;
	}
}
