// Stand-in for the host platform's AfterF7SelectListener (signatures only until its issue gives it behaviour).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
	default void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
	}
}
