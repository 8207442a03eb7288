// Stand-in for the host platform's OperationStatus: whether a form shows new, editable or read-only data.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW;
}
