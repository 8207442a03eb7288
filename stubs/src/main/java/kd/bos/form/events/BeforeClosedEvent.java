// Stand-in for the host platform's BeforeClosedEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

public class BeforeClosedEvent {
}
