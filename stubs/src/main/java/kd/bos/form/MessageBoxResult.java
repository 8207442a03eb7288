// Stand-in for the host platform's MessageBoxResult: the button the user answered a confirm with.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No;
}
