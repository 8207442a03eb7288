// Stand-in for the base platform's ObjectSizeIgnored (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc.mem;

public interface ObjectSizeIgnored {
}
