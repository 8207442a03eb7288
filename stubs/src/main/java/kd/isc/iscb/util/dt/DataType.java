// Replacement for the base platform's DataType: a value type that narrows outside values and gives them back for saving.
package kd.isc.iscb.util.dt;

public interface DataType {
	/**
	 * Stores the value in the form the database driver takes.
	 */
	Object forSave(Object innerValue);

	/**
	 * Converts a value from outside (text, another number type, ...) to this type's own form.
	 */
	Object narrow(Object outerValue);
}
