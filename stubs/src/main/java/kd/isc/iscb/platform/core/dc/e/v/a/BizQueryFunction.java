// Replacement for the base platform's BizQueryFunction: the script function bizQuery(entity, fields[, conditions]), rows of an entity of the platform's store.
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

public class BizQueryFunction implements NativeFunction {
	public BizQueryFunction() {
	}

	@Override
	public String name() {
		return "bizQuery";
	}

	/**
	 * The fields are "a,b.c" or a list (dotted names read references and entries); the
	 * conditions are a map of field to value, all to match, or a list of filter items. Gives a
	 * list of maps.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Map<String, Object> required = new LinkedHashMap<String, Object>();
		Collection<?> fields = args[1] instanceof Collection ? (Collection<?>) args[1] : Arrays.asList(D.s(args[1]).split(","));
		for (Object field : fields) {
			SQLUtil.addEntryProperty(required, D.s(field).trim().split("\\."));
		}
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>();
		if (args.length > 2 && args[2] instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) args[2]).entrySet()) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("filter_column", e.getKey());
				item.put("filter_compare", "=");
				item.put("filter_value", e.getValue());
				filters.add(item);
			}
		} else if (args.length > 2 && args[2] instanceof List) {
			filters = (List<Map<String, Object>>) args[2];
		}
		SelfConnection cn = new SelfConnection();
		ObjectReader<Map<String, Object>> reader = cn.getFactory().query(cn, D.s(args[0]), required, filters, null);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
			rows.add(row);
		}
		return rows;
	}
}
