// Replacement for the base platform's CollectionDataType: a type whose values are collections of an element type.
package kd.isc.iscb.util.dt;

public interface CollectionDataType extends DataType {
	DataType getElementType();
}
