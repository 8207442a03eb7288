package kd.isc.iscx.platform.core.res.meta;

/**
 * One connector slot of a resource: its key ($src, $tar, $connection, $mq), the system name shown to
 * users and the role it plays.
 */
public class SystemInfo {
	private String number;
	private String name;
	private String role;

	public SystemInfo(String number, String name, String role) {
		this.number = number;
		this.name = name;
		this.role = role;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}

	/**
	 * A slot with number "$src" and name "Orders" prints as "$src(Orders)".
	 */
	@Override
	public String toString() {
		return number + "(" + name + ")";
	}
}
