/*
 * One scenario walks the catalog tree through the explorer's buttons. It adds an industry, a
 * system under it and a module under that, renames the system, then deletes catalogs under the
 * refusals the explorer applies. A second scenario opens the editor directly with a parent of the
 * wrong kind to reach the editor's own parent check.
 */
package kd.isc.iscx.formplugin.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.CatalogUtil;

/** F2: catalogs are added, edited and deleted in the resource catalog tree, through the catalog editor; one that holds resources is kept. */
class MaintainCatalogTreeTest {

	/**
	 * Each call signs in again and opens the resource catalog list for DataModel.
	 */
	private static FormView list() {
		FormView home = FormFixture.home();
		TreeMenuUtil.openResourceList(home, "DataModel");
		return home.getChild("iscx_catalog_for_res_v3");
	}

	/** The user fills the editor the explorer opened and saves it. */
	private static void save(FormView list, String name) {
		// The editor must already be open as a child of the list, from btnnew or btnedit just
		// before. A closed editor shows the save succeeded; otherwise the assertion prints the
		// editor's messages.
		FormView editor = list.getChild("iscx_catalog_gen_editor");
		editor.getModel().setValue("name", name);
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());
	}

	private static DynamicObject byName(String name) {
		return BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[] { new QFilter("name", "=", name) });
	}

	@Test
	void addEditAndDeleteCatalogs() {
		FormView list = list();
		TreeView tree = list.getControl("treeviewap");
		// On "$root" the new button opens no editor. On the kind node "Industry" it does, and the
		// new catalog becomes an industry catalog.
		tree.clickNode("$root");
		list.invokeOperation("btnnew");
		assertNull(list.getChild("iscx_catalog_gen_editor"));
		tree.clickNode(CatalogType.Industry.name());
		list.invokeOperation("btnnew");
		save(list, "F2 ERP");
		DynamicObject erp = byName("F2 ERP");
		String longNumber = erp.getString("long_number");
		// A new catalog's id is generated from its long number, which here starts with the kind,
		// "INDUSTRY/".
		assertEquals(CatalogUtil.generateCatalogId(longNumber), erp.getLong("id"));
		assertTrue(longNumber.startsWith("INDUSTRY/"), longNumber);
		assertEquals(CatalogUtil.getDefaultLogo(CatalogType.Industry), erp.getString("icon_url"));
		assertNotNull(tree.getNode(erp.getString("id")));

		tree.clickNode(erp.getString("id"));
		// Adding under an industry catalog makes a System catalog whose parent is the industry.
		list.invokeOperation("btnnew");
		save(list, "F2 FI");
		DynamicObject fi = byName("F2 FI");
		assertEquals(CatalogType.System.name(), fi.getString("type"));
		assertEquals(erp.getLong("id"), fi.getLong("parent_id"));
		// The child's long number is the parent's long number plus "/" plus its number, all upper
		// case.
		assertEquals((longNumber + "/" + fi.getString("number")).toUpperCase(), fi.getString("long_number"));
		assertEquals(erp.getString("id"), tree.getNode(fi.getString("id")).getParentid());

		tree.clickNode(fi.getString("id"));
		// Editing opens the editor on the stored catalog; saving keeps the id and renames the tree
		// node.
		list.invokeOperation("btnedit");
		assertEquals("F2 FI", list.getChild("iscx_catalog_gen_editor").getModel().getValue("name"));
		save(list, "F2 Finance");
		assertEquals(fi.getLong("id"), byName("F2 Finance").getLong("id"));
		assertEquals("F2 Finance", tree.getNode(fi.getString("id")).getText());

		// a leaf catalog that still holds a resource stays; once empty it is deleted
		tree.clickNode(fi.getString("id"));
		list.invokeOperation("btnnew");
		save(list, "F2 AP");
		DynamicObject ap = byName("F2 AP");
		DynamicObject receipts = FormFixture.resource("F2_RECEIPTS", "DataModel.Table", ap);
		tree.clickNode(ap.getString("id"));
		// The confirmation is answered yes, but a catalog still holding a resource is kept, and
		// the last message contains "referred to".
		list.invokeOperation("btndel");
		list.answerConfirm(MessageBoxResult.Yes);
		assertTrue(list.getMessages().get(list.getMessages().size() - 1).contains("referred to"), list.getMessages().toString());
		assertNotNull(byName("F2 AP"));
		assertNotNull(tree.getNode(ap.getString("id")));
		OperationServiceHelper.executeOperate("delete", "iscx_resource", new Object[] { receipts.getPkValue() }, OperateOption.create());
		// The node is still selected, so after the resource is deleted the same delete goes
		// through.
		list.invokeOperation("btndel");
		list.answerConfirm(MessageBoxResult.Yes);
		assertNull(byName("F2 AP"));
		assertNull(tree.getNode(ap.getString("id")));

		tree.clickNode(erp.getString("id"));
		// A catalog with a child catalog is refused outright, before any confirmation is asked.
		list.invokeOperation("btndel");
		assertNull(list.getConfirmMessage());
		assertTrue(list.getMessages().contains("该目录下有子目录，禁止删除"), list.getMessages().toString());

		// Its only child is gone, so the confirmation names the catalog and the delete goes
		// through.
		tree.clickNode(fi.getString("id"));
		list.invokeOperation("btndel");
		assertTrue(list.getConfirmMessage().contains("F2 Finance"), list.getConfirmMessage());
		list.answerConfirm(MessageBoxResult.Yes);
		assertNull(byName("F2 Finance"));
		assertNull(tree.getNode(fi.getString("id")));
	}

	/** The explorer only passes fitting kinds, so the editor is opened as it opens it, with a parent of another kind. */
	@Test
	void theEditorRefusesACatalogWhoseParentIsNotOfItsParentKind() {
		// The list is opened only to get a plugin from which to open the editor.
		FormView list = list();
		DynamicObject scene = FormFixture.catalog("f2scene", CatalogType.Scene, null);
		Map<String, Object> params = new HashMap<>();
		params.put("type", CatalogType.Module.name());
		params.put("parent", scene.getLong("id"));
		// Opened as the explorer opens it for an add, but a Module with a Scene parent, which the
		// explorer never passes.
		FormOpener.showForm(list.getPlugins().get(0), "iscx_catalog_gen_editor", "", params, "addCatalog");
		FormView editor = list.getChild("iscx_catalog_gen_editor");
		editor.getModel().setValue("name", "F2 misplaced");
		// The save returns null, the editor stays open, and its first message is the parent
		// check's refusal.
		assertNull(editor.invokeOperation("save"));
		assertFalse(editor.isClosed());
		assertEquals("上级目录类别（数据流方案）不符合要求。", editor.getMessages().get(0));
		assertNull(byName("F2 misplaced"));
	}
}
