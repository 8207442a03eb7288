// Stand-in for the host platform's CreateListDataProviderListener: may hand a list its own data provider before it loads.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
	default void createListDataProvider(BeforeCreateListDataProviderArgs args) {
	}
}
