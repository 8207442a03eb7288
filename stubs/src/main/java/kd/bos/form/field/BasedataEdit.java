// Stand-in for the host platform's BasedataEdit: the F7 editor of a reference field; click() is a click on its F7 button, viewDetail() on its detail link.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A click fires beforeF7Select (isF7Click true, source method "click"); unless a listener cancels
 * it, the F7 list of the field's entity opens with the listeners' filters and the field's own. Its
 * "returndata" sets the field to the first row picked and fires afterF7Select.
 */
public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
	private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
	private final List<Consumer<BeforeF7ViewDetailEvent>> detailListeners = new ArrayList<>();
	private LocaleString displayName;
	private boolean f7Click;

	public boolean isF7Click() {
		return f7Click;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		afterListeners.add(listener);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeListeners.add(listener);
	}

	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		detailListeners.add(listener);
	}

	@Override
	public void click() {
		formView().act(() -> {
			IDataEntityProperty p = formView().getFormModel().getProperty(key);
			DynamicObject owner = owner();
			BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p, "click");
			f7Click = true;
			try {
				for (BeforeF7SelectListener l : new ArrayList<>(beforeListeners)) {
					l.beforeF7Select(e);
				}
			} finally {
				f7Click = false;
			}
			if (e.isCancel()) {
				return;
			}
			ListShowParameter list = ShowFormHelper.createShowListForm(EntityTypes.target(p, owner), false, 0);
			list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
			Map<String, Object> own = EntityTypes.filter(p);
			if (own != null) {
				list.getListFilterParameter().getQFilters()
						.add(new QFilter((String) own.get("property"), (String) own.get("cp"), own.get("value")));
			}
			Consumer<ClosedCallBackEvent> picked = this::picked;
			list.setCloseCallBack(new CloseCallBack(picked, key));
			view.showForm(list);
		});
	}

	private void picked(ClosedCallBackEvent e) {
		if (e.getReturnData() instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
			Object pk = ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
			int row = formView().getFormModel().getEntryCurrentRowIndexOf(key);
			if (row < 0) {
				view.getModel().setValue(key, pk);
			} else {
				view.getModel().setValue(key, pk, row);
			}
			for (AfterF7SelectListener l : afterListeners) {
				l.afterF7Select(new AfterF7SelectEvent(this));
			}
		}
	}

	/** The row holding the field: the form's data, or the focused row of the field's entry. */
	private DynamicObject owner() {
		int row = formView().getFormModel().getEntryCurrentRowIndexOf(key);
		return row < 0 ? view.getModel().getDataEntity() : view.getModel().getEntryRowEntity(formView().getFormModel().getEntryOf(key), row);
	}

	/** The user clicks the link that shows the referenced record. */
	public void viewDetail() {
		formView().act(() -> {
			DynamicObject owner = owner();
			Object pk = owner.get(key + "_id");
			BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, pk);
			for (Consumer<BeforeF7ViewDetailEvent> l : detailListeners) {
				l.accept(e);
			}
			if (!e.isCancel()) {
				BillShowParameter bill = new BillShowParameter();
				bill.setFormId(EntityTypes.target(formView().getFormModel().getProperty(key), owner));
				bill.setPkId(pk);
				bill.setStatus(OperationStatus.VIEW);
				view.showForm(bill);
			}
		});
	}
}
