/*
 * Runs a DataQuery for a named entity through the connection factory's query method instead of
 * through SQL. prepareFilters turns the stored filter maps into items keyed "filter_value" and
 * casts each fixed value with QueryUtil. It splits a ValueRange into two bounded items.
 * prepareOrderBy turns the order pairs into sort_field/sort_mode maps. The reader's own total
 * count and the label entity + "-ENTITY-QUERY" go into the ObjectReaderWrapper.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class EntityQuery {

	public static ObjectReader<? extends Map<String, Object>> invoke(ConnectionWrapper src, DataQuery query, String entity, Map<String, Object> params) {
		List<Map<String, Object>> filter = prepareFilters(query, params, entity);
		Map<String, Object> required = query.getRequired();
		List<Map<String, String>> orderBy = prepareOrderBy(query.getOrderBy());
		ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, entity, required, filter, orderBy);
		return new ObjectReaderWrapper(reader.getTotalCount(), reader, query.getOutput().getDataType(), entity + "-ENTITY-QUERY");
	}

	private static List<Map<String, Object>> prepareFilters(DataQuery query, Map<String, Object> params, String entity) {
		StructSchema schema = query.getOutput().getDataType();

		List<Map<String, Object>> filter = new ArrayList<>();
		for (Map<String, Object> map : query.getFilters()) {
			Object filterColumn = map.get("filter_column");
			// A filter without a column is dropped, together with its brackets and link.
			if (filterColumn == null) {
				continue;
			}

			Object compare = map.get("filter_compare");
			Field f = QueryUtil.getField(schema, D.s(map.get("filter_column")), entity);
			Object value = QueryUtil.cast(f, map.get("filter_value_fixed"), params);

			// Example: column amount, range 10..20, left "(", right ")", link OR. This gives item
			// one "((" amount >= 10 AND, and item two amount <= 20 "))" OR. The extra brackets
			// make the pair one group, so the original link applies to the whole range.
			if (value instanceof ValueRange) {
				handleValueRange(filter, map, filterColumn, (ValueRange<?>) value);
			} else {
				Map<String, Object> item = new HashMap<>();
				item.put("filter_left_bracket", map.get("filter_left_bracket"));
				item.put("filter_column", filterColumn);
				item.put("filter_compare", compare);
				item.put("filter_value", value);

				item.put("filter_right_bracket", map.get("filter_right_bracket"));
				item.put("filter_link", map.get("filter_link"));
				filter.add(item);
			}
		}
		return filter;
	}

	private static void handleValueRange(List<Map<String, Object>> filter, Map<String, Object> map, Object filterColumn, ValueRange<?> range) {
		Map<String, Object> item;

		item = new HashMap<>(5);
		String leftBracket = D.s(map.get("filter_left_bracket"));
		String rightBracket = D.s(map.get("filter_right_bracket"));
		item.put("filter_left_bracket", leftBracket == null ? "(" : ("(" + leftBracket));
		item.put("filter_column", filterColumn);
		item.put("filter_compare", ">=");
		item.put("filter_value", range.getLBound());
		item.put("filter_link", "AND");
		filter.add(item);

		item = new HashMap<>(5);
		item.put("filter_column", filterColumn);
		item.put("filter_compare", "<=");
		item.put("filter_value", range.getUBound());
		item.put("filter_right_bracket", rightBracket == null ? ")" : (rightBracket + ")"));
		item.put("filter_link", map.get("filter_link"));
		filter.add(item);
	}

	/**
	 * The sort mode is passed on unchanged. Interpreting it is left to the factory's query.
	 */
	private static List<Map<String, String>> prepareOrderBy(List<Pair<String, String>> orderBy) {
		List<Map<String, String>> orderByList = new ArrayList<>(orderBy.size());
		for (Pair<String, String> pair : orderBy) {
			Map<String, String> orderItem = new HashMap<>();
			orderItem.put("sort_field", pair.getA());
			orderItem.put("sort_mode", pair.getB());
			orderByList.add(orderItem);
		}
		return orderByList;
	}

}
