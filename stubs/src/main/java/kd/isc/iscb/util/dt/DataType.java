// Stand-in for the base platform's DataType (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.dt;

public interface DataType {
	default Object forSave(Object value) {
		throw new UnsupportedOperationException();
	}

	default Object narrow(Object value) {
		throw new UnsupportedOperationException();
	}
}
