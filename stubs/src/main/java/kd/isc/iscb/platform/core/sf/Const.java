// Stand-in for the base platform's Const (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.sf;

public interface Const {
}
