// Stand-in for the host platform's EntryGridBindDataListener (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
