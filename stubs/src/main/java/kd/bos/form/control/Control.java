// Stand-in for the host platform's Control (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

public class Control {
	public String getKey() {
		throw new UnsupportedOperationException();
	}
}
