// Stand-in for the host platform's OperateOption (signatures only until its issue gives it behaviour).
package kd.bos.dataentity;

public class OperateOption {
	public static OperateOption create() {
		throw new UnsupportedOperationException();
	}

	public String getVariableValue(String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public void setVariableValue(String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
