// Stand-in for the base platform's CustomFunctionUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class CustomFunctionUtil {
	public static boolean isEntryDuplicate(String text, String text2, IDataModel iDataModel, IFormView iFormView) {
		throw new UnsupportedOperationException();
	}
}
