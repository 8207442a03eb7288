// Replacement for the base platform's Const: the marker interface of classes that hold the platform's constants; it declares none that the project uses.
package kd.isc.iscb.platform.core.sf;

public interface Const {
}
