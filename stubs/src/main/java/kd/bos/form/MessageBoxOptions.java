// Stand-in for the host platform's MessageBoxOptions (signatures only until its issue gives it behaviour).
package kd.bos.form;

public enum MessageBoxOptions {
	YesNo;
}
