/*
 * Describes a configured query and runs it against a connection. The parsing constructor turns the
 * details map into required fields, an order-by list and filters, while the public constructor
 * takes these ready-made with no ordering. invoke picks the path from the output model's kind:
 * tables and views go to DatabaseQuery with a schema, and entities go to EntityQuery by number.
 * Table and view schemas are fetched or built once per connection id and kept in a synchronized
 * cache that each instance owns.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.GeneralSchema;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataEntity;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.dm.DataView;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public class DataQuery extends AbstractDataQuery {
	private Map<String, Object> requires;
	private List<Pair<String, String>> orderBy;
	private List<Map<String, Object>> filters;

	public static class DataQueryParser extends ResourceType {
		public DataQueryParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataQuery(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	/**
	 * Both getSchema overloads share this map, keyed only by the connection config's id, so within
	 * one query each connection's schema is resolved once and then reused.
	 */
	private Map<Long, Schema> jdbcSchemaCache = new HashMap<Long, Schema>();

	private DataQuery(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		requires = QueryUtil.createRequiredFieldsMap(getOutput(), (List<Map<String, Object>>) details.get("result_fields"));
		createOrderBy((List<Map<String, Object>>) details.get("order_by_fields"));
		filters = QueryUtil.createFilters((List<Map<String, Object>>) details.get("filters"));
	}

	/**
	 * Builds a query in code rather than from stored details, as DataReader and
	 * DataReaderXApplication do for each read; order by is always empty here.
	 */
	public DataQuery(long id, String number, String name, AbstractDataModel input, AbstractDataModel output, Map<String, Object> requires, List<Map<String, Object>> filters) {
		super(id, number, name, ResourceType.get("DataExtract.DataQuery"), input, output);
		this.requires = requires;
		this.filters = filters;
		this.orderBy = Collections.emptyList();
	}

	/**
	 * Each entry becomes a (sort_field, sort_mode) pair in list order, both converted with D.s; a
	 * null or empty list leaves an immutable empty list, never null.
	 */
	private void createOrderBy(List<Map<String, Object>> list) {
		if (list == null || list.isEmpty()) {
			orderBy = Collections.emptyList();
		} else {
			orderBy = new ArrayList<Pair<String, String>>(list.size());
			for (Map<String, Object> i : list) {
				orderBy.add(new Pair<String, String>(D.s(i.get("sort_field")), D.s(i.get("sort_mode"))));
			}
		}
	}

	List<Map<String, Object>> getFilters() {
		return filters;
	}

	List<Pair<String, String>> getOrderBy() {
		return orderBy;
	}

	Map<String, Object> getRequired() {
		return requires;
	}

	/**
	 * The stream is not used; the call goes straight to the three-argument invoke.
	 */
	@Override
	public ObjectReader<? extends Map<String, Object>> invoke(final DataStream stream, final ConnectionWrapper src, final Map<String, Object> params, int bufferSize) {
		return invoke(src, params, bufferSize);
	}

	public ObjectReader<? extends Map<String, Object>> invoke(final ConnectionWrapper src, final Map<String, Object> params, int bufferSize) {
		AbstractDataModel model = getOutput();
		if (model instanceof DataTable) {
			final Schema schema = getSchema(src, (DataTable) model);
			return DatabaseQuery.invoke(src, this, schema, params, bufferSize);
		}
		if (model instanceof DataEntity) {
			// Entities are queried by the model's number and take no schema or buffer size.
			return EntityQuery.invoke(src, this, model.getNumber(), params);
		}
		if (model instanceof DataView) {
			Schema schema = getSchema(src, (DataView) model);
			return DatabaseQuery.invoke(src, this, schema, params, bufferSize);
		}
		throw new UnsupportedOperationException("TODO - " + model);
	}

	private synchronized Schema getSchema(ConnectionWrapper src, DataTable model) {
		Long id = src.getConfig().getLong("id");
		Schema r = jdbcSchemaCache.get(id);
		if (r == null) {
			// On a miss the table's schema is read from the connection by table name; later calls
			// with the same connection id return the cached schema.
			r = src.getTable(model.getTableName());
			jdbcSchemaCache.put(id, r);
		}
		return r;
	}

	private synchronized Schema getSchema(ConnectionWrapper src, DataView model) {
		final Long id = src.getConfig().getLong("id");
		Schema r = jdbcSchemaCache.get(id);
		if (r == null) {
			r = newViewSchema(src, model);
			jdbcSchemaCache.put(id, r);
		}
		return r;
	}

	private static Schema newViewSchema(ConnectionWrapper src, DataView model) {
		StructSchema ss = model.getDataType();
		ArrayList<Column> a = new ArrayList<Column>();
		String pk = null;
		for (int i = 0; i < ss.fieldCount(); i++) {
			Field f = ss.getField(i);
			String name = f.getName();
			if (f.isPrimaryKey()) {
				// The first key field's name becomes pk, and a second key field sets pk to the
				// empty string, so a composite key names no single field.
				pk = pk == null ? name : "";
			}
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("COLUMN_NAME", name);
			data.put("IS_NULLABLE", !f.isRequired());
			String data_type = f.getTypeDef();
			// A type definition such as varchar(50) is cut to varchar before it is mapped to a SQL
			// type; a '(' at position 0 is left in place.
			int index = data_type.indexOf('(');
			if (index > 0) {
				data_type = data_type.substring(0, index);
			}
			data.put("DATA_TYPE", DataTypeUtil.getSqlType(data_type));
			// View fields carry no size or precision here, so both are filled with -1.
			data.put("COLUMN_SIZE", -1);
			data.put("DECIMAL_DIGITS", -1);
			data.put("TYPE_NAME", data_type);
			// The column's position is the list size before adding, giving 0, 1, 2 in field order.
			a.add(new Column(data, a.size(), src.getQuot()));
		}
		return new GeneralSchema(a, pk, model.getViewName());
	}
}
