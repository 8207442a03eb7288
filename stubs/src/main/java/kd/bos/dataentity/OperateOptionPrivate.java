// Stand-in for the host platform's OperateOptionPrivate (signatures only until its issue gives it behaviour).
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
	public OperateOptionPrivate() {
	}
}
