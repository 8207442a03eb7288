// Stand-in for the host platform's ServiceApiData (signatures only until its issue gives it behaviour).
package kd.bos.openapi.api.model;

public class ServiceApiData {
	public String getApiNumber() {
		throw new UnsupportedOperationException();
	}
}
