// Stand-in for the host platform's BeforeF7SelectListener (signatures only until its issue gives it behaviour).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	default void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	}
}
