// Replacement for the base platform's Response: the outcome of writing one record (its id, the kind of save, an error).
package kd.isc.iscb.util.connector;

public class Response {
	private final Object id;
	private final String type;
	private final String errorMessage;

	/**
	 * The type names the save: "INSERT", "UPDATE", or a SaveDataType name such as "NOP" or
	 * "FAILED".
	 */
	public Response(Object id, String type, String errorMessage) {
		this.id = id;
		this.type = type;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Object getId() {
		return id;
	}

	public String getType() {
		return type;
	}
}
