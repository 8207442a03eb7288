// Stand-in for the base platform's DataTypes (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.dt;

public class DataTypes {
	public static final DataType BINARY = null;
	public static final DataType BOOLEAN = null;
	public static final DataType DATE = null;
	public static final DataType DATETIME = null;
	public static final DataType DECIMAL = null;
	public static final DataType INTEGER = null;
	public static final DataType LONG = null;
	public static final DataType STRING2 = null;
	public static final DataType TIME = null;
	public static final DataType UNKNOWN = null;

	public static DataType listType(DataType dataType) {
		throw new UnsupportedOperationException();
	}
}
