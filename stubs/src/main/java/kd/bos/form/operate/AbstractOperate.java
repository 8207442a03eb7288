// Stand-in for the host platform's AbstractOperate (signatures only until its issue gives it behaviour).
package kd.bos.form.operate;

public class AbstractOperate {
	public String getOperateKey() {
		throw new UnsupportedOperationException();
	}
}
