// Stand-in for the host platform's BeforeCreateListDataProviderArgs (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
	public void setListDataProvider(ListDataProvider listDataProvider) {
		throw new UnsupportedOperationException();
	}
}
