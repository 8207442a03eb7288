// Stand-in for the host platform's EntryGrid: the grid of an entry; keeps the selected rows (the focused one is the model's current row); clickCell(), clickRow(), tickRow() and clickHyperLink() are the user's clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
	private final List<CellClickListener> cellListeners = new ArrayList<>();
	private final List<RowClickEventListener> rowListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
	private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
	private int[] selectRows = new int[0];

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	public void selectRows(int row) {
		selectRows(new int[] { row }, row);
	}

	public void selectRows(int[] rows, int focus) {
		selectRows = rows.clone();
		formView().getFormModel().setEntryCurrentRowIndex(key, focus);
	}

	public void addCellClickListener(CellClickListener listener) {
		cellListeners.add(listener);
	}

	public void addDataBindListener(EntryGridBindDataListener listener) {
		bindListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		linkListeners.add(listener);
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowListeners.add(listener);
	}

	/** The user clicks a cell: the row is selected, then the cell listeners are told. */
	public void clickCell(String field, int row) {
		selectRows(row);
		formView().act(() -> {
			for (CellClickListener l : cellListeners) {
				l.cellClick(new CellClickEvent(this, field, row));
			}
		});
	}

	public void doubleClickCell(String field, int row) {
		selectRows(row);
		formView().act(() -> {
			for (CellClickListener l : cellListeners) {
				l.cellDoubleClick(new CellClickEvent(this, field, row));
			}
		});
	}

	public void clickRow(int row) {
		selectRows(row);
		formView().act(() -> {
			for (RowClickEventListener l : rowListeners) {
				l.entryRowClick(new RowClickEvent(this, row));
			}
		});
	}

	/** The user ticks (or unticks) the box of a row, keeping the other ticked rows; the row listeners are told. */
	public void tickRow(int row) {
		int[] ticked = Arrays.stream(selectRows).filter(r -> r != row).toArray();
		selectRows(ticked.length < selectRows.length ? ticked : IntStream.concat(Arrays.stream(selectRows), IntStream.of(row)).toArray(), row);
		formView().act(() -> {
			for (RowClickEventListener l : rowListeners) {
				l.entryRowClick(new RowClickEvent(this, row));
			}
		});
	}

	public void clickHyperLink(String field, int row) {
		selectRows(row);
		formView().act(() -> {
			for (HyperLinkClickListener l : linkListeners) {
				l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
			}
		});
	}
}
