// Stand-in for the host platform's EntryGridBindDataListener: a listener an entry grid keeps.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
