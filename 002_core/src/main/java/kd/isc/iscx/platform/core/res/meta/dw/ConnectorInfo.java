package kd.isc.iscx.platform.core.res.meta.dw;

/**
 * One connector alias that a data flow declares: the alias nodes bind to, its name and its type.
 */
public class ConnectorInfo {
	/**
	 * The alias that node bindings name, such as "src" or "tar" in the flows the tests define.
	 */
	private String number;
	private String name;
	private String type;

	public ConnectorInfo(String number, String name, String type) {
		this.number = number;
		this.name = name;
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
