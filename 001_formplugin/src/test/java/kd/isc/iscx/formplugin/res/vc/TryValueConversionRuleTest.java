/*
 * Builds an in-memory H2 table and registers a database link, a connector, a struct model and an
 * SQL value-conversion rule through EditorFixture. It then drives the resource list and the rule's
 * test form as a user would. The rule's SQL maps an input code to a name, and three outcomes are
 * checked in order. Converting with no connector chosen is refused, converting "A1" yields the
 * quoted name, and converting "B9", which has no row, is reported as failed with the input named
 * in the detail.
 */
package kd.isc.iscx.formplugin.res.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.res.EditorFixture;

/** F17: a value-conversion rule chosen in the resource list is tried on the connectors the user picks. */
class TryValueConversionRuleTest {

	@Test
	void convertAValueOnTheChosenConnectors() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this first connection
		// closes, so the rule's later queries through the link still see the table and its row.
		String url = "jdbc:h2:mem:f17;DB_CLOSE_DELAY=-1";
		try (Connection cn = DriverManager.getConnection(url); Statement st = cn.createStatement()) {
			st.execute("create table t_f17 (fcode varchar(10), fname varchar(20))");
			st.execute("insert into t_f17 values ('A1', 'Alpha')");
		}
		DynamicObject module = EditorFixture.module("f17");
		DynamicObject link = EditorFixture.row("isc_database_link", Map.of("number", "f17", "name", "f17", "database_type", "H2", "url", url));
		DynamicObject connector = EditorFixture.row("iscx_connector", Map.of("number", "cn_f17", "name", "f17", "type", "isc_database_link", "connection", link.getPkValue()));
		DynamicObject model = EditorFixture.struct("f17.codes", module, "fcode", "string");
		// The pairs are copied into a HashMap because the map from Map.of cannot take the put of
		// sql_tag on the next line.
		Map<String, Object> rule = new HashMap<>(Map.of("input", EditorFixture.ref(model), "output", EditorFixture.ref(model), "src_field", "fcode", "tar_field", "fcode"));
		rule.put("sql_tag", "select fname as result from t_f17 where fcode = ?");
		EditorFixture.resource("ValueConvert.SQLRule", "f17_rule", EditorFixture.solution("f17"), rule);

		FormView list = EditorFixture.list("ValueConvert");
		BillList rows = list.getControl("billlistap");
		ListSelectedRowCollection all = rows.getCurrentListAllRowCollection();
		// Every row is selected or deselected explicitly, so only the row numbered f17_rule is
		// selected when the test operation runs.
		for (int i = 0; i < all.size(); i++) {
			rows.selectRows(i, "f17_rule".equals(all.get(i).getNumber()));
		}
		list.invokeOperation("test");
		FormView test = list.getChild("iscx_res_vc_test");
		test.getModel().setValue("input", "A1");
		test.invokeOperation("btn_convert");
		// No connector_ref has been set yet, so this first conversion must stop with the message
		// and must not query anything.
		assertTrue(test.getMessages().contains("请选择连接器"), test.getMessages().toString());
		// Rows 0 and 1 of the connector entry are both pointed at the one H2 connector built
		// above.
		test.getModel().setValue("connector_ref", connector.getPkValue(), 0);
		test.getModel().setValue("connector_ref", connector.getPkValue(), 1);
		test.invokeOperation("btn_convert");
		// The output comes back JSON-quoted, so Alpha is compared as "\"Alpha\"".
		assertEquals("\"Alpha\"", test.getModel().getValue("output"));
		test.getModel().setValue("input", "B9");
		test.invokeOperation("btn_convert");
		// No row in t_f17 has the code B9, so the conversion fails, and output_tag then carries a
		// detail that contains the input.
		assertTrue(test.getMessages().contains("测试失败！"), test.getMessages().toString());
		assertTrue(((String) test.getModel().getValue("output_tag")).contains("B9"), (String) test.getModel().getValue("output_tag"));
	}
}
