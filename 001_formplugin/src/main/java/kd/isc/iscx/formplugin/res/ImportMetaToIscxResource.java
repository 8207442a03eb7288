/*
 * Drives a dialog where the user picks a catalog and an import metadata record, then passes import
 * parameters back to the parent form. Clicking btnok first checks that both fields are filled. It
 * then asks the core import utility whether a model already exists. If one exists, the operation
 * is cancelled and a confirm box is shown, and answering Yes returns update parameters from
 * confirmCallBack. Otherwise the operation goes on, and afterDoOperation returns add-new
 * parameters. Either path closes the dialog, but a failure leaves it open with a tip.
 */
package kd.isc.iscx.formplugin.res;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.catalog.CatalogF7SelectListener;
import kd.isc.iscx.formplugin.res.dm.FormUtil;

public class ImportMetaToIscxResource extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnok" });
		// Catalog F7 lookups get a CatalogF7SelectListener built with "DataModel.Entity"; the
		// listener is skipped if the form has no catalog control.
		BeforeF7SelectListener listener = new CatalogF7SelectListener(this, "DataModel.Entity");
		BasedataEdit f7 = (BasedataEdit) getView().getControl("catalog");
		if (f7 != null) {
			f7.addBeforeF7SelectListener(listener);
		}
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String action = e.getActionId();
		// Only the "catalog_select" callback is handled; a null return, as when the picker closes
		// without a choice, leaves the catalog unchanged.
		if ("catalog_select".equals(action)) {
			@SuppressWarnings("unchecked")
			Map<String, String> data = (Map<String, String>) e.getReturnData();
			if (data != null) {
				getModel().setValue("catalog", data.get("id"));
			}
		}
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long catalog_id = D.l(getView().getFormShowParameter().getCustomParam("catalog"));
		// Only positive catalog ids from the custom parameters are loaded, and a missing record
		// leaves the field empty. The display name is still set afterwards in every case.
		if (catalog_id > 0) {
			DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalog_id, "iscx_catalog");
			if (catalog != null) {
				getModel().setValue("catalog", catalog);
				getView().updateView("flex_sys");
			}
		}
		FormUtil.setCatalogDisplayName(getView(), getModel());
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if ((args.getSource() instanceof AbstractOperate)) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			if ("btnok".equals(oper.getOperateKey())) {
				Object importMetadataPK = this.getModel().getValue("import_metadata_id");
				Object catalogPK = this.getModel().getValue("catalog_id");
				// isNotfilled treats both null and zero as unfilled, so a cleared key counts as
				// missing.
				if ((this.isNotfilled(importMetadataPK)) || (this.isNotfilled(catalogPK))) {
					String msg = this.getShowMsg();
					this.getView().showErrorNotification(msg);
					args.setCancel(true);
					return;
				}
				long catalog_id = D.l(this.getModel().getValue("catalog_id"));
				// The core utility is named in full because this package has its own class with
				// the same simple name.
				Map<String, Object> map = kd.isc.iscx.platform.core.res.meta.build.util.ImportMetaToIscxResourceUtil
						.getImportModal(importMetadataPK, catalog_id);
				// A non-null "obj" means the target model already exists. Cancelling here keeps
				// afterDoOperation from taking the add-new path, and the update path carries on in
				// confirmCallBack.
				if (map.get("obj") != null) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("update_model", this);
					this.getView().showConfirm(D.s(map.get("tips")), MessageBoxOptions.YesNo, confirmCallBacks);
					args.setCancel(true);
				}
			}
		}
	}

	private String getShowMsg() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String catalog_alias = D.s(customParams.get("catalog_alias"));
		// When the caller passes catalog_alias, it is put into the message; otherwise the fixed
		// wording is used.
		if (catalog_alias != null) {
			return String.format(
					ResManager.loadKDString("必填项不允许为空，请先选择%s及所导入集成对象。", "ImportMetaToIscxResource_1",
							"isc-iscx-platform-formplugin"),
					catalog_alias);
		}
		return ResManager.loadKDString("必填项不允许为空，请先选择模块及所导入集成对象。", "ImportMetaToIscxResource_0",
				"isc-iscx-platform-formplugin");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Both a Yes answer and the "update_model" callback id are needed; any other answer just
		// leaves the dialog open.
		if ((MessageBoxResult.Yes == evt.getResult())
				&& (StringUtils.equals(evt.getCallBackId(), "update_model"))) {
			try {
				Object importMetadataPK = this.getModel().getValue("import_metadata_id");
				long catalog_id = D.l(this.getModel().getValue("catalog_id"));
				Map<String, Object> params = kd.isc.iscx.platform.core.res.meta.build.util.ImportMetaToIscxResourceUtil
						.getImportUpdateParams(importMetadataPK, catalog_id);
				getView().returnDataToParent(params);
				getView().close();
			} catch (Exception e) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("导入失败，原因为：%s",
								"ImportMetaToIscxResource_2", "isc-iscx-platform-formplugin"),
								e.getMessage()),
						Integer.valueOf(5000));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Object source = args.getSource();
		if ((source instanceof AbstractOperate)) {
			AbstractOperate operation = (AbstractOperate) source;
			String operateKey = operation.getOperateKey();
			// This runs only when beforeDoOperation did not cancel btnok, that is, when no model
			// exists yet.
			if ("btnok".equals(operateKey)) {
				try {
					Object importMetadataPK = this.getModel().getValue("import_metadata_id");
					long catalog_id = D.l(this.getModel().getValue("catalog_id"));
					Map<String, Object> params = kd.isc.iscx.platform.core.res.meta.build.util.ImportMetaToIscxResourceUtil
							.getAddNewParams(importMetadataPK, catalog_id);
					// buildOpenFormParam is given the view, the params and the "source_app" key
					// before the params go back to the parent.
					FormOpener.buildOpenFormParam(getView(), params, new String[] { "source_app" });
					getView().returnDataToParent(params);
					getView().close();
				} catch (Exception e) {
					getView().showTipNotification(
							String.format(ResManager.loadKDString("导入失败，原因为：%s",
									"ImportMetaToIscxResource_2", "isc-iscx-platform-formplugin"),
									e.getMessage()),
							Integer.valueOf(5000));
				}
			}
		}
	}

	private boolean isNotfilled(Object importMetadataPK) {
		return (importMetadataPK == null) || (0 == D.i(importMetadataPK));
	}
}
