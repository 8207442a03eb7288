// Stand-in for the host platform's SplitDirection (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

public enum SplitDirection {
	left;
}
