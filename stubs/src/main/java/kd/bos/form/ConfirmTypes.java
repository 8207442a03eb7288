// Stand-in for the host platform's ConfirmTypes (signatures only until its issue gives it behaviour).
package kd.bos.form;

public enum ConfirmTypes {
	Delete;
}
