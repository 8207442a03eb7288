/*
 * Shared state comes from the @BeforeAll setup. It signs in and saves a database link of type
 * self, then a connector named cn_self that points at that link. It also registers a bos_user
 * entity model and keeps its id in users. The test's steps depend on each other and must run in
 * order: the single insert of u9, its update, a batch that updates u9 and adds u10, and a query
 * that finds those two rows by their names.
 */
package kd.isc.iscx.platform.core.service;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;

/**
 * C18 and C17 on the platform's own store (a "self" database link): an entity load saves objects
 * found by their candidate key, one by one and in a batch, and an entity query reads them back.
 */
class EntityLoadTest {
	/**
	 * Id of the bos_user model, set once by the setup and read by every loader and by the query's
	 * output reference.
	 */
	private static long users;

	@BeforeAll
	static void selfConnector() {
		StoreFixture.login();
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", "store");
		link.set("database_type", "self");
		// The link is saved before the connector is built, because the connector's connection
		// field takes the link's primary key value, read after this save.
		SaveServiceHelper.save(new DynamicObject[] { link });
		DynamicObject connector = BusinessDataServiceHelper.newDynamicObject("iscx_connector");
		connector.set("number", "cn_self");
		connector.set("type", "isc_database_link");
		connector.set("connection", link.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { connector });
		// Each field spec is name:type, and a third part pk marks the key, so id is the long key
		// of bos_user.
		users = model("DataModel.Entity", "bos_user", "id:long:pk", "number:string", "name:string");
	}

	/**
	 * Builds an entity load resource and returns its id. Its input names the users model and the
	 * target entity bos_user, its output is the shared load response, and batchSize is passed
	 * through as batch_size.
	 */
	private static long loader(String number, int batchSize) {
		Map<String, Object> input = row("id", users, "number", "bos_user");
		// number is the candidate key, so a record whose number is already stored is updated
		// rather than inserted; name is only written.
		List<Map<String, Object>> fields = Arrays.asList(row("field_name", "number", "is_candidate_key", true), row("field_name", "name"));
		return resource("DataLoad.EntityAction", number, row("input", input, "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "batch_size", batchSize, "fields", fields));
	}

	private static String name(String number) {
		return BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[] { new QFilter("number", "=", number) }).getString("name");
	}

	@Test
	void objectsAreSavedByTheirKeyAndQueriedBack() {
		IscDataLoadServiceImpl service = new IscDataLoadServiceImpl();
		long one = loader("EL_ONE", 1);
		// No bos_user with number u9 has been loaded yet, so the load answers INSERT.
		assertEquals("INSERT", service.invoke(row("number", "u9", "name", "Nine"), one, "cn_self").get("type"));
		// The same number again matches the candidate key, so the object is updated and its name
		// becomes Nine!.
		Map<String, Object> updated = service.invoke(row("number", "u9", "name", "Nine!"), one, "cn_self");
		assertEquals("UPDATE", updated.get("type"));
		assertEquals("Nine!", name("u9"));

		// The batch answers in input order: u9 already exists and gives UPDATE, u10 is new and
		// gives INSERT.
		List<Map<String, Object>> batch = service.invokeX(Arrays.asList(row("number", "u9", "name", "N"), row("number", "u10", "name", "Ten")),
				loader("EL_BATCH", 10), "cn_self");
		assertEquals(Arrays.asList("UPDATE", "INSERT"), Arrays.asList(batch.get(0).get("type"), batch.get(1).get("type")));
		// An update keeps the id of the object it found, so the single and batch answers for u9
		// carry the same id.
		assertEquals(updated.get("id"), batch.get(0).get("id"));

		// The filters read as (number = u9 OR name ends with en) AND id > 1. u9, now named N,
		// matches the first term, and u10, named Ten, matches the second. Sorted by number DESC as
		// text, u9 comes before u10 because the character 9 follows 1.
		Map<String, Object> details = row("input", ref(LinkedDatabase.EMPTY_QUERY_PARAMS), "output", ref(users), "ts_field", "name", "result_fields", Arrays.asList(row("field_name", "name")),
				"order_by_fields", Arrays.asList(row("sort_field", "number", "sort_mode", "DESC")),
				"filters", Arrays.asList(row("filter_left_bracket", "(", "filter_column", "number", "filter_compare", "=", "filter_value_fixed", "u9",
						"filter_link", "OR"), row("filter_column", "name", "filter_compare", "ENDS_WITH", "filter_value_fixed", "en",
								"filter_right_bracket", ")", "filter_link", "AND"), row("filter_column", "id", "filter_compare", ">", "filter_value_fixed", "1")));
		List<Map<String, Object>> rows = new IscDataExtractServiceImpl().query(new HashMap<>(), resource("DataExtract.DataQuery", "Q_USERS", details),
				"cn_self", 10);
		// N comes first because of the descending sort on number described above.
		assertEquals(Arrays.asList("N", "Ten"), Arrays.asList(rows.get(0).get("name"), rows.get(1).get("name")));
		assertEquals(2, rows.size());
	}
}
