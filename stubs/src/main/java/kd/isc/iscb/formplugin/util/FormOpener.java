// Stand-in for the base platform's FormOpener (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.job.Job;

public class FormOpener {
	public static void showAddNew(AbstractFormPlugin abstractFormPlugin, String text, Map<String,Object> map, String text2) {
		throw new UnsupportedOperationException();
	}

	public static void showAppIdTabForm(AbstractListPlugin abstractListPlugin, String text, String text2, HashMap<String,Object> hashMap) {
		throw new UnsupportedOperationException();
	}

	public static void showErrorMessage(IFormView iFormView, Throwable throwable) {
		throw new UnsupportedOperationException();
	}

	public static void showErrorMessage(IFormView iFormView, String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public static void showF7(AbstractFormPlugin abstractFormPlugin, String text, QFilter[] qFilters, String text2, boolean flag) {
		throw new UnsupportedOperationException();
	}

	public static void showForm(AbstractFormPlugin abstractFormPlugin, String text, Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	public static void showForm(AbstractFormPlugin abstractFormPlugin, String text, String text2, Map map, String text3) {
		throw new UnsupportedOperationException();
	}

	public static void showList(AbstractFormPlugin abstractFormPlugin, String text, QFilter qFilter) {
		throw new UnsupportedOperationException();
	}

	public static void showList(AbstractFormPlugin abstractFormPlugin, String text, String text2, AfterDoOperationEventArgs afterDoOperationEventArgs) {
		throw new UnsupportedOperationException();
	}

	public static void showList(AbstractFormPlugin abstractFormPlugin, String text, String text2, long id) {
		throw new UnsupportedOperationException();
	}

	public static void showModalBill(AbstractListPlugin abstractListPlugin, String text, Object value, Map<String,Object> map, Object value2) {
		throw new UnsupportedOperationException();
	}

	public static void showModalForm(AbstractFormPlugin abstractFormPlugin, String text, String text2, Map<String,Object> map, String text3) {
		throw new UnsupportedOperationException();
	}

	public static void showTabForm(AbstractFormPlugin abstractFormPlugin, String text, long id) {
		throw new UnsupportedOperationException();
	}

	public static void showTabForm(AbstractFormPlugin abstractFormPlugin, String text, String text2, Map<String,Object> map, String text3) {
		throw new UnsupportedOperationException();
	}

	public static void showView(AbstractFormPlugin abstractFormPlugin, String text, long id) {
		throw new UnsupportedOperationException();
	}

	public static void startJob(AbstractListPlugin abstractListPlugin, Job job) {
		throw new UnsupportedOperationException();
	}

	public static Object getSelectedId(Object value, AfterDoOperationEventArgs afterDoOperationEventArgs) {
		throw new UnsupportedOperationException();
	}

	public static void buildOpenFormParam(IFormView iFormView, Map<String,Object> map, String... strings) {
		throw new UnsupportedOperationException();
	}
}
