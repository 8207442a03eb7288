/*
 * Tests the icon picker. The `icon` helper saves repository rows whose `icon_url` is the relative
 * path `group/name.png`. The picker lists the groups in a card entry headed by ALL, and shows the
 * icons in a bill list whose `icon_url` column carries a full address. Clicking a group's link, or
 * searching, narrows the list. `ok` returns the stored relative path only when a row is selected.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Search;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscx.formplugin.FormFixture;

/** F34: an icon of the repository is picked by group or by search; its stored path is returned. */
class PickIconTest {

	private static void icon(String name, String group) {
		DynamicObject icon = BusinessDataServiceHelper.newDynamicObject("iscx_icon_repository");
		icon.set("name", name);
		icon.set("group", group);
		// For example, `f34_truck` in `f34ship` is stored as `f34ship/f34_truck.png`.
		icon.set("icon_url", group + "/" + name + ".png");
		SaveServiceHelper.save(new DynamicObject[] { icon });
	}

	private static List<Object> column(FormView view, String field) {
		List<Object> values = new ArrayList<>();
		for (DynamicObject row : ((BillList) view.getControl("billlistap")).getRows()) {
			values.add(row.get(field));
		}
		return values;
	}

	@Test
	void pickAnIconOfAGroupOrFoundBySearch() {
		icon("f34_cart", "f34shop");
		icon("f34_bag", "f34shop");
		icon("f34_truck", "f34ship");
		FormShowParameter p = new FormShowParameter();
		p.setFormId("iscx_icon_select");
		FormView home = FormFixture.home();
		home.showForm(p);
		FormView picker = home.getChild("iscx_icon_select");

		List<Object> groups = new ArrayList<>();
		for (DynamicObject g : picker.getModel().getEntryEntity("entryentity")) {
			groups.add(g.get("group_code"));
		}
		assertEquals("ALL", groups.get(0));
		assertTrue(groups.containsAll(List.of("f34shop", "f34ship")), groups.toString());
		// With ALL in effect, the listed `icon_url` is built from the local address, port 8080 and
		// the icons path, in front of the stored relative path.
		assertTrue(column(picker, "icon_url").contains("http://" + NetUtil.getLocalAddress() + ":8080/kingdee/isc/icons/f34ship/f34_truck.png"));

		((CardEntry) picker.getControl("entryentity")).clickHyperLink("group_name", groups.indexOf("f34shop"));
		// Only the two icons of the clicked group are shown, in the order they were saved.
		assertEquals(List.of("f34_cart", "f34_bag"), column(picker, "name"));
		// With no row selected, `ok` keeps the picker open and shows a prompt to choose an icon
		// first.
		picker.invokeOperation("ok");
		assertFalse(picker.isClosed());
		assertTrue(picker.getMessages().contains("请先选择图标。"), picker.getMessages().toString());

		((Search) picker.getControl("searchap")).enter("TRUCK");
		assertEquals(List.of("f34_truck"), column(picker, "name"));
		((BillList) picker.getControl("billlistap")).selectRows(0, true);
		picker.invokeOperation("ok");
		assertTrue(picker.isClosed());
		// The return data is a map whose `icon_url` is the stored relative path, not the full
		// address the list shows.
		assertEquals("f34ship/f34_truck.png", ((Map<?, ?>) picker.getReturnData()).get("icon_url"));
	}
}
