// Replacement for the base platform's SelfConnectionFactory: entity queries and actions on the platform's own store through the data layer, the event hub that starts data flows on entity events, and calls of the services found through java.util.ServiceLoader.
package kd.isc.iscb.platform.core.connector.self;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowEventStarter;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

public class SelfConnectionFactory extends ConnectionFactory {
	static final SelfConnectionFactory INSTANCE = new SelfConnectionFactory();

	/** hub|entity → trigger id → the bound events and the fields they hand on. */
	private static final Map<String, Map<Long, Object[]>> BINDINGS = new ConcurrentHashMap<String, Map<Long, Object[]>>();

	/**
	 * Calls a method of a service: "msvc://[app/]service/method", the service being the class
	 * name of an interface whose implementation java.util.ServiceLoader finds; the method is the
	 * first of that name taking as many arguments.
	 */
	public static Object invokeService(String url, Object[] args) {
		String path = url.startsWith("msvc://") ? url.substring("msvc://".length()) : url;
		int slash = path.lastIndexOf('/');
		if (slash <= 0) {
			throw new IscBizException("A service call is written msvc://service/method: " + url);
		}
		String service = path.substring(path.lastIndexOf('/', slash - 1) + 1, slash);
		String method = path.substring(slash + 1);
		try {
			Class<?> type = Class.forName(service, true, Thread.currentThread().getContextClassLoader());
			Object impl = ServiceLoader.load(type).findFirst().orElseThrow(() -> new IscBizException("No implementation of the service " + service));
			for (Method m : type.getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					return m.invoke(impl, args);
				}
			}
			throw new IscBizException(String.format("The service %s has no method %s taking %d arguments.", service, method, args.length));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IscBizException(cause.getMessage(), cause);
		} catch (ReflectiveOperationException e) {
			throw new IscBizException("Failed to call " + url + ": " + e, e);
		}
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> required,
			List<Map<String, Object>> filters, List<Map<String, String>> orderBy) {
		QFilter filter = filters == null || filters.isEmpty() ? null : new FilterParser(filters).parse();
		StringBuilder order = new StringBuilder();
		for (Map<String, String> o : orderBy == null ? Collections.<Map<String, String>>emptyList() : orderBy) {
			order.append(order.length() == 0 ? "" : ",").append(o.get("sort_field"));
			order.append("DESC".equalsIgnoreCase(o.get("sort_mode")) ? " desc" : "");
		}
		DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filter == null ? null : new QFilter[] { filter }, order.toString());
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(rows.length);
		for (DynamicObject row : rows) {
			list.add(toMap(row, required));
		}
		return new ListAsReader<Map<String, Object>>(list);
	}

	/**
	 * "_SAVE" (or "save") saves the object found by the judge fields under "$" (else by "id"),
	 * or a new one; "_INSERT" only a new one and "_UPDATE" only a found one; "delete" deletes the
	 * found one; another operation runs on the found object. Options come by operation, and a
	 * proxy user (a bos_user number) runs it in that user's name. A failure gives a FAILED
	 * response.
	 */
	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields,
			List<String> actions, Map<String, Object> options, String proxyUser) {
		Response response = null;
		for (String action : actions) {
			response = act(cn, entity, data, judgeFields, action, options == null ? null : options.get(action), proxyUser);
		}
		return response;
	}

	/**
	 * One response a row, in the rows' order.
	 */
	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> rows, String primaryKey,
			Map<String, List<String>> judgeFields, String operation, Map<String, Object> options, String proxyUser) {
		List<Response> responses = new ArrayList<Response>(rows.size());
		for (Map<String, Object> row : rows) {
			responses.add(act(cn, entity, row, judgeFields, operation, options == null ? null : options.get(operation), proxyUser));
		}
		return responses;
	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		return true;
	}

	/**
	 * After each entity action done through this factory, the data flow of every trigger bound to
	 * that entity and event (the operation, "save" for the save actions) starts on the object's
	 * required fields.
	 */
	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType triggerType, long triggerId, String entity,
			String[] events, Map<String, Object> requires) {
		BINDINGS.computeIfAbsent(iscHub + "|" + entity, k -> new ConcurrentHashMap<Long, Object[]>()).put(triggerId,
				new Object[] { Arrays.asList(events), requires });
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType triggerType, long triggerId, String entity) {
		Map<Long, Object[]> bound = BINDINGS.get(iscHub + "|" + entity);
		if (bound != null) {
			bound.remove(triggerId);
		}
	}

	private Response act(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, String action,
			Object options, String proxyUser) {
		RequestContext ctx = RequestContext.get();
		Object id = null;
		try {
			if (proxyUser != null) {
				RequestContext.set(proxy(proxyUser, ctx));
			}
			DynamicObject found = find(entity, data, judgeFields);
			id = found == null ? null : found.getPkValue();
			boolean save = "_SAVE".equals(action) || "save".equals(action);
			if ("_INSERT".equals(action) && found != null || !save && !"_INSERT".equals(action) && found == null) {
				return new Response(id, SaveDataType.NOP.name(), found == null ? "No object matches." : "The object exists already.");
			}
			DynamicObject obj = found;
			String operation = action;
			String type = "delete".equals(action) ? "DELETE" : action.toUpperCase();
			if (save || "_INSERT".equals(action) || "_UPDATE".equals(action)) {
				obj = found == null ? BusinessDataServiceHelper.newDynamicObject(entity) : found;
				assign(obj, data);
				operation = "save";
				type = found == null ? "INSERT" : "UPDATE";
			}
			OperationResult result = OperationServiceHelper.executeOperate(operation, entity, new DynamicObject[] { obj }, option(options));
			if (!result.isSuccess()) {
				return new Response(id, SaveDataType.FAILED.name(), result.getMessage());
			}
			id = obj.getPkValue();
			fire(cn, entity, operation, obj);
			return new Response(id, type, null);
		} catch (RuntimeException e) {
			return new Response(id, SaveDataType.FAILED.name(), StringUtil.getCascadeMessage(e));
		} finally {
			RequestContext.set(ctx);
		}
	}

	private static DynamicObject find(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields) {
		List<String> keys = judgeFields == null ? null : judgeFields.get("$");
		QFilter filter = null;
		if (keys != null && !keys.isEmpty()) {
			for (String key : keys) {
				QFilter f = new QFilter(key, "=", idOf(data.get(key)));
				filter = filter == null ? f : filter.and(f);
			}
		} else if (D.l(idOf(data.get("id"))) != 0) {
			filter = new QFilter("id", "=", idOf(data.get("id")));
		} else {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { filter });
	}

	@SuppressWarnings("unchecked")
	private static void assign(DynamicObject obj, Map<String, Object> data) {
		DynamicObjectType type = obj.getDataEntityType();
		for (Map.Entry<String, Object> e : data.entrySet()) {
			String key = e.getKey();
			if (key.startsWith("$") || key.startsWith("#") || "id".equals(key) && D.l(obj.getPkValue()) != 0) {
				continue;
			}
			IDataEntityProperty p = type.getProperties().get(key);
			if (p == null && !key.endsWith("_id")) {
				throw new IscBizException(String.format("The entity %s has no field %s.", type.getName(), key));
			}
			if (p != null && EntityTypes.itemType(p) != null) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
				rows.clear();
				for (Map<String, Object> row : e.getValue() == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) e.getValue()) {
					assign(rows.addNew(), row);
				}
			} else {
				obj.set(key, p instanceof BasedataProp ? idOf(e.getValue()) : e.getValue());
			}
		}
	}

	/**
	 * A reference given as a map ({id, number, ...}) or an object stands for its id.
	 */
	private static Object idOf(Object value) {
		if (value instanceof Map) {
			return ((Map<?, ?>) value).get("id");
		}
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	private static OperateOption option(Object options) {
		OperateOption option = OperateOption.create();
		if (options instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) options).entrySet()) {
				option.setVariableValue(D.s(e.getKey()), D.s(e.getValue()));
			}
		}
		return option;
	}

	private static RequestContext proxy(String userNumber, RequestContext ctx) {
		DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[] { new QFilter("number", "=", userNumber) });
		if (user == null) {
			throw new IscBizException("No user numbered " + userNumber + ".");
		}
		return new RequestContext(user.getLong("id"), user.getString("name"), ctx == null ? null : ctx.getTenantId());
	}

	@SuppressWarnings("unchecked")
	private static void fire(ConnectionWrapper cn, String entity, String event, DynamicObject obj) {
		Map<Long, Object[]> bound = BINDINGS.get(ConnectorUtil.getIscHub(cn.getConfig()) + "|" + entity);
		if (bound == null) {
			return;
		}
		for (Map.Entry<Long, Object[]> b : bound.entrySet()) {
			if (((List<String>) b.getValue()[0]).contains(event)) {
				DataFlowEventStarter starter = ServiceLoader.load(DataFlowEventStarter.class).findFirst()
						.orElseThrow(() -> new IscBizException("No data-flow event starter is registered."));
				starter.start(b.getKey(), Collections.singletonList(toMap(obj, (Map<String, Object>) b.getValue()[1])));
			}
		}
	}

	/**
	 * The required fields of the row (all its fields when none are named); a nested map under a
	 * field reads that reference or entry's own fields.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(DynamicObject row, Map<String, Object> required) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (required == null || required.isEmpty()) {
			required = new LinkedHashMap<String, Object>();
			for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
				required.put(p.getName(), EntityTypes.itemType(p) != null ? Collections.emptyMap() : 1);
			}
		}
		for (Map.Entry<String, Object> e : required.entrySet()) {
			Object v = row.get(e.getKey());
			Map<String, Object> sub = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : null;
			if (v instanceof DynamicObjectCollection) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (DynamicObject item : (DynamicObjectCollection) v) {
					list.add(toMap(item, sub));
				}
				v = list;
			} else if (v instanceof DynamicObject) {
				v = sub == null ? ((DynamicObject) v).getPkValue() : toMap((DynamicObject) v, sub);
			}
			map.put(e.getKey(), v);
		}
		return map;
	}

	/**
	 * Turns filter items into one QFilter: brackets group, AND binds before OR, and an item's link
	 * joins it to the next one (anything but "OR" is AND).
	 */
	private static final class FilterParser {
		private final List<Object> tokens = new ArrayList<Object>();
		private int pos;

		FilterParser(List<Map<String, Object>> filters) {
			for (int i = 0; i < filters.size(); i++) {
				Map<String, Object> f = filters.get(i);
				brackets(f.get("filter_left_bracket"), '(');
				tokens.add(condition(D.s(f.get("filter_column")), D.s(f.get("filter_compare")), f.get("filter_value")));
				brackets(f.get("filter_right_bracket"), ')');
				if (i < filters.size() - 1) {
					tokens.add("OR".equalsIgnoreCase(D.s(f.get("filter_link"))) ? "OR" : "AND");
				}
			}
		}

		private void brackets(Object text, char bracket) {
			for (char c : D.s(text) == null ? new char[0] : D.s(text).toCharArray()) {
				if (c == bracket) {
					tokens.add(String.valueOf(c));
				}
			}
		}

		private static QFilter condition(String column, String compare, Object value) {
			switch (compare) {
			case "STARTS_WITH":
				return new QFilter(column, "like", value + "%");
			case "CONTAINS":
				return new QFilter(column, "like", "%" + value + "%");
			case "ENDS_WITH":
				return new QFilter(column, "like", "%" + value);
			case "NOT_STARTS_WITH":
				return new QFilter(column, "not like", value + "%");
			case "NOT_CONTAINS":
				return new QFilter(column, "not like", "%" + value + "%");
			case "NOT_ENDS_WITH":
				return new QFilter(column, "not like", "%" + value);
			case "IS_NULL":
				return new QFilter(column, "=", null);
			case "IS_NOT_NULL":
				return new QFilter(column, "!=", null);
			default:
				return new QFilter(column, compare, idOf(value));
			}
		}

		QFilter parse() {
			QFilter filter = or();
			if (pos < tokens.size()) {
				throw new IscBizException("The brackets of the filter do not match.");
			}
			return filter;
		}

		private QFilter or() {
			QFilter left = and();
			while (pos < tokens.size() && "OR".equals(tokens.get(pos))) {
				pos++;
				left = left.or(and());
			}
			return left;
		}

		private QFilter and() {
			QFilter left = factor();
			while (pos < tokens.size() && "AND".equals(tokens.get(pos))) {
				pos++;
				left = left.and(factor());
			}
			return left;
		}

		private QFilter factor() {
			if (pos >= tokens.size()) {
				throw new IscBizException("The brackets of the filter do not match.");
			}
			Object token = tokens.get(pos++);
			if ("(".equals(token)) {
				QFilter inner = or();
				if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
					throw new IscBizException("The brackets of the filter do not match.");
				}
				return inner;
			}
			if (!(token instanceof QFilter)) {
				throw new IscBizException("The brackets of the filter do not match.");
			}
			return (QFilter) token;
		}
	}
}
