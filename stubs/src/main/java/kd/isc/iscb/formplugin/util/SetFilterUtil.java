// Stand-in for the base platform's SetFilterUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.util;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

public class SetFilterUtil {
	public static void setReturnVariable(ClosedCallBackEvent closedCallBackEvent, IFormView iFormView, String text, String text2, String text3) {
		throw new UnsupportedOperationException();
	}
}
