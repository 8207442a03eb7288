// Stand-in for the host platform's IFormView (signatures only until its issue gives it behaviour).
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	default void cacheFormShowParameter() {
		throw new UnsupportedOperationException();
	}

	default void close() {
		throw new UnsupportedOperationException();
	}

	default String getEntityId() {
		throw new UnsupportedOperationException();
	}

	default FormShowParameter getFormShowParameter() {
		throw new UnsupportedOperationException();
	}

	default IFormView getMainView() {
		throw new UnsupportedOperationException();
	}

	default IDataModel getModel() {
		throw new UnsupportedOperationException();
	}

	default IFormView getView(String text) {
		throw new UnsupportedOperationException();
	}

	default void openUrl(String text) {
		throw new UnsupportedOperationException();
	}

	default void showErrorNotification(String text) {
		throw new UnsupportedOperationException();
	}

	default void showMessage(String text) {
		throw new UnsupportedOperationException();
	}

	default void updateView() {
		throw new UnsupportedOperationException();
	}

	default void updateView(String text) {
		throw new UnsupportedOperationException();
	}

	default void updateView(String text, int number) {
		throw new UnsupportedOperationException();
	}

	default <T extends Control> T getControl(String text) {
		throw new UnsupportedOperationException();
	}

	default IPageCache getPageCache() {
		throw new UnsupportedOperationException();
	}

	default IFormView getParentView() {
		throw new UnsupportedOperationException();
	}

	default String getPageId() {
		throw new UnsupportedOperationException();
	}

	default <T> T getService(Class<T> classValue) {
		throw new UnsupportedOperationException();
	}

	default void setStatus(OperationStatus operationStatus) {
		throw new UnsupportedOperationException();
	}

	default void setEnable(Boolean booleanValue, String... strings) {
		throw new UnsupportedOperationException();
	}

	default void setEnable(Boolean booleanValue, int number, String... strings) {
		throw new UnsupportedOperationException();
	}

	default void setVisible(Boolean booleanValue, String... strings) {
		throw new UnsupportedOperationException();
	}

	default void showConfirm(String text, MessageBoxOptions messageBoxOptions, ConfirmCallBackListener confirmCallBackListener) {
		throw new UnsupportedOperationException();
	}

	default void showConfirm(String text, String text2, MessageBoxOptions messageBoxOptions, ConfirmTypes confirmTypes, ConfirmCallBackListener confirmCallBackListener, Map<Integer,String> map, String text3) {
		throw new UnsupportedOperationException();
	}

	default void showForm(FormShowParameter formShowParameter) {
		throw new UnsupportedOperationException();
	}

	default void returnDataToParent(Object value) {
		throw new UnsupportedOperationException();
	}

	default void showTipNotification(String text) {
		throw new UnsupportedOperationException();
	}

	default void showTipNotification(String text, Integer integer) {
		throw new UnsupportedOperationException();
	}

	default void showSuccessNotification(String text) {
		throw new UnsupportedOperationException();
	}

	default void showSuccessNotification(String text, Integer integer) {
		throw new UnsupportedOperationException();
	}

	default OperationResult invokeOperation(String text) {
		throw new UnsupportedOperationException();
	}

	default OperationResult invokeOperation(String text, OperateOption operateOption) {
		throw new UnsupportedOperationException();
	}

	default void sendFormAction(IFormView iFormView) {
		throw new UnsupportedOperationException();
	}
}
