package kd.isc.iscx.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/** What the data-flow form tests share: module catalogs, resources saved as their editors save them, rows of a list. */
public final class FlowFixture {
	private FlowFixture() {
	}

	public static FormView home() {
		return FormFixture.home();
	}

	/** A solution catalog under a scene of the prefix, where data flows are kept. */
	public static DynamicObject solution(String prefix) {
		return FormFixture.catalog(prefix + "_SOLUTION", CatalogType.Solution, FormFixture.catalog(prefix + "_SCENE", CatalogType.Scene, null));
	}

	/** A resource in the preset catalog of common resources. */
	public static long resource(String type, String number, Map<String, Object> details) {
		DynamicObject common = BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[] { new QFilter("type", "=", CatalogType.Common.name()) });
		return ResEditorUtil.createResource(type, number, number, "", common, new HashMap<>(details));
	}

	/** A data model whose fields are "name:type" or "name:type:pk". */
	public static long model(String type, String number, String... fields) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String f : fields) {
			String[] p = f.split(":");
			list.add(Map.of("field", p[0], "label", p[0], "data_type", p[1], "is_primary_key", p.length > 2));
		}
		return resource(type, number, Map.of("fields", list, "digest_format", "#{" + fields[0].split(":")[0] + "}"));
	}

	public static List<String> numbers(FormView view) {
		return FormFixture.numbers(view);
	}

	/** The index of the list's row of that number. */
	public static int indexOf(BillList list, String number) {
		ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
		for (int i = 0; i < rows.size(); i++) {
			if (number.equals(rows.get(i).getNumber())) {
				return i;
			}
		}
		throw new AssertionError(number + " is not in the list");
	}
}
