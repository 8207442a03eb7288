// Stand-in for the host platform's CardEntry: an entry shown as cards; an entry grid otherwise.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
