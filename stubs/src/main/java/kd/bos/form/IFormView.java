// Stand-in for the host platform's form view: what plug-ins call on the view they run in.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	void cacheFormShowParameter();

	void close();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	IFormView getMainView();

	IDataModel getModel();

	IFormView getView(String pageId);

	void openUrl(String url);

	void showErrorNotification(String text);

	void showMessage(String text);

	void updateView();

	void updateView(String key);

	void updateView(String key, int row);

	<T extends Control> T getControl(String key);

	IPageCache getPageCache();

	IFormView getParentView();

	String getPageId();

	<T> T getService(Class<T> type);

	void setStatus(OperationStatus status);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setVisible(Boolean visible, String... keys);

	void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
			Map<Integer, String> buttonCaptions, String customValue);

	void showForm(FormShowParameter parameter);

	void returnDataToParent(Object data);

	void showTipNotification(String text);

	void showTipNotification(String text, Integer millis);

	void showSuccessNotification(String text);

	void showSuccessNotification(String text, Integer millis);

	OperationResult invokeOperation(String key);

	OperationResult invokeOperation(String key, OperateOption option);

	void sendFormAction(IFormView view);
}
