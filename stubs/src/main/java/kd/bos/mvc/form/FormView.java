// Stand-in for the host platform's form view: keeps what plug-ins tell it; draws nothing.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * open() makes the view of a show parameter (its custom parameters as the host sends them, through
 * JSON): the plug-ins the form metadata names, the record's load (a bill's primary key),
 * registerListener (which the host runs again at each later request, with the record loaded),
 * afterCreateNewData for a new record, beforeBindData, the load of its lists, afterBindData. The
 * user's actions are the public methods of the view (invokeOperation, itemClick, answerConfirm,
 * close) and of its controls (click, input, clickNode, enter, clickCell, clickRow, clickHyperLink,
 * ...). A business error thrown while one runs is shown as an error notification, as the host
 * shows it.
 */
public class FormView implements IFormView, IClientViewProxy {
	private static final Map<String, FormView> OPEN = new HashMap<>();
	private static final Map<String, Supplier<Control>> CONTROLS = new HashMap<>();
	private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
	private static final SerializeConfig AS_SENT = new SerializeConfig();

	static {
		AS_SENT.put(DynamicObject.class, (out, row, name, type, features) -> out.write(fields((DynamicObject) row)));
		CONTROLS.put("Control", Control::new);
		CONTROLS.put("Button", Button::new);
		CONTROLS.put("TreeView", TreeView::new);
		CONTROLS.put("TreeMenu", TreeMenu::new);
		CONTROLS.put("Search", Search::new);
		CONTROLS.put("BillList", BillList::new);
		CONTROLS.put("EntryGrid", EntryGrid::new);
		CONTROLS.put("CardEntry", CardEntry::new);
		CONTROLS.put("CodeEdit", CodeEdit::new);
		CONTROLS.put("AttachmentPanel", AttachmentPanel::new);
		CONTROLS.put("SplitContainer", SplitContainer::new);
		CONTROLS.put("Tab", Tab::new);
		CONTROLS.put("TabPage", TabPage::new);
		CONTROLS.put("CustomControl", CustomControl::new);
		CONTROLS.put("FieldEdit", FieldEdit::new);
		CONTROLS.put("TextEdit", TextEdit::new);
		CONTROLS.put("ComboEdit", ComboEdit::new);
		CONTROLS.put("BasedataEdit", BasedataEdit::new);
		CONTROLS.put("BasedataPropEdit", BasedataPropEdit::new);
	}

	protected final FormShowParameter param;
	protected final FormMetadata meta;
	protected final FormModel model;
	private final FormView parent;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, String> pageCache = new HashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final List<String> messages = new ArrayList<>();
	private final List<String> urls = new ArrayList<>();
	private final List<Object[]> clientCalls = new ArrayList<>();
	private final List<FormView> children = new ArrayList<>();
	private Object returnData;
	private boolean closed;
	private ConfirmCallBackListener confirm;
	private String confirmMessage;
	private String confirmValue;

	protected FormView(FormShowParameter param, FormView parent, FormMetadata meta) {
		this.param = param;
		this.parent = parent;
		this.meta = meta;
		String entity = meta.getEntity() != null ? meta.getEntity() : param.getFormId();
		MainEntityType type = entity == null ? null : EntityTypes.find(entity);
		this.model = new FormModel(this, type == null ? new MainEntityType() : type);
	}

	/** Opens the form as the host opens a page of its own (with no parent). */
	public static FormView open(FormShowParameter param) {
		return open(param, null);
	}

	static FormView open(FormShowParameter param, FormView parent) {
		param.setCustomParams(asSent(param.getCustomParams()));
		FormView view;
		if (param instanceof ListShowParameter) {
			ListShowParameter list = (ListShowParameter) param;
			view = new ListView(list, parent, FormMetadata.getList(list.getFormId(), list.getBillFormId()));
		} else {
			view = new FormView(param, parent, FormMetadata.get(param.getFormId()));
		}
		if (parent != null) {
			parent.children.add(view);
			param.setParentPageId(parent.getPageId());
		}
		synchronized (OPEN) {
			OPEN.put(param.getPageId(), view);
		}
		view.start();
		return view;
	}

