/*
 * Base form plugin for editing resources: subclasses supply the resource type and move detail maps
 * to and from the form, while this class chooses the editor mode and saves. beforeBindData reads
 * custom parameters to choose import-new, new, copy, history view, read-only view, update or
 * extend mode, then calls bindResourceDetails with the matching EditorMode. After a successful
 * "save" operation the resource is created or modified, its id is returned to the parent, and the
 * form closes by default. Modify and saveDiagram are held back while enabled triggers reference
 * the resource, until the user agrees to disable them.
 */
package kd.isc.iscx.formplugin.res;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.catalog.CatalogF7SelectListener;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 * 资源编辑界面基类
 */
public abstract class AbstractResourceEditorFormPlugin extends AbstractFormPlugin {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The catalog F7 listener is tied to this editor's resource type; forms without a
		// "catalog" control skip it.
		BeforeF7SelectListener listener = new CatalogF7SelectListener(this,getResourceType());
		BasedataEdit f7 = getView().getControl("catalog");
		if(f7 != null ){
			f7.addBeforeF7SelectListener(listener);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String action = e.getActionId();
		if ("catalog_select".equals(action)){
			// A "catalog_select" child returns a map whose "id" becomes the catalog; a null
			// return, e.g. closing without a choice, leaves it unchanged.
			Map<String,String> data = (Map<String,String>)e.getReturnData();
			if(data != null){
				getModel().setValue("catalog",data.get("id"));
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 明细导入转入的暂存，通过key判断是否从列表导入新增
		if (D.x(getView().getFormShowParameter().getCustomParams().get("IsByImport_addNew"))) {
            // In the import path the details come from "importMeta_details" and bind in NEW mode;
            // the resource id is not consulted.
            Object importMeta_details = getView().getFormShowParameter().getCustomParams().get("importMeta_details");
			// 新增状态
			getView().setStatus(OperationStatus.ADDNEW);

			// 绑定分类信息
			getModel().setValue("catalog", getResourceCatalog());
			// 绑定详细信息
			bindResourceDetails((Map<String, Object>) importMeta_details, EditorMode.NEW);
		} else {
			long id = getResourceId();
			// An id of 0 means no saved resource, so the form opens empty in NEW mode with the
			// catalog from getResourceCatalog.
			if (id == 0) {
				// 新增状态
				getView().setStatus(OperationStatus.ADDNEW);

				// 绑定分类信息
				getModel().setValue("catalog", getResourceCatalog());
				// 绑定详细信息
				bindResourceDetails(Collections.<String, Object> emptyMap(), EditorMode.NEW);
			} else {
				// 编辑或查看状态
				boolean isCopy = isCopy();
				// In copy mode the runtime record is cloned, so the number is blank and the name
				// is marked as a copy before binding.
				DynamicObject res = getRuntimeResource(id, isCopy);
				// 绑定基本资料信息
				getModel().setValue("number", res.get("number"));
				getModel().setValue("name", res.get("name"));
				getModel().setValue("catalog", res.get("catalog"));
				getModel().setValue("remark", res.get("remark"));
				// Copy binds merged details in NEW mode; history binds the "details" parameter in
				// VIEW mode instead of the stored details; otherwise view or edit mode is chosen.
				if (isCopy) {
					bindResourceInCopyAddMode(res);

				} else if(isHistory()){
					bindResourceDetails((Map<String, Object>) getView().getFormShowParameter().getCustomParam("details"), EditorMode.VIEW);
				} else {
					bindResourceInViewOrEditMode(res);

				}
			}
		}
	}
	private void bindResourceInCopyAddMode(DynamicObject res) {
		// 新增状态
		getView().setStatus(OperationStatus.ADDNEW);
		// The source id moves from "id" to "referId" and "id" becomes 0, so getResourceId no
		// longer sees the source in the parameter and falls back to the page cache when saving.
		long referId = D.l(getView().getFormShowParameter().getCustomParam("id"));
		getView().getFormShowParameter().setCustomParam("id", 0);
		getView().getFormShowParameter().setCustomParam("referId", referId);
		// The changed parameters are cached so that later requests see the new "id" and "referId".
		getView().cacheFormShowParameter();

		// 绑定详细信息 此字段为信息来源编码
		bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.NEW);
	}


	private DynamicObject getRuntimeResource(long id, boolean isCopy) {
		DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
		if (isCopy) {
			// 复制
			res = cloneRes(res);
		}
		return res;
	}

	private void bindResourceInViewOrEditMode(DynamicObject res) {
		boolean readOnly = isReadOnly();
		// "readOnly" gives VIEW; otherwise isUpdatable chooses between UPDATE and EXTENDS,
		// mirroring the branch modifyResource takes on save.
		if (readOnly) {
			// 浏览状态
			getView().setStatus(OperationStatus.VIEW);
			getView().cacheFormShowParameter();

		} else {
			// 编辑状态
			getView().setStatus(OperationStatus.EDIT);
			getView().cacheFormShowParameter();
		}
		if (readOnly) {// 查看状态
			// 绑定详细信息
			bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.VIEW);

		} else if (ResourceEditorUtil.isUpdatable(res)) {// 修改状态
            // The lockModel hook runs only in update mode, before the details are bound.
            lockModel();
			bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.UPDATE);

		} else {// 扩展状态
			// 不允许编辑基本信息
			getView().setEnable(Boolean.FALSE, "name", "remark");
			// 绑定详细信息
			bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.EXTENDS);
		}
	}

	/**
	 * 克隆资源，主要是为资源复制操作做准备.
	 */
	private DynamicObject cloneRes(DynamicObject res) {
		// Every property except id is copied. The number is blanked, and the name is wrapped by
		// the localized copy pattern, e.g. "Order" becomes "Order（复制）".
		DynamicObject copyOne = BusinessDataServiceHelper.newDynamicObject("iscx_resource_rtm");
		DataEntityPropertyCollection properties = res.getDataEntityType().getProperties();
		for (IDataEntityProperty property : properties) {
			String propertyName = property.getName();
			if ("id".equals(propertyName)) {
				continue;
			}
			if ("number".equals(propertyName)) {
				copyOne.set("number", "");
				continue;
			}
			if ("name".equals(propertyName)) {
				copyOne.set("name", String.format(
						ResManager.loadKDString("%s（复制）", "AbstractResourceEditorFormPlugin_4",
								"isc-iscx-platform-formplugin"),
						res.get("name")));
				continue;
			}
			copyOne.set(propertyName, res.get(propertyName));
		}
		return copyOne;
	}

	public boolean isHistory(){
		return D.x(getView().getFormShowParameter().getCustomParam("isHistory"));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A name change regenerates the number except for types starting with "DataModel.".
		if (("name".equals(e.getProperty().getName()))
				&& !getResourceType().startsWith("DataModel.")/*元数据类型的不需要生成编号*/) {
			generateNumber();
		}
	}

	/**
	 * 自动生成资源编号 在编号为空时，修改名称将自动更新编号
	 */
	protected void generateNumber() {
		IDataModel model = getModel();
		// The number is generated only while it is empty, so once a user sets a number, later name
		// edits keep it.
		if (D.s(model.getValue("number")) == null) {
			Object name = model.getValue("name");
			String number = ResourceUtil.genateNumber(name);
			model.setValue("number", number);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Resource persistence runs only after the platform "save" operation reports success.
		if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
			save();
			if (isAutoClosed()) {
				getView().close();
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		// The check runs only for subclasses reporting trigger usage, and only for modify and
		// saveDiagram with at least one enabled trigger. The operation key becomes the confirm
		// callback id.
		if (isUsedInTrigger() && ("modify".equalsIgnoreCase(operationKey) || "saveDiagram".equalsIgnoreCase(operationKey))  && !ifAllTriggerDisabled()) {
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(operationKey);
			getView().showConfirm(ResManager.loadKDString("当前资源存在启用的启动方案，无法修改与保存，是否禁用全部关联的启动方案？", "AbstractResourceEditorFormPlugin_1", "isc-iscx-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
			args.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Any answer other than Yes leaves the cancelled operation cancelled.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		String action = evt.getCallBackId();
		if ("modify".equalsIgnoreCase(action) || "saveDiagram".equalsIgnoreCase(action)) {
			try {
				// Each enabled trigger is disabled before the original operation is invoked again,
				// which passes through beforeDoOperation a second time.
				DynamicObject[] allEnabledTriggers = getAllEnabledTriggers();
				for (DynamicObject enabledTrigger : allEnabledTriggers) {
					ConnectorUtil.disable(enabledTrigger);
				}
				getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "AbstractResourceEditorFormPlugin_2", "isc-iscx-platform-formplugin"));
				// 调用操作
				getView().invokeOperation(action);
			} catch (Throwable e) {
				// Any failure while disabling or invoking is shown as an error with its cascaded
				// message and full text.
				FormOpener.showErrorMessage(getView(), StringUtil.getCascadeMessage(e), StringUtil.toString(e));
			}
		}
	}

	private boolean ifAllTriggerDisabled() {
		DynamicObject[] objects = getAllEnabledTriggers();
		return objects.length == 0;
	}

	private DynamicObject[] getAllEnabledTriggers() {
		// Triggers are found by the field that getUsedField names, equal to this resource id, with
		// enable "1". Subclasses that return true from isUsedInTrigger must also supply that field
		// name.
		QFilter qFilter = new QFilter(this.getUsedField(), "=", this.getResourceId());
		qFilter.and(new QFilter("enable", "=", "1"));
		return BusinessDataServiceHelper.load("iscx_data_flow_trigger", "id,enable", new QFilter[]{qFilter});
	}

	protected boolean isUsedInTrigger() {
		return false;
	}

	protected String getUsedField() {
		return null;
	}

	/**
	 * 保存之后是否自动关闭当前界面，默认为关闭
	 *
	 * @return
	 */
	protected boolean isAutoClosed() {
		return true;
	}

	protected long save() {
		long id = saveResource();

		Map<String, Object> result = new HashMap<String, Object>();
		// The parent receives the saved id and a "saveSuccess" flag of 1.
		result.put("id", id);
		result.put("saveSuccess", 1);

		getView().returnDataToParent(result);

		return id;
	}

	protected long saveResource() {
		long id = getResourceId();
		// An id of 0 goes to createResource, whose generated id is returned; otherwise the
		// existing id is kept and modified.
		if (id == 0) { // 新建
			id = createResource();
		} else { //修改
			modifyResource();
		}

		return id;
	}

	protected boolean isCopy() {
		return D.x(getView().getFormShowParameter().getCustomParam("is_copy"));
	}

	/**
	 * 修改资源
	 */
	private void modifyResource() {
		long id = getResourceId();
		// The design-time record is reloaded here, not the runtime one bound to the form, to
		// decide between update and extension.
		DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		if (ResourceEditorUtil.isUpdatable(res)) {
			updateResource(res);
		} else {
			extendsResource(res);
		}
	}

	/**
	 * 扩展资源
	 */
	private void extendsResource(DynamicObject res) {

		// 查找是否有当前租户的扩展资源
		DynamicObject ext = BusinessDataServiceHelper.loadSingle(res.get("id"), "iscx_resource_ext");
		// Extension is allowed only when isExtensible accepts the tenant extension record;
		// otherwise the error names its "ext_tenant".
		if (ResourceEditorUtil.isExtensible(ext)) {
			// 收集界面信息
			Map<String, Object> details = collectResourceDetails();

			// 获取原始明细数据
			Map<String, Object> originalDetails = (Map<String, Object>) Json.toObject((String) res.get("details_tag"));

			// The original details are parsed from the JSON in "details_tag", so
			// ResourceEditorUtil.extendsResource gets both the form state and the base details.
			ResourceEditorUtil.extendsResource(ext, details, originalDetails);
		} else {
			throw new IscBizException(String
					.format(ResManager.loadKDString("资源是在环境（%s）中扩展的，在当前环境不允许修改/扩展。",
							"AbstractResourceEditorFormPlugin_5", "isc-iscx-platform-formplugin"),
							ext.get("ext_tenant")));
		}
	}

	/**
	 * 修改资源
	 *
	 * @param res
	 */
	private void updateResource(DynamicObject res) {

		IDataModel model = getModel();
		String number = D.s(model.getValue("number"));
		String name = D.s(model.getValue("name"));
		String remark = D.s(model.getValue("remark"));
		DynamicObject catalog = (DynamicObject) model.getValue("catalog");

		// 收集界面信息
		Map<String, Object> details = collectResourceDetails();

		// 修改资源
		ResourceEditorUtil.updateResource(res, number, name, remark, catalog, details);
	}

	private long createResource() {
		IDataModel model = getModel();
		String number = D.s(model.getValue("number"));
		String name = D.s(model.getValue("name"));
		String remark = D.s(model.getValue("remark"));
		String type = getResourceType();
		DynamicObject catalog = (DynamicObject) model.getValue("catalog");


		// 收集界面信息
		Map<String, Object> details = collectResourceDetails();

		Map<String, Object> params = new HashMap<>(1);
    	// params carries the "source_app" entry that FormOpener prepares from the view and is
    	// passed on when the resource is created.
    	FormOpener.buildOpenFormParam(getView(),params,"source_app");

		// 创建资源
		return ResEditorUtil.createResourceWithParam(type, number, name, remark, catalog, details, params);
	}

	protected long getResourceId() {
		// 用来区分新打开的和已保存的打开的，避免影响其他功能
        long idFromParentView = D.l(getView().getFormShowParameter().getCustomParam("id"));
        // A positive "id" parameter wins; otherwise the page cache "df_res_id" decides, e.g.
        // parameter 0 with a cached "123" gives 123.
        if (idFromParentView > 0) {
            return idFromParentView;
        }
        return D.l(getView().getPageCache().get("df_res_id"));
	}

	protected Object getResourceCatalog(){
		long catalogId = D.l(getView().getFormShowParameter().getCustomParam("catalog"));
		if (catalogId == 0){
			// A catalog id of 0 is returned as-is, leaving the catalog empty.
			return catalogId;
		}
		DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog", "type");
		// The preset catalog is kept only if its type name is among the catalog types allowed for
		// this resource type; otherwise 0L clears it.
		CatalogType[] catalogType = MenuResourceTypeUtil.getMenuForCatalogType(getResourceType(), null);
		for (CatalogType t: catalogType) {
			if (t.name().equals(catalog.getString("type"))) {
				return catalogId;
			}
		}
		return 0L;
	}

	protected final boolean isReadOnly() {
		return D.x(getView().getFormShowParameter().getCustomParam("readOnly"));
	}

	/**
	 * This resource type drives the F7 filter, number generation, catalog checks and creation.
	 */
	protected abstract String getResourceType();

	protected abstract void bindResourceDetails(Map<String, Object> details, EditorMode mode);

	protected abstract Map<String, Object> collectResourceDetails();

    /**
     * Hook called before binding details in update mode; does nothing by default.
     */
    protected void lockModel() {
    }

}
