/*
 * Converts values by running one or more SQL statements that are taken from the rule's details.
 * The constructor picks the SQL text and splits it once, and each cast hands those statements, the
 * rule number and both connections to the shared SQL conversion helper.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.vc.SQLRule;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class SQLRuleX extends AbstractValueConverter {
	public static class SQLRuleParser extends ResourceType {

		public SQLRuleParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new SQLRuleX(id, number, name, this, details);
		}

	}

	private String[] sqls;

	private SQLRuleX(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// "sql_tag" takes precedence over "sql", and "sql" is read only when the first is absent.
		// If neither is present, construction fails.
		String s = D.s(details.get("sql_tag"));
		if (s == null) {
			s = D.s(details.get("sql"));
		}
		if (s == null) {
			throw new NullPointerException(String.format(ResManager.loadKDString("SQL规则（%s）没有SQL语句。", "SQLRule_11", "isc-iscx-platform-core", new Object[0]), getNumber()));
		}
		// Splits on every semicolon, so "a;b" becomes two statements. Java's split also drops
		// trailing empty parts, so "a;" yields one.
		sqls = s.split(";");
	}

	@Override
	protected Object innerCast(ConnectionWrapper src, ConnectionWrapper tar, Object param) {
		return SQLRule.cast(param, getNumber(), sqls, src, tar);
	}

}
