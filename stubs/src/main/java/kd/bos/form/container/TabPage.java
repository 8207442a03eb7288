// Stand-in for the host platform's TabPage (signatures only until its issue gives it behaviour).
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class TabPage extends Control {
}