	/** The open view of the page id, or null. */
	public static FormView find(String pageId) {
		synchronized (OPEN) {
			return OPEN.get(pageId);
		}
	}

	private void start() {
		act(() -> {
			for (String name : meta.getPlugins()) {
				try {
					AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
					p.setView(this);
					plugins.add(p);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot create plug-in " + name, e);
				}
			}
			EventObject e = new EventObject(this);
			Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
			boolean load = pk != null && model.isStored();
			if (load) {
				model.load(pk);
			}
			fire(p -> p.registerListener(e));
			if (!load) {
				model.createNewData();
				fire(p -> p.afterCreateNewData(e));
			}
			fire(p -> p.beforeBindData(e));
			bindData();
			fire(p -> p.afterBindData(e));
		});
	}

	/** Loads the lists of the form. */
	protected void bindData() {
		for (Map.Entry<String, String> c : meta.getControls().entrySet()) {
			if (c.getValue().startsWith("BillList")) {
				((BillList) getControl(c.getKey())).refresh();
			}
		}
	}

	/**
	 * Runs a user's action; a business error it throws is shown as an error notification. An action
	 * that starts outside another is a request of its own, for which the host rebuilds the view's
	 * show parameter from the JSON it keeps.
	 */
	public void act(Runnable action) {
		int[] depth = DEPTH.get();
		if (depth[0] == 0) {
			param.setCustomParams(asSent(param.getCustomParams()));
		}
		depth[0]++;
		try {
			action.run();
		} catch (KDException | IscBizException e) {
			showErrorNotification(e.getMessage());
		} finally {
			depth[0]--;
		}
	}

	/** The custom parameters as the host sends and keeps them: JSON, a row as the object of its fields, a referenced row as {"id"}. */
	private static Map<String, Object> asSent(Map<String, Object> params) {
		return JSON.parseObject(JSON.toJSONString(params, AS_SENT, SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
	}

	private static Map<String, Object> fields(DynamicObject row) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
			Object value = row.get(p.getName());
			fields.put(p.getName(), value instanceof DynamicObject ? Collections.singletonMap("id", ((DynamicObject) value).getPkValue()) : value);
		}
		return fields;
	}

	/** Tells each plug-in of the view of an event. */
	public void fire(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			event.accept(p);
		}
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	public FormModel getFormModel() {
		return model;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return param;
	}

	@Override
	public String getPageId() {
		return param.getPageId();
	}

