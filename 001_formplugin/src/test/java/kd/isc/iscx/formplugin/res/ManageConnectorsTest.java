/*
 * Tests the connector list ("bos_list" over "iscx_connector"), which is scoped to an app by the
 * custom parameter "source_app". Two connectors of different apps share one database link. The
 * app's list shows only its own and stamps new connectors with the app. A saved connector opens
 * its link read-only, and without the parameter a new connector has no app.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.formplugin.FormFixture;

/** F28: an app's connector list shows and creates only that app's connectors; a connector shows its connection read-only. */
class ManageConnectorsTest {

	@Test
	void anAppCreatesItsConnectorAndViewsItsConnection() {
		FormView home = FormFixture.home();
		// The database link is saved directly, so both connectors can point at it.
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", "F28_DB");
		link.set("name", "F28 db");
		link.set("database_type", "H2");
		SaveServiceHelper.save(new DynamicObject[] { link });
		connector("F28_OTHER", "other_app", link);
		connector("F28_MINE", "f28_app", link);

		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_list");
		p.setBillFormId("iscx_connector");
		// "source_app" filters the list to F28_MINE and presets the app on bills created from it.
		p.setCustomParam("source_app", "f28_app");
		home.showForm(p);
		FormView list = home.getChild("bos_list");
		assertEquals(List.of("F28_MINE"), FormFixture.numbers(list));

		list.invokeOperation("new");
		FormView bill = list.getChild("iscx_connector");
		assertEquals("f28_app", bill.getModel().getValue("source_app"));
		bill.getModel().setValue("number", "F28_NEW");
		bill.getModel().setValue("name", "F28 new");
		bill.getModel().setValue("type", "isc_database_link");
		bill.getModel().setValue("connection", link.getPkValue());
		bill.invokeOperation("save");
		// The bill is closed and the list refreshed so that F28_NEW appears, after F28_MINE.
		bill.close();
		list.invokeOperation("refresh");
		assertEquals(List.of("F28_MINE", "F28_NEW"), FormFixture.numbers(list));

		((BillList) list.getControl("billlistap")).selectRows(1, true);
		list.invokeOperation("modify");
		FormView saved = list.getChild("iscx_connector");
		((BasedataEdit) saved.getControl("connection")).viewDetail();
		FormView shown = saved.getChild("isc_database_link");
		assertEquals(OperationStatus.VIEW, shown.getFormShowParameter().getStatus());
		assertEquals(link.getPkValue(), ((BillShowParameter) shown.getFormShowParameter()).getPkId());
		assertEquals("F28 db", shown.getModel().getValue("name"));
	}

	@Test
	void withoutAnAppTheListCreatesConnectorsAsUsual() {
		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_list");
		p.setBillFormId("iscx_connector");
		FormView home = FormFixture.home();
		home.showForm(p);
		FormView list = home.getChild("bos_list");
		list.invokeOperation("new");
		FormView bill = list.getChild("iscx_connector");
		assertEquals(OperationStatus.ADDNEW, bill.getFormShowParameter().getStatus());
		// Without the parameter the bill opens in ADDNEW with no source_app.
		assertEquals(null, bill.getModel().getValue("source_app"));
	}

	/**
	 * Saves a connector straight through SaveServiceHelper, without its form, so the list has rows
	 * of two apps to filter.
	 */
	private static void connector(String number, String app, DynamicObject link) {
		DynamicObject c = BusinessDataServiceHelper.newDynamicObject("iscx_connector");
		c.set("number", number);
		c.set("name", number);
		c.set("type", "isc_database_link");
		c.set("connection", link.getPkValue());
		c.set("source_app", app);
		SaveServiceHelper.save(new DynamicObject[] { c });
	}
}
