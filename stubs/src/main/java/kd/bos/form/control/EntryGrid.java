// Stand-in for the host platform's EntryGrid (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
	public int[] getSelectRows() {
		throw new UnsupportedOperationException();
	}

	public void selectRows(int number) {
		throw new UnsupportedOperationException();
	}

	public void selectRows(int[] intValues, int number) {
		throw new UnsupportedOperationException();
	}

	public void addCellClickListener(CellClickListener cellClickListener) {
		throw new UnsupportedOperationException();
	}

	public void addDataBindListener(EntryGridBindDataListener entryGridBindDataListener) {
		throw new UnsupportedOperationException();
	}

	public void addHyperClickListener(HyperLinkClickListener hyperLinkClickListener) {
		throw new UnsupportedOperationException();
	}

	public void addRowClickListener(RowClickEventListener rowClickEventListener) {
		throw new UnsupportedOperationException();
	}
}
