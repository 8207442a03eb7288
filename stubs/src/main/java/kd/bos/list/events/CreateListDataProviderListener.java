// Stand-in for the host platform's CreateListDataProviderListener (signatures only until its issue gives it behaviour).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
	default void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
	}
}
