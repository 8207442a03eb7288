// Replacement for the base platform's FormOpener: opens forms, bills and lists from a plug-in's view, with the plug-in as the receiver of the close callback.
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;

public class FormOpener {
	public static void showForm(AbstractFormPlugin plugin, String formId, Map<String, Object> params) {
		show(plugin, new FormShowParameter(), formId, null, params, null, ShowType.Modal);
	}

	public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map params, String actionId) {
		show(plugin, new FormShowParameter(), formId, caption, params, actionId, ShowType.Modal);
	}

	public static void showModalForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
		show(plugin, new FormShowParameter(), formId, caption, params, actionId, ShowType.Modal);
	}

	public static void showTabForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
		show(plugin, new FormShowParameter(), formId, caption, params, actionId, ShowType.MainNewTabPage);
	}

	/** The record of the id in its bill form, in a tab. */
	public static void showTabForm(AbstractFormPlugin plugin, String formId, long id) {
		show(plugin, bill(id, OperationStatus.EDIT), formId, null, null, null, ShowType.MainNewTabPage);
	}

	public static void showAppIdTabForm(AbstractListPlugin plugin, String formId, String caption, HashMap<String, Object> params) {
		show(plugin, new FormShowParameter(), formId, caption, params, null, ShowType.MainNewTabPage);
	}

	/** The record of the id, read-only. */
	public static void showView(AbstractFormPlugin plugin, String formId, long id) {
		show(plugin, bill(id, OperationStatus.VIEW), formId, null, null, null, ShowType.MainNewTabPage);
	}

	/** A new record of the bill form. */
	public static void showAddNew(AbstractFormPlugin plugin, String formId, Map<String, Object> params, String actionId) {
		show(plugin, bill(null, OperationStatus.ADDNEW), formId, null, params, actionId, ShowType.MainNewTabPage);
	}

	/** The record of the key (a new one for null) in a modal bill form. */
	public static void showModalBill(AbstractListPlugin plugin, String formId, Object pk, Map<String, Object> params, Object actionId) {
		show(plugin, bill(pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT), formId, null, params, D.s(actionId),
				ShowType.Modal);
	}

	/** A list of the entity to pick rows from; the rows picked come back as the list's selected rows. */
	public static void showF7(AbstractFormPlugin plugin, String entity, QFilter[] filters, String actionId, boolean multiSelect) {
		ListShowParameter p = ShowFormHelper.createShowListForm(entity, multiSelect, 0);
		for (QFilter f : filters) {
			p.getListFilterParameter().getQFilters().add(f);
		}
		p.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(p);
	}

	public static void showList(AbstractFormPlugin plugin, String entity, QFilter filter) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(entity);
		if (filter != null) {
			p.getListFilterParameter().getQFilters().add(filter);
		}
		show(plugin, p, ListShowParameter.LIST, null, null, null, ShowType.MainNewTabPage);
	}

	/** The list of the entity whose field holds one of the records the operation ran on. */
	public static void showList(AbstractFormPlugin plugin, String entity, String field, AfterDoOperationEventArgs args) {
		List<Object> ids = selectedIds(plugin);
		if (ids.isEmpty()) {
			plugin.getView().showTipNotification("请选择要执行的数据。");
			return;
		}
		showList(plugin, entity, new QFilter(field, "in", ids));
	}

	public static void showList(AbstractFormPlugin plugin, String entity, String field, long id) {
		showList(plugin, entity, new QFilter(field, "=", id));
	}

	/** Submits the job to the job engine. */
	public static void startJob(AbstractListPlugin plugin, Job job) {
		JobEngine.submit(job);
	}

	/** The one record the operation runs on (the one selected in a list), or null with a tip. */
	public static Object getSelectedId(Object plugin, AfterDoOperationEventArgs args) {
		List<Object> ids = selectedIds((AbstractFormPlugin) plugin);
		if (ids.size() == 1) {
			return ids.get(0);
		}
		((AbstractFormPlugin) plugin).getView().showTipNotification("请选择一条数据。");
		return null;
	}

	/** Copies the view's custom parameters of the keys (those it has) into the map. */
	public static void buildOpenFormParam(IFormView view, Map<String, Object> params, String... keys) {
		Map<String, Object> own = view.getFormShowParameter().getCustomParams();
		for (String k : keys) {
			if (own.containsKey(k)) {
				params.put(k, own.get(k));
			}
		}
	}

	public static void showErrorMessage(IFormView view, Throwable error) {
		view.showErrorNotification(error.getMessage() == null ? error.toString() : error.getMessage());
	}

	/** The message, with its details on the lines after it. */
	public static void showErrorMessage(IFormView view, String message, String details) {
		view.showErrorNotification(details == null ? message : message + "\n" + details);
	}

	private static List<Object> selectedIds(AbstractFormPlugin plugin) {
		List<Object> ids = new ArrayList<>();
		if (plugin.getView() instanceof IListView) {
			BillList list = plugin.getControl(BillList.KEY);
			for (Object pk : list.getSelectedRows().getPrimaryKeyValues()) {
				ids.add(pk);
			}
		} else if (D.l(plugin.getModel().getDataEntity().getPkValue()) != 0) {
			ids.add(plugin.getModel().getDataEntity().getPkValue());
		}
		return ids;
	}

	private static BillShowParameter bill(Object pk, OperationStatus status) {
		BillShowParameter p = new BillShowParameter();
		p.setPkId(pk);
		p.setStatus(status);
		return p;
	}

	@SuppressWarnings("unchecked")
	private static void show(AbstractFormPlugin plugin, FormShowParameter p, String formId, String caption, Map params,
			String actionId, ShowType showType) {
		p.setFormId(formId);
		p.setCaption(caption);
		if (params != null) {
			p.getCustomParams().putAll(params);
		}
		p.getOpenStyle().setShowType(showType);
		if (actionId != null) {
			p.setCloseCallBack(new CloseCallBack(plugin, actionId));
		}
		plugin.getView().showForm(p);
	}
}
