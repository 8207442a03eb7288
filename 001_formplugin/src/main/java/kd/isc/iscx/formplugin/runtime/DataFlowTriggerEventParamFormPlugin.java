/*
 * Lets a user start a data flow trigger by hand for one chosen source record. When the form opens,
 * it loads the trigger given by the "id" custom param and its business event. It caches the
 * event's output model id and fills the "filters" entry with default filter rows. The "field"
 * click opens a field picker, and its callback writes the chosen field back into the filters. On
 * "start_flow", beforeDoOperation rejects empty filter values. afterDoOperation then queries the
 * first node's connector with those filters, requires exactly one row and starts the flow with
 * that row.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;

public class DataFlowTriggerEventParamFormPlugin extends AbstractFormPlugin {
	/**
	 * Candidate bill-number field names, tried in this order; the first one found in the event's
	 * data type becomes the only default filter.
	 */
	private static final String[] NUMBERS = { "number", "billno", "fnumber", "fbillno", "FNumber", "FBillNo" };

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Without the trigger id only a tip is shown, and the trigger, entity and filters stay
		// unset.
		Object id = getView().getFormShowParameter().getCustomParam("id");
		if (id == null) {
			getView().showTipNotification(ResManager.loadKDString("数据流启动方案ID为空",
					"DataFlowTriggerEventParamFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
		} else {
			// 设置启动方案
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
			getModel().setValue("trigger", trigger);
			BizEvent event = ResourceUtil.getResource(trigger.getLong("event_model_id"));
			// The output model id is kept in the page cache because click later passes it to the
			// field picker as resourceId.
			getView().getPageCache().put("dataModelId", D.s(event.getOutput().getId()));
			// 设置实体
			getModel().setValue("entity", event.getMetaData().get("entityId"));
			// 设置默认过滤条件
			addDefaultFilters(event);
		}
	}

	/**
	 * Clears the entry first so the default rows are rebuilt rather than appended. A matching
	 * number field gives a single row; otherwise every primary key field gets a row. The
	 * missing-key tip is shown whenever there are no key fields, even if a number row was already
	 * added.
	 */
	private void addDefaultFilters(BizEvent event) {
		DynamicObjectCollection filters = getModel().getDataEntity(true).getDynamicObjectCollection("filters");
		filters.clear();
		AbstractDataModel dataModel = event.getOutput();

		boolean hasField = addNumberEntry(filters, event);

		List<Field> pkFields = dataModel.getDataType().getPrimaryKeyFields();
		if (pkFields.isEmpty()) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("请配置实体模型[%s]的主键字段",
							"DataFlowTriggerEventParamFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]),
					event.getMetaData().get("entityName")));
		} else if (!hasField) {
			for (Field f : pkFields) {
				addEntry(filters, f);
			}
		}
	}

	/**
	 * Stops at the first match, so a type with both "billno" and "fnumber" gets a filter on
	 * "billno" only, since it comes earlier in NUMBERS.
	 */
	private boolean addNumberEntry(DynamicObjectCollection filters, BizEvent event) {
		AbstractDataModel dataModel = event.getOutput();
		for (String number : NUMBERS) {
			Field field = dataModel.getDataType().getField(number);
			if (field != null) {
				addEntry(filters, field);
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills name, label and type from the field; the "value" column is left for the user and is
	 * checked before start_flow.
	 */
	private void addEntry(DynamicObjectCollection filters, Field f) {
		DynamicObject filter = filters.addNew();
		filter.set("field", f.getName());
		filter.set("description", f.getLabel());
		filter.set("data_type", f.getType());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "field" });
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// The picker opens in single-select mode with the callback id "get_field", which
		// closedCallBack handles.
		if ("field".equals(key)) {
			Map<String, Object> param = new HashMap<>();
			param.put("resourceId", getView().getPageCache().get("dataModelId"));
			param.put("single", Boolean.TRUE);
			FormOpener.showForm(this, "iscx_res_field_select",
					ResManager.loadKDString("选择过滤字段", "DataFlowTriggerEventParamFormPlugin_8",
							"isc-iscx-platform-formplugin", new Object[0]),
					param, "get_field");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if ("get_field".equals(evt.getActionId())) {
			Object rd = evt.getReturnData();
			if (rd instanceof List) {
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) ((List<Object>) rd).get(0);
				// The picked item's fullnumber, label and type go into field, description and
				// data_type, then the filters grid is refreshed.
				this.getModel().setValue("field", data.get("fullnumber"));
				this.getModel().setValue("description", data.get("label"));
				this.getModel().setValue("data_type", data.get("type"));
				getView().updateView("filters");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		// 检查必填项
		if ("start_flow".equals(operationKey)) {
			DynamicObjectCollection entity = getModel().getDataEntity(true).getDynamicObjectCollection("filters");
			// 检查过滤条件
			for (DynamicObject f : entity) {
				if (StringUtil.isEmpty(D.s(f.get("value")))) {
					getView().showErrorNotification(
							ResManager.loadKDString("请填写过滤条件的值", "DataFlowTriggerEventParamFormPlugin_2",
									"isc-iscx-platform-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		if (evt.getOperateKey().equals("start_flow")) {
			RequestContext current = RequestContext.get();
			RequestContext newContext = null;
			try {
				// An unset executing user reads as 0, which passes a null proxy user to
				// restoreAndGetContext.
				long executeUserId = D.l(getModel().getValue("exe_job_user_id"));
				String proxyUser = executeUserId == 0L ? null : D.s(executeUserId);
				newContext = ContextUtil.restoreAndGetContext(current, proxyUser);
				execute();
				// Only a fully successful run returns "success" to the parent and closes. Any
				// error, including the business exceptions from execute, is shown while this form
				// stays open.
				getView().returnDataToParent("success");
				getView().close();
			} catch (Throwable e) {
				FormOpener.showErrorMessage(getView(), e);
			} finally {
				// 恢复原上下文
				if (newContext != null) {
					RequestContextCreator.restoreForMQ(current);
				}
			}
		}
	}

	/**
	 * The connector, filters and select fields are all built before the connection opens, so a
	 * malformed filter value fails without opening a connection. The finally block closes the
	 * reader before the connection.
	 */
	private void execute() {
		// 获取第一个节点的连接器
		Connector connector = getFirstNodeConnector();
		// 构造过滤条件
		List<Map<String, Object>> filters = getFilterList();
		// 准备查询字段
		Map<String, Object> requires = prepareRequires();
		// 执行查询检查数据
		ConnectionWrapper cn = null;
		ObjectReader<Map<String, Object>> reader = null;
		try {
			cn = connector.getConnection();
			DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
			// The entity's "number" is both the queried entity name and the name shown in the
			// result error messages.
			String entityName = entity.getString("number");
			reader = ConnectionManager.query(cn, entityName, requires, filters, null);
			// 检查查询结果
			List<Map<String, Object>> result = getResult(reader, filters, entityName);
			FormShowParameter formParam = getView().getFormShowParameter();
			Object id = formParam.getCustomParam("id");
			// The "#DEBUG" custom param is passed unchanged to DataFlowHelper.start, together with
			// the single-row list.
			String debug = (String) formParam.getCustomParam("#DEBUG");
			// 触发事件启动数据流
			DataFlowHelper.start(D.l(id), result, debug);
		} finally {
			DbUtil.close(reader);
			ConnectorUtil.close(cn);
		}
	}

	/**
	 * Parses the flow definition JSON from define_json_tag and walks diagram.define to node 1. It
	 * takes the system_connector of that node's first connector binding and resolves that number
	 * through the flow's DataFlowDefine. With no binding, it throws a business exception asking
	 * the user to set the first node's connector.
	 */
	private Connector getFirstNodeConnector() {
		Object id = getView().getFormShowParameter().getCustomParam("id");
		DataFlowTrigger trigger = DataFlowTrigger.get(D.l(id));
		DynamicObject dataFlowDefine = BusinessDataServiceHelper.loadSingle(trigger.getDataFlowId(),
				"iscx_data_flow_define", "define_json_tag");
		Map<String, Object> json = Json.toObject(dataFlowDefine.getString("define_json_tag"));

		Map<String, Object> define = ResourceUtil.getValue(json, "diagram", "define");
		Map<String, Object> node = DataFlowEditorUtil.findNode(define, 1);
		List<Map<String, Object>> connectorBinding = ResourceUtil.getValue(node, "details", "connctor_binding");
		String connNumber;
		if (connectorBinding.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("请设置数据流图的第一个节点的连接器",
					"DataFlowTriggerEventParamFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
		}
		connNumber = D.s(connectorBinding.get(0).get("system_connector"));

		DataFlowDefine flow = DataFlowDefine.get(trigger.getDataFlowId());
		return flow.getConnector(connNumber);
	}

	/**
	 * Turns each row into a bracketed equality condition, and every row after the first gets
	 * filter_link "and". For example, rows A=x and B=y give (A = x) and (B = y).
	 */
	private List<Map<String, Object>> getFilterList() {
		DynamicObjectCollection fs = getModel().getDataEntity(true).getDynamicObjectCollection("filters");

		List<Map<String, Object>> filters = new ArrayList<>();
		int i = 0;
		for (DynamicObject f : fs) {
			Map<String, Object> map = new HashMap<>();
			map.put("filter_left_bracket", '(');
			map.put("filter_column", f.get("field"));
			map.put("filter_compare", "=");
			String value = D.s(f.get("value"));
			// 值为JSON数组时按in比较
			if (value.startsWith("[") && value.endsWith("]")) {
				try {
					Json.toObject(value);
					map.put("filter_compare", "in");
				} catch (Throwable e) {
					throw new IscBizException(ResManager.loadKDString("查询条件值的格式设置不正确，请重新设置查询条件值",
							"DataFlowTriggerEventParamFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]));
				}
			}
			map.put("filter_value", f.get("value"));
			map.put("filter_right_bracket", ')');
			if (i > 0) {
				map.put("filter_link", "and");
			}
			filters.add(map);
			i++;
		}
		return filters;
	}

	/**
	 * Reloads the trigger's event and turns its select fields into the query's requires map, whose
	 * LinkedHashMap keeps their order. Plain names map to 1, and dotted names such as a.b are
	 * split into a path for SQLUtil.addEntryProperty. Entries whose field_name gives null are
	 * skipped.
	 */
	private Map<String, Object> prepareRequires() {
		Object id = getView().getFormShowParameter().getCustomParam("id");
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger", "event_model");
		BizEvent event = ResourceUtil.getResource(trigger.getLong("event_model_id"));

		List<Map<String, Object>> selectFields = event.getSelectFields();
		Map<String, Object> requires = new LinkedHashMap<>(selectFields.size());
		for (Map<String, Object> selector : selectFields) { // FNumber,FinancialorgID.fbe_admindept
			String field = D.s(selector.get("field_name"));
			if (field == null) {
				continue;
			}
			if (field.indexOf('.') < 0) {
				requires.put(field, 1);
			} else {
				String[] path = field.split("\\.");
				SQLUtil.addEntryProperty(requires, path);
			}
		}
		return requires;
	}

	/**
	 * Joins filters as column=value pairs separated by ';', for example number=A01;org=2, for the
	 * error messages.
	 */
	private StringBuilder buildErrorInfo(List<Map<String, Object>> filters) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < filters.size(); i++) {
			if (i > 0) {
				sb.append(';');
			}
			Map<String, Object> filter = filters.get(i);
			sb.append(filter.get("filter_column"));
			sb.append('=');
			sb.append(filter.get("filter_value"));
		}
		return sb;
	}

	/**
	 * Demands exactly one row. A total count above 1 fails at once, and the read loop also throws
	 * as soon as a second row is read. If no row is read, result stays the empty initial map and
	 * the not-found error is thrown.
	 */
	private List<Map<String, Object>> getResult(ObjectReader<Map<String, Object>> reader,
			List<Map<String, Object>> filters, String entityName) {
		int totalCount = reader.getTotalCount();
		Map<String, Object> result = new HashMap<>(2);
		if (totalCount > 1) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。",
							"DataFlowTriggerEventParamFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]),
							buildErrorInfo(filters), entityName));
		}
		Map<String, Object> data = reader.read();
		while (data != null) {
			result = data;
			data = reader.read();
			if (data != null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。",
								"DataFlowTriggerEventParamFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]),
						buildErrorInfo(filters), entityName));
			}
		}
		if (CollectionUtils.isEmpty(result)) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("根据条件:%1$s在'%2$s'没有找到记录，请修改过滤条件，确保有1条数据。",
							"DataFlowTriggerEventParamFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
					buildErrorInfo(filters), entityName));
		}
		// The single row is wrapped in a list because DataFlowHelper.start takes a list of rows.
		List<Map<String, Object>> resultList = new ArrayList<>(1);
		resultList.add(result);
		return resultList;
	}
}
