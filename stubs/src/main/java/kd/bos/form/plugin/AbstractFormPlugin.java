// Stand-in for the host platform's AbstractFormPlugin (signatures only until its issue gives it behaviour).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractFormPlugin implements ClickListener {
	public AbstractFormPlugin() {
	}

	public void afterBindData(EventObject eventObject) {
	}

	public void afterCreateNewData(EventObject eventObject) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
	}

	public void beforeBindData(EventObject eventObject) {
	}

	public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
	}

	public void customEvent(CustomEventArgs customEventArgs) {
	}

	public IDataModel getModel() {
		throw new UnsupportedOperationException();
	}

	public IFormView getView() {
		throw new UnsupportedOperationException();
	}

	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
	}

	public void registerListener(EventObject eventObject) {
	}

	public <T extends Control> T getControl(String text) {
		throw new UnsupportedOperationException();
	}

	public IPageCache getPageCache() {
		throw new UnsupportedOperationException();
	}

	public void addClickListeners(String... strings) {
		throw new UnsupportedOperationException();
	}

	public void itemClick(ItemClickEvent itemClickEvent) {
	}
}
