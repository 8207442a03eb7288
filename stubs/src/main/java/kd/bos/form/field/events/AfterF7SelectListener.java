// Stand-in for the host platform's AfterF7SelectListener: told after an F7 pick was set.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
	default void afterF7Select(AfterF7SelectEvent event) {
	}
}