	@Override
	public String getEntityId() {
		return model.getDataEntityType().getName();
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	/** The host's main page: the view at the top of the chain of parents. */
	@Override
	public IFormView getMainView() {
		return parent == null ? this : parent.getMainView();
	}

	@Override
	public IFormView getView(String pageId) {
		return find(pageId);
	}

	/** The last open child form of the id, or null. */
	public FormView getChild(String formId) {
		for (int i = children.size() - 1; i >= 0; i--) {
			if (formId.equals(children.get(i).param.getFormId())) {
				return children.get(i);
			}
		}
		return null;
	}

	/** The control of the key: as the form metadata declares it, else the editor of the model's field of that key, else null. */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			String spec = meta.getControls().get(key);
			if (spec == null) {
				spec = defaultControl(key);
			}
			if (spec == null) {
				return null;
			}
			String[] s = spec.trim().split("\\s+", 2);
			Supplier<Control> make = CONTROLS.get(s[0]);
			if (make == null) {
				throw new IllegalStateException("control type not known to the stand-in: " + s[0]);
			}
			c = make.get();
			c.setKey(key);
			c.setView(this);
			if (c instanceof BillList) {
				((BillList) c).setBillFormId(s.length > 1 ? s[1] : null);
			} else if (c instanceof Tab && s.length > 1) {
				((Tab) c).setPageKeys(Arrays.asList(s[1].split(",")));
			}
			controls.put(key, c);
		}
		return (T) c;
	}

	/** The control type of a field of the model: F7 for references, a grid for entries, a text box else. */
	protected String defaultControl(String key) {
		IDataEntityProperty p = model.declared(key);
		if (p == null) {
			return null;
		}
		String kind = EntityTypes.kind(p);
		return "ref".equals(kind) ? "BasedataEdit" : "entry".equals(kind) ? "EntryGrid" : "TextEdit";
	}

	/** The columns of a list control: as the metadata lists them, else every field of its entity. */
	public List<String> getListColumns(String key) {
		if (!meta.getColumns().isEmpty()) {
			return meta.getColumns();
		}
		List<String> columns = new ArrayList<>();
		for (IDataEntityProperty p : EntityTypes.find(((BillList) getControl(key)).getBillFormId()).getProperties()) {
			columns.add(p.getName());
		}
		return columns;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return pageCache.get(key);
			}

			@Override
			public void put(String key, String value) {
				pageCache.put(key, value);
			}

			@Override
			public void remove(String key) {
				pageCache.remove(key);
			}
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		return type.isInstance(this) ? (T) this : null;
	}

	@Override
	public void invokeControlMethod(String key, String method, Object... args) {
		clientCalls.add(new Object[] { key, method, args });
	}

	@Override
	public void cacheFormShowParameter() {
		// the parameter is kept in memory for the view's life
	}

	@Override
	public void sendFormAction(IFormView view) {
		// nothing is drawn, so there is nothing to send
	}

	@Override
	public void setStatus(OperationStatus status) {
		param.setStatus(status);
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String k : keys) {
			enabled.put(k, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String k : keys) {
			enabled.put(k + "#" + row, enable);
		}
	}

	public boolean isEnabled(String key) {
		return !Boolean.FALSE.equals(enabled.get(key));
	}

	public boolean isEnabled(String key, int row) {
		return isEnabled(key) && !Boolean.FALSE.equals(enabled.get(key + "#" + row));
	}

	@Override
	public void setVisible(Boolean show, String... keys) {
		for (String k : keys) {
			visible.put(k, show);
		}
	}

	public boolean isVisible(String key) {
		return !Boolean.FALSE.equals(visible.get(key));
	}

	@Override
	public void updateView() {
		// nothing is drawn
	}

	/** A list control reloads its rows; other controls have nothing to draw. */
	@Override
	public void updateView(String key) {
		Control c = getControl(key);
		if (c instanceof BillList) {
			((BillList) c).refresh();
		}
	}

	@Override
	public void updateView(String key, int row) {
		// nothing is drawn
	}

	@Override
	public void showErrorNotification(String text) {
		messages.add(text);
	}

	@Override
	public void showMessage(String text) {
		messages.add(text);
	}

	@Override
	public void showTipNotification(String text) {
		messages.add(text);
	}

	@Override
	public void showTipNotification(String text, Integer millis) {
		messages.add(text);
	}

	@Override
	public void showSuccessNotification(String text) {
		messages.add(text);
	}

	@Override
	public void showSuccessNotification(String text, Integer millis) {
		messages.add(text);
	}

	/** The messages and notifications shown, oldest first. */
	public List<String> getMessages() {
		return messages;
	}

	@Override
	public void openUrl(String url) {
		urls.add(url);
	}

	public List<String> getOpenedUrls() {
		return urls;
	}

	@Override
	public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
		showConfirm(text, null, options, null, listener, null, null);
	}

	@Override
	public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
		confirm = listener;
		confirmMessage = text;
		confirmValue = customValue;
	}

	/** The text of the confirm waiting for an answer, or null. */
	public String getConfirmMessage() {
		return confirm == null ? null : confirmMessage;
	}

	/** The user answers the confirm: its plug-in (or, if it named none, each plug-in) gets confirmCallBack. */
	public void answerConfirm(MessageBoxResult result) {
		ConfirmCallBackListener listener = confirm;
		if (listener == null) {
			throw new IllegalStateException("no confirm is waiting for an answer");
		}
		confirm = null;
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(listener.getCallBackId(), result, confirmValue);
		act(() -> {
			if (listener.getPlugin() instanceof AbstractFormPlugin) {
				((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
			} else {
				fire(p -> p.confirmCallBack(e));
			}
		});
	}

	/** The user clicks an item of a toolbar. */
	public void itemClick(String itemKey) {
		act(() -> fire(p -> p.itemClick(new ItemClickEvent(this, itemKey))));
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		open(parameter, this);
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	public Object getReturnData() {
		return returnData;
	}

	public boolean isClosed() {
		return closed;
	}

	/** Closes the view; its close callback gets the data it returned. */
	@Override
	@SuppressWarnings("unchecked")
	public void close() {
		if (closed) {
			return;
		}
		act(() -> fire(p -> p.beforeClosed(new BeforeClosedEvent(this))));
		closed = true;
		synchronized (OPEN) {
			OPEN.remove(getPageId());
		}
		CloseCallBack callBack = param.getCloseCallBack();
		if (parent != null) {
			parent.children.remove(this);
			if (callBack != null) {
				ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
				parent.act(() -> {
					if (callBack.getPlugin() instanceof AbstractFormPlugin) {
						((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(e);
					} else if (callBack.getPlugin() instanceof Consumer) {
						((Consumer<ClosedCallBackEvent>) callBack.getPlugin()).accept(e);
					}
				});
			}
		}
	}

	@Override
	public OperationResult invokeOperation(String key) {
		return invokeOperation(key, OperateOption.create());
	}

	/**
	 * beforeDoOperation (a cancel stops here and gives null), the operation's own work, then
	 * afterDoOperation with its result.
	 */
	@Override
	public OperationResult invokeOperation(String key, OperateOption option) {
		OperationResult[] result = new OperationResult[1];
		act(() -> {
			String[] type = meta.getOps().getOrDefault(key, defaultOperation(key)).split("\\s+");
			AbstractOperate op = "donothing".equals(type[0]) ? new Donothing(key, option)
					: type[0].equals("newentry") || type[0].equals("insertentry") ? new NewEntry(key, option)
					: type[0].endsWith("entry") ? new AbstractOperate(key, option) : new EntityOperate(key, option);
			BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
			fire(p -> p.beforeDoOperation(before));
			if (before.isCancel()) {
				return;
			}
			OperationResult r = new OperationResult();
			perform(type[0], type.length > 1 ? type[1] : null, option, r);
			if (!r.isSuccess()) {
				showErrorNotification(r.getMessage());
			}
			result[0] = r;
			fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, r)));
			if ("close".equals(type[0])) {
				close();
			}
		});
		return result[0];
	}

	private static String defaultOperation(String key) {
		for (String op : new String[] { "save", "delete", "refresh", "new", "modify", "returndata" }) {
			if (op.equals(key)) {
				return op;
			}
		}
		for (String op : new String[] { "newentry", "insertentry", "deleteentry" }) {
			if (key.startsWith(op)) {
				return op;
			}
		}
		return "donothing";
	}

	/** The rows the operation runs on: none on a form. */
	protected ListSelectedRowCollection selectedRows() {
		return new ListSelectedRowCollection();
	}

	/** The standard work of an operation on the form's record, through the data layer. */
	protected void perform(String type, String entry, OperateOption option, OperationResult result) {
		DynamicObject data = model.getDataEntity();
		String entity = model.getDataEntityType().getName();
		switch (type) {
		case "save":
			if (model.isStored()) {
				OperationResult saved = OperationServiceHelper.executeOperate("save", entity, new Object[] { data }, option);
				result.getSuccessPkIds().addAll(saved.getSuccessPkIds());
				result.getAllErrorOrValidateInfo().addAll(saved.getAllErrorOrValidateInfo());
				if (saved.isSuccess()) {
					setStatus(OperationStatus.EDIT);
					if (param instanceof BillShowParameter) {
						((BillShowParameter) param).setPkId(data.getPkValue());
					}
				}
			}
			break;
		case "delete":
			if (model.isStored() && EntityTypes.toLong(data.getPkValue()) != 0) {
				OperationResult deleted = OperationServiceHelper.executeOperate("delete", entity, new Object[] { data.getPkValue() }, option);
				result.getSuccessPkIds().addAll(deleted.getSuccessPkIds());
				result.getAllErrorOrValidateInfo().addAll(deleted.getAllErrorOrValidateInfo());
				model.createNewData();
			}
			break;
		case "refresh":
			if (model.isStored() && EntityTypes.toLong(data.getPkValue()) != 0) {
				model.load(data.getPkValue());
			}
			break;
		case "new":
			model.createNewData();
			setStatus(OperationStatus.ADDNEW);
			fire(p -> p.afterCreateNewData(new EventObject(this)));
			break;
		case "modify":
			setStatus(OperationStatus.EDIT);
			break;
		case "enable":
		case "disable":
			if (model.isStored() && EntityTypes.toLong(data.getPkValue()) != 0) {
				enableOrDisable(type, data, result);
				model.load(data.getPkValue());
			}
			break;
		case "newentry":
		case "insertentry":
		case "deleteentry":
			entryOperation(type, entry != null ? entry : firstEntry());
			break;
		default:
			break;
		}
	}

	/** The base platform's enable and disable operations of its objects: ConnectorUtil hands the row to the handler of its entity. */
	protected static void enableOrDisable(String type, DynamicObject row, OperationResult result) {
		try {
			if ("enable".equals(type)) {
				ConnectorUtil.enable(row);
			} else {
				ConnectorUtil.disable(row);
			}
			result.getSuccessPkIds().add(row.getPkValue());
		} catch (KDException | IscBizException e) {
			result.getAllErrorOrValidateInfo().add(e::getMessage);
		}
	}

	private String firstEntry() {
		for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
			if (EntityTypes.itemType(p) != null) {
				return p.getName();
			}
		}
		throw new IllegalStateException("the form has no entry: " + param.getFormId());
	}

	/** Adds a row at the end, inserts one after the focused row (a child of it in a tree entry), or deletes the selected rows (else the focused one). */
	private void entryOperation(String type, String entry) {
		DynamicObjectCollection rows = model.getEntryEntity(entry);
		int current = model.getEntryCurrentRowIndex(entry);
		if ("deleteentry".equals(type)) {
			int[] selected = controls.get(entry) instanceof EntryGrid ? ((EntryGrid) controls.get(entry)).getSelectRows() : new int[0];
			if (selected.length == 0 && current >= 0) {
				selected = new int[] { current };
			}
			Arrays.sort(selected);
			for (int i = selected.length - 1; i >= 0; i--) {
				if (selected[i] < rows.size()) {
					rows.remove(selected[i]);
				}
			}
			model.setEntryCurrentRowIndex(entry, Math.max(0, Math.min(current, rows.size() - 1)));
			return;
		}
		DynamicObjectType item = rows.getDynamicObjectType();
		DynamicObject row = new DynamicObject(item);
		int at = "insertentry".equals(type) && current >= 0 ? current + 1 : rows.size();
		row.set("id", ID.genLongId());
		if (item.getProperties().containsKey("pid") && "insertentry".equals(type) && current >= 0) {
			row.set("pid", rows.get(current).get("id"));
		}
		rows.add(at, row);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
		model.setEntryCurrentRowIndex(entry, at);
	}

	@Override
	public String toString() {
		return param.getFormId() + "@" + getPageId();
	}
}
