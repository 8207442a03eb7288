/*
 * Tests the JSON import form "iscx_json_import", opened from a struct editor, which derives the
 * struct's field tree from a sample. A sample is uploaded through a temp file URL or typed into
 * the code editor; "buttonap" then asks for confirmation, and only Yes replaces the rows of
 * "treeentryentity". Empty or non-object samples yield messages, and No leaves the editor
 * untouched.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.FormFixture;

/** F31: the fields of a struct are derived from a JSON sample, uploaded or typed, once the user confirms that they replace the old ones. */
class DeriveFieldsFromJsonTest {

	@Test
	void anUploadedSampleReplacesTheFieldsOfTheStruct() {
		FormView editor = struct();
		editor.invokeOperation("newentry");
		editor.getModel().setValue("field", "old");
		editor.invokeOperation("json_import");
		FormView json = editor.getChild("iscx_json_import");
		String sample = "{\"number\":\"SO-1\",\"qty\":3,\"paid\":true,\"lines\":[{\"sku\":\"A\"}],\"customer\":{\"name\":\"ACME\"},\"tags\":[]}";
		// The sample is kept in the temp file cache, and the attachment panel's upload reads it
		// back from the returned URL.
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("order.json",
				new ByteArrayInputStream(sample.getBytes(StandardCharsets.UTF_8)), 60);
		((AttachmentPanel) json.getControl("attachmentpanelap")).upload(Map.of("url", url, "name", "order.json"));
		// The code editor shows the uploaded text unchanged.
		assertEquals(sample, ((CodeEdit) json.getControl("codeeditap")).getText());

		json.invokeOperation("buttonap");
		assertEquals("导入的Json文件将覆盖原配置详情，是否确认？", json.getConfirmMessage());
		json.answerConfirm(MessageBoxResult.Yes);
		assertTrue(json.isClosed());

		// Each row is rendered as "parent:field:type", with "[]" when it is multiple; parent is
		// the index of the row whose pk equals the row's pid, or -1 at the top.
		List<String> rows = new ArrayList<>();
		List<DynamicObject> entries = editor.getModel().getEntryEntity("treeentryentity");
		for (DynamicObject row : entries) {
			int parent = -1;
			for (int i = 0; i < entries.size(); i++) {
				parent = entries.get(i).getPkValue().equals(row.get("pid")) ? i : parent;
			}
			rows.add(parent + ":" + row.get("field") + ":" + row.get("data_type") + (row.getBoolean("is_multiple") ? "[]" : ""));
		}
		// The array of objects "lines" sits at index 3, so its "sku" has parent 3; "customer" at
		// index 5 is the parent of "name"; the empty "tags" gets a null type; the "old" row is
		// gone.
		assertEquals(List.of("-1:number:string", "-1:qty:integer", "-1:paid:boolean", "-1:lines:STRUCT[]", "3:sku:string",
				"-1:customer:STRUCT", "5:name:string", "-1:tags:null"), rows);
	}

	@Test
	void emptyOrBrokenSamplesAndANoChangeNothing() {
		FormView editor = struct();
		editor.invokeOperation("json_import");
		FormView json = editor.getChild("iscx_json_import");
		// Even an empty text goes through the confirmation, and Yes then reports the missing data.
		json.invokeOperation("buttonap");
		json.answerConfirm(MessageBoxResult.Yes);
		assertEquals("请输入json数据", json.getMessages().get(0));

		((CodeEdit) json.getControl("codeeditap")).setText("[1, 2]");
		json.invokeOperation("buttonap");
		json.answerConfirm(MessageBoxResult.Yes);
		assertTrue(json.getMessages().get(1).startsWith("解析json内容出错，请校验！"), json.getMessages().toString());

		((CodeEdit) json.getControl("codeeditap")).setText("{\"a\":1}");
		json.invokeOperation("buttonap");
		// Answering No keeps the form open, returns nothing and leaves the fresh struct with no
		// rows.
		json.answerConfirm(MessageBoxResult.No);
		assertFalse(json.isClosed());
		assertNull(json.getReturnData());
		assertEquals(0, editor.getModel().getEntryRowCount("treeentryentity"));
	}

	private static FormView struct() {
		FormView home = FormFixture.home();
		FormShowParameter p = new FormShowParameter();
		p.setFormId("iscx_res_data_struct");
		home.showForm(p);
		return home.getChild("iscx_res_data_struct");
	}
}
