/*
 * Backs the catalog editor form. afterCreateNewData fills the model in one of two ways: a new
 * catalog gets type and parent from the custom parameters, and an existing one has its stored
 * fields copied in and the view switched to edit status. beforeDoOperation, on "save", checks the
 * parent and then derives the long number, the upper-cased number, the id and the icon before the
 * save runs. afterDoOperation returns the saved primary key to the opening view and closes the
 * form, but only after a successful save.
 */
package kd.isc.iscx.formplugin.catalog;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.CatalogUtil;

/**
 * 资源目录编辑界面（iscx_catalog_gen_editor），由 CatalogExplorerBasePluginV3 以参数 type、parent（新增）或
 * catalogId（修改）打开；保存时按 CatalogUtil 校验上级目录，生成长编码、新目录的 ID 和默认图标；编码按长编码的写法存为大写。
 */
public class CatalogGenEditorFormPlugin extends AbstractFormPlugin {
	/**
	 * Copied one by one from the stored catalog when editing. Carrying "id" over gives the entity
	 * a non-zero primary key, so the save step keeps that id instead of generating a new one.
	 */
	private static final String[] FIELDS = { "id", "number", "name", "type", "parent", "long_number", "icon_url", "priority" };

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		long catalogId = D.l(params.get("catalogId"));
		// A catalogId of 0 means a new catalog: only type and parent are preset, and the user
		// fills in the rest.
		if (catalogId == 0) {
			getModel().setValue("type", params.get("type"));
			getModel().setValue("parent", D.l(params.get("parent")));
		} else {
			DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog");
			for (String field : FIELDS) {
				getModel().setValue(field, catalog.get(field));
			}
			// Edit status marks the copied values as an existing catalog rather than a new one.
			getView().setStatus(OperationStatus.EDIT);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if ("save".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
			DynamicObject catalog = getModel().getDataEntity();
			// The parent is checked first, so a parent of the wrong kind stops the save before
			// anything is derived or set; MaintainCatalogTreeTest expects the editor to stay open
			// with that message.
			CatalogUtil.checkParent(catalog);
			// The long number is rebuilt on every save, edits included. It must come before the
			// id, because a new catalog's id is generated from it.
			String longNumber = CatalogUtil.generateLongNumber(catalog);
			catalog.set("long_number", longNumber);
			catalog.set("number", catalog.getString("number").toUpperCase());
			// Only a catalog without a primary key gets a generated id; an edited one keeps its
			// own.
			if (D.l(catalog.getPkValue()) == 0) {
				catalog.set("id", CatalogUtil.generateCatalogId(longNumber));
			}
			// The default icon of the catalog's type is used only when no icon is set, so a chosen
			// icon survives.
			if (D.s(catalog.get("icon_url")) == null) {
				catalog.set("icon_url", CatalogUtil.getDefaultLogo(catalog.getString("type")));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// A failed save leaves the editor open with its messages, and nothing is returned to the
		// parent.
		if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			getView().returnDataToParent(getModel().getDataEntity().getPkValue());
			getView().close();
		}
	}
}
