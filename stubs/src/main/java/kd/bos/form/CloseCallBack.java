// Stand-in for the host platform's CloseCallBack (signatures only until its issue gives it behaviour).
package kd.bos.form;

public class CloseCallBack {
	public CloseCallBack(Object value, String text) {
		throw new UnsupportedOperationException();
	}
}
