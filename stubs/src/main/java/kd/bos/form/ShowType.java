// Stand-in for the host platform's ShowType (signatures only until its issue gives it behaviour).
package kd.bos.form;

public enum ShowType {
	InContainer, MainNewTabPage, Modal;
}
