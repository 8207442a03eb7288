/*
 * Builds a parameterized SQL SELECT from a DataQuery against one table schema, runs it over a JDBC
 * connection and returns the rows wrapped together with a row count. invoke calls prepareQuerySQL,
 * which appends the select list, an optional WHERE and an optional ORDER BY. While building the
 * WHERE it fills two parallel lists, values and types, with one entry for each "?" placeholder in
 * the order the placeholders appear. The same SQL and lists feed first a count query, when the
 * connection supports one, and then the row query. getSqlType picks the java.sql.Types code for
 * each bound value.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class DatabaseQuery {

	private static final String COMPARE_NOT_ENDS_WITH = "NOT_ENDS_WITH";
	private static final String COMPARE_NOT_CONTAINS = "NOT_CONTAINS";
	private static final String COMPARE_NOT_STARTS_WITH = "NOT_STARTS_WITH";
	private static final String COMPARE_ENDS_WITH = "ENDS_WITH";
	private static final String COMPARE_CONTAINS = "CONTAINS";
	private static final String COMPARE_STARTS_WITH = "STARTS_WITH";
	private static final String COMPARE_IS_NOT_NULL = "IS_NOT_NULL";
	private static final String COMPARE_IS_NULL = "IS_NULL";
	private static final String COMPARE_IN = "in";
	private static final String COMPARE_NOT_IN = "not in";

	/**
	 * The types and values lists start empty and are filled only by prepareQuerySQL. Both
	 * executions receive the same lists, so each placeholder keeps its binding.
	 */
	public static ObjectReader<? extends Map<String, Object>> invoke(ConnectionWrapper src, DataQuery query, Schema table, Map<String, Object> params, int bufferSize) {
		List<Integer> types = new ArrayList<>();
		List<Object> values = new ArrayList<>();

		String sql = prepareQuerySQL(src, query, table, params, types, values);
		JdbcConnectionWrapper cn = (JdbcConnectionWrapper) (Object) src;
		// total is -1 when the connection cannot count. Otherwise the count query runs before the
		// row query, so the database evaluates the statement twice.
		int total = executeTotalCount(cn, sql, values, types);
		ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);
		return new ObjectReaderWrapper(total, reader, query.getOutput().getDataType(), sql);
	}

	private static int executeTotalCount(JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
		if (cn.supportsExecuteCount()) {
			return (int) DbUtil.executeCount(cn, sql, values, types);
		}
		return -1;
	}

	/**
	 * Example: required {name}, one filter on name with STARTS_WITH "ab", and order by name DESC
	 * gives "SELECT <name binding> FROM <quoted table> WHERE <name binding> like ? ORDER BY <name
	 * binding> DESC". The call leaves values = ["ab%"] and types = [VARCHAR].
	 */
	private static String prepareQuerySQL(ConnectionWrapper src, DataQuery query, Schema table, Map<String, Object> params, List<Integer> types, List<Object> values) {
		StringBuilder sql = new StringBuilder(1024);
		sql.append("SELECT ");
		appendSelect(sql, query, table, src);
		sql.append(" FROM ").append(table.getQuotedName());

		if (!query.getFilters().isEmpty()) {
			sql.append(" WHERE ");
			appendWhere(sql, query, table, src, values, types, params);
		}
		if (!query.getOrderBy().isEmpty()) {
			sql.append(" ORDER BY ");
			appendOrderBy(sql, query, table, src);
		}

		return sql.toString();
	}

	/**
	 * Any sort mode other than "DESC", compared without regard to case, appends nothing and leaves
	 * the database default ascending order.
	 */
	private static void appendOrderBy(StringBuilder sql, DataQuery query, Schema table, ConnectionWrapper src) {
		boolean first = true;
		for (Pair<String, String> entry : query.getOrderBy()) {
			first = appendFieldSeperator(sql, first);
			Column field = table.getField(entry.getKey());
			sql.append(field.getBinding());
			if ("DESC".equalsIgnoreCase(entry.getValue())) {
				sql.append(" DESC");
			}
		}
	}

	/**
	 * Each filter map adds its left bracket text, one condition, its right bracket text and then a
	 * link. The link stored on a filter joins it to the next filter, so the last filter's link is
	 * never read. Any link other than "OR" becomes AND. Example: two filters, where the first has
	 * left bracket "(", link "OR" and compare "=", and the second has right bracket ")", give "(a
	 * = ? OR b = ? )".
	 */
	private static void appendWhere(StringBuilder sql, DataQuery query, Schema table, ConnectionWrapper src, List<Object> values, List<Integer> types, Map<String, Object> params) {
		List<Map<String, Object>> filters = query.getFilters();
		int count = filters.size();
		int lastIndex = count - 1;
		for (int i = 0; i < count; i++) {
			Map<String, Object> filter = filters.get(i);
			sql.append(trim(filter.get("filter_left_bracket")));

			Object value = filter.get("filter_value_fixed");
			if (Filter.isIgnoredFilterItem(value)) {
				// " 1=1 " keeps the brackets and links around an ignored item well-formed, and it
				// binds no parameter.
				sql.append(" 1=1 ");
			} else {
				Column field = table.getField(D.s(filter.get("filter_column")));
				// The fixed value passes through QueryUtil.cast with the call parameters before it
				// is bound.
				value = QueryUtil.cast(field, value, params);
				appendCompare(sql, field, value, D.s(filter.get("filter_compare")), values, types);
			}

			sql.append(trim(filter.get("filter_right_bracket")));
			if (i < lastIndex) {
				sql.append("OR".equals(filter.get("filter_link")) ? " OR " : " AND ");
			}
		}
	}

	/**
	 * Writes "binding op" and adds exactly as many values and types as the "?" marks it writes.
	 * The LIKE variants wrap the value in % according to the mode and always bind it as VARCHAR,
	 * so CONTAINS "ab" binds "%ab%". IS_NULL and IS_NOT_NULL bind nothing. Any other operator text
	 * is written as given, followed by " ? ".
	 */
	private static void appendCompare(StringBuilder sql, Column c, Object value, String filter_compare, List<Object> values, List<Integer> types) {
		sql.append(c.getBinding()).append(' ');
		switch (filter_compare) {
		case COMPARE_STARTS_WITH:
			sql.append("like ?");
			values.add(value + "%");
			types.add(Types.VARCHAR);
			break;
		case COMPARE_CONTAINS:
			sql.append("like ?");
			values.add("%" + value + "%");
			types.add(Types.VARCHAR);
			break;
		case COMPARE_ENDS_WITH:
			sql.append("like ?");
			values.add("%" + value);
			types.add(Types.VARCHAR);
			break;
		case COMPARE_NOT_STARTS_WITH:
			sql.append("not like ?");
			values.add(value + "%");
			types.add(Types.VARCHAR);
			break;
		case COMPARE_NOT_CONTAINS:
			sql.append("not like ?");
			values.add("%" + value + "%");
			types.add(Types.VARCHAR);
			break;
		case COMPARE_NOT_ENDS_WITH:
			sql.append("not like ?");
			values.add("%" + value);
			types.add(Types.VARCHAR);
			break;
		case COMPARE_IS_NULL:
			sql.append("is null");
			return;
		case COMPARE_IS_NOT_NULL:
			sql.append("is not null");
			return;
		case COMPARE_IN:
		case COMPARE_NOT_IN:
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				if (!list.isEmpty()) {
					// filter_compare here is the literal "in" or "not in", so it is written
					// straight into the SQL. A three-element list yields "in(?, ?, ?)", and each
					// element is typed separately by getSqlType.
					sql.append(filter_compare).append('(');
					boolean first = true;
					for (Object v : list) {
						first = appendFieldSeperator(sql, first);
						sql.append('?');
						values.add(v);
						types.add(getSqlType(v));
					}
					sql.append(')');
					return;
				}
				throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）的比较值列表为空。",
							"DatabaseQuery_4", "isc-iscx-platform-core"), c.getName()));
			}
			throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）的比较值格式不是列表。",
						"DatabaseQuery_5", "isc-iscx-platform-core"), c.getName()));
		default:
			// A null value cannot be bound against "=" or "<>", because in SQL a comparison with
			// NULL never matches. These two become IS NULL and IS NOT NULL, and every other
			// operator is rejected.
			if (value == null) {
				if ("=".equals(filter_compare)) {
					sql.append(" IS NULL");
					break;
				} else if ("<>".equals(filter_compare)) {
					sql.append(" IS NOT NULL");
					break;
				} else {
					throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）的比较值为NULL，不支持比较运算“%2$s”。",
								"DatabaseQuery_6", "isc-iscx-platform-core"), c.getName(), filter_compare));
				}
			}
			sql.append(filter_compare).append(" ? ");
			values.add(value);
			types.add(getSqlType(value));
			break;
		}
	}

	/**
	 * Turns null into "" and everything else into its toString. Whitespace is not stripped.
	 */
	private static String trim(Object value) {
		if (value == null) {
			return "";
		} else {
			return value.toString();
		}
	}

	/**
	 * Columns follow the key order of the required map. The map's values are not read here.
	 */
	private static void appendSelect(StringBuilder sql, DataQuery query, Schema table, ConnectionWrapper src) {
		boolean first = true;
		for (String key : query.getRequired().keySet()) {
			first = appendFieldSeperator(sql, first);
			Column field = table.getField(key);
			sql.append(field.getBinding());
		}
	}

	/**
	 * Returns the new value of first: false after the first call. Every later call writes ", ", so
	 * callers must reassign first from the result.
	 */
	private static boolean appendFieldSeperator(StringBuilder sql, boolean first) {
		if (first) {
			first = false;
		} else {
			sql.append(", ");
		}
		return first;
	}

	/**
	 * java.sql.Date and Time are tested before java.util.Date because both extend it; in the
	 * reverse order they would map to TIMESTAMP. A java.sql.Timestamp reaches the java.util.Date
	 * branch and maps to TIMESTAMP. Null, or a type not listed such as Boolean, throws
	 * IllegalArgumentException.
	 */
	public static int getSqlType(Object value) {
		if (value instanceof Integer) {
			return Types.INTEGER;
		} else if (value instanceof String) {
			return Types.VARCHAR;
		} else if (value instanceof Long) {
			return Types.BIGINT;
		} else if (value instanceof BigDecimal) {
			return Types.DECIMAL;
		} else if (value instanceof Date) {
			return Types.DATE;
		} else if (value instanceof Time) {
			return Types.TIME;
		} else if (value instanceof java.util.Date) {
			return Types.TIMESTAMP;
		} else if (value instanceof byte[]) {
			return Types.VARBINARY;
		} else if (value instanceof Double) {
			return Types.DOUBLE;
		} else if (value instanceof Float) {
			return Types.FLOAT;
		} else {
			throw new IllegalArgumentException(value == null ? "null" : (value + ":" + value.getClass().getName()));
		}
	}
}
