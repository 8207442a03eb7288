// Stand-in for the host platform's OperationStatus (signatures only until its issue gives it behaviour).
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW;
}
