// Stand-in for the host platform's ListDataProvider: reads the rows of a list from the data layer.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
	private String entity;
	private List<QFilter> filters;
	private String orderBy;

	public ListDataProvider() {
	}

	/** What the list asks for: the entity, its filters and the order. */
	public void setQuery(String entity, List<QFilter> filters, String orderBy) {
		this.entity = entity;
		this.filters = filters;
		this.orderBy = orderBy;
	}

	/** The rows from start on, at most limit of them. */
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObject[] rows = Orm.load(entity, filters.toArray(new QFilter[0]), orderBy, 0);
		DynamicObjectCollection page = new DynamicObjectCollection();
		for (int i = start; i < rows.length && i - start < limit; i++) {
			page.add(rows[i]);
		}
		return page;
	}
}
