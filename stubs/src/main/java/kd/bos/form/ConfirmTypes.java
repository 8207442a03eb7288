// Stand-in for the host platform's ConfirmTypes: the kinds of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
	Delete;
}
