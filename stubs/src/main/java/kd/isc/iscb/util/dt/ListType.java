// Replacement for the base platform's ListType: a list whose elements are narrowed by the element type.
package kd.isc.iscb.util.dt;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListType extends AbstractCollectionDataType {
	public ListType(DataType elementType) {
		super(elementType);
	}

	/**
	 * A collection or an array gives a list of the narrowed elements; a single value gives a list
	 * of one.
	 */
	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		if (outerValue instanceof Collection) {
			for (Object o : (Collection<?>) outerValue) {
				list.add(getElementType().narrow(o));
			}
		} else if (outerValue.getClass().isArray() && !(outerValue instanceof byte[]) && !(outerValue instanceof char[])) {
			for (int i = 0, n = Array.getLength(outerValue); i < n; i++) {
				list.add(getElementType().narrow(Array.get(outerValue, i)));
			}
		} else {
			list.add(getElementType().narrow(outerValue));
		}
		return list;
	}

	@Override
	public Object forSave(Object innerValue) {
		if (innerValue == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		for (Object o : (Collection<?>) innerValue) {
			list.add(getElementType().forSave(o));
		}
		return list;
	}

	@Override
	public String toString() {
		return getElementType() + "[]";
	}
}
