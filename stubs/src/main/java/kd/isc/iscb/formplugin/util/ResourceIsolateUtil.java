// Replacement for the base platform's ResourceIsolateUtil: a menu that passes the custom parameter "source_app" sees, and creates, only records of that app.
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

public class ResourceIsolateUtil {
	public static final String SOURCE_APP = "source_app";

	/** The filter on the records of the parameters' source app, or null when they name none. */
	public static QFilter generateFilter(Map<String, Object> params) {
		String app = D.s(params.get(SOURCE_APP));
		return app == null ? null : new QFilter(SOURCE_APP, "=", app);
	}

	public static void setListFilter(SetFilterEvent e, Map<String, Object> params) {
		QFilter filter = generateFilter(params);
		if (filter != null) {
			e.getCustomQFilters().add(filter);
		}
	}

	/** A new record gets the source app of the form's parameters. */
	public static void setSourceApp(IFormView view, IDataModel model) {
		String app = D.s(view.getFormShowParameter().getCustomParam(SOURCE_APP));
		if (app != null && D.s(model.getValue(SOURCE_APP)) == null) {
			model.setValue(SOURCE_APP, app);
		}
	}
}
