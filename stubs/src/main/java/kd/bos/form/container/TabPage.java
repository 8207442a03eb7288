// Stand-in for the host platform's TabPage: a page of a tab.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class TabPage extends Control {
}
