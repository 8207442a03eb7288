// Stand-in for the base platform's CollectionDataType (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.dt;

public interface CollectionDataType extends DataType {
	default DataType getElementType() {
		throw new UnsupportedOperationException();
	}
}
