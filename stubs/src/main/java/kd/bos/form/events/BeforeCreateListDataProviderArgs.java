// Stand-in for the host platform's BeforeCreateListDataProviderArgs: lets a plug-in hand a list its own data provider.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
	private ListDataProvider provider;

	public void setListDataProvider(ListDataProvider provider) {
		this.provider = provider;
	}

	public ListDataProvider getListDataProvider() {
		return provider;
	}
}
