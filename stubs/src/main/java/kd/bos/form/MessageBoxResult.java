// Stand-in for the host platform's MessageBoxResult (signatures only until its issue gives it behaviour).
package kd.bos.form;

public enum MessageBoxResult {
	Yes;
}
