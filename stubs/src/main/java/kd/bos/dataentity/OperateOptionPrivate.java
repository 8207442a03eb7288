// Stand-in for the host platform's OperateOptionPrivate: an operate option of the platform's own calls.
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
	public OperateOptionPrivate() {
	}
}
