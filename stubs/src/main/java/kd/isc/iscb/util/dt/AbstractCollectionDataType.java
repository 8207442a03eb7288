// Replacement for the base platform's AbstractCollectionDataType: keeps the element type of a collection type.
package kd.isc.iscb.util.dt;

public abstract class AbstractCollectionDataType implements CollectionDataType {
	private final DataType elementType;

	protected AbstractCollectionDataType(DataType elementType) {
		this.elementType = elementType;
	}

	@Override
	public DataType getElementType() {
		return elementType;
	}
}
