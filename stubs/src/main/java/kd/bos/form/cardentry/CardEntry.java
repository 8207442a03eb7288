// Stand-in for the host platform's CardEntry (signatures only until its issue gives it behaviour).
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;

public class CardEntry extends Control {
	public void selectRows(int number) {
		throw new UnsupportedOperationException();
	}
}
