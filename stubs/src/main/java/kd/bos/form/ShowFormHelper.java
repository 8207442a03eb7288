// Stand-in for the host platform's ShowFormHelper (signatures only until its issue gives it behaviour).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	public static ListShowParameter createShowListForm(String text, boolean flag, int number) {
		throw new UnsupportedOperationException();
	}
}
