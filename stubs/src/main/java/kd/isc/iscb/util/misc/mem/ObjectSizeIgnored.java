// Replacement for the base platform's ObjectSizeIgnored: a marker for objects that memory accounting skips.
package kd.isc.iscb.util.misc.mem;

public interface ObjectSizeIgnored {
}
