// Stand-in for the base platform's ResourceIsolateUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class ResourceIsolateUtil {
	public static QFilter generateFilter(Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	public static void setListFilter(SetFilterEvent setFilterEvent, Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	public static void setSourceApp(IFormView iFormView, IDataModel iDataModel) {
		throw new UnsupportedOperationException();
	}
}
