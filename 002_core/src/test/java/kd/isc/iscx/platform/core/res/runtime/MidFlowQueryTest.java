/*
 * Pushes three customers through a five-node flow: the event, a query over an SQL view, a field
 * mapping, an insert load and the End. The source holds four orders and the view doubles each
 * AMOUNT. The query filters on the pushed cust value, so each input record yields zero or more
 * order rows, and each row is mapped and inserted into the target copy table. The final assertions
 * compare the stream's counters and the target's contents with what c1, c2 and c9 should find.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;

/**
 * C10 (and C1's SQL view): each pushed customer becomes the parameters of a query over an SQL view
 * in the middle of the flow; every order it finds goes on as a record of its own.
 */
class MidFlowQueryTest {

	@Test
	void aRecordFansOutIntoTheRowsItsQueryFinds() {
		StoreFixture.login();
		// Customer c1 has orders 1 and 2 with amounts 5 and 7, c2 has order 3 with amount 1, and
		// c3 has order 4 with amount 9.
		long src = Connector.get(LinkedDatabase.connector("mfq_src", "CREATE TABLE T_MFQ_ORDER (ID BIGINT PRIMARY KEY, CUST VARCHAR(5), AMOUNT INT, TS TIMESTAMP)",
				"INSERT INTO T_MFQ_ORDER VALUES (1, 'c1', 5, NOW()), (2, 'c1', 7, NOW()), (3, 'c2', 1, NOW()), (4, 'c3', 9, NOW())")).getId();
		long tar = Connector.get(LinkedDatabase.connector("mfq_tar", "CREATE TABLE T_MFQ_COPY (ID BIGINT PRIMARY KEY, DOUBLED INT)")).getId();
		long param = model("DataModel.Struct", "MFQ_PARAM", "cust:string");
		long view = resource("DataModel.Query", "V_CUST_ORDER", row("sql_tag", "SELECT ID, CUST, AMOUNT * 2 AS DOUBLED, TS FROM T_MFQ_ORDER;",
				"fields", List.of(row("field", "ID", "data_type", "long", "is_primary_key", true), row("field", "CUST", "data_type", "string"),
						row("field", "DOUBLED", "data_type", "int"), row("field", "TS", "data_type", "datetime"))));
		long copy = model("DataModel.Table", "T_MFQ_COPY", "ID:long:pk", "DOUBLED:int");
		long event = resource("EventModel.API", "MFQ_API", row("data_model", ref(param)));
		// <%cust%> is filled from each pushed record's cust field, so c1 gives CUST = 'c1'.
		long query = resource("DataExtract.DataQuery", "MFQ_Q", row("input", ref(param), "output", ref(view), "ts_field", "TS",
				"result_fields", List.of(row("field_name", "ID"), row("field_name", "DOUBLED"), row("field_name", "TS")),
				"filters", List.of(row("filter_column", "CUST", "filter_compare", "=", "filter_value_fixed", "<%cust%>"))));
		long mapping = resource("DataMapping.FieldMapping", "MFQ_MAP", row("input", ref(view), "output", ref(copy), "mapping_entries",
				List.of(row("tar_column", "ID", "src_column", "ID"), row("tar_column", "DOUBLED", "src_column", "DOUBLED"))));
		long load = resource("DataLoad.TableAction", "MFQ_SAVE", row("input", ref(copy), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_INSERT",
				"fields", List.of(row("field_name", "ID", "is_candidate_key", true), row("field_name", "DOUBLED"))));
		// The flow parameters src and tar hold the connector ids. The query reads src, the mapping
		// sees both, and the load writes to tar.
		long define = DataFlowFixture.define("MFQ_T", event, new Object[] { "src", src, "tar", tar }, Map.of(), DataFlowFixture.node("1", event),
				DataFlowFixture.node("2", query, "$src", "src"), DataFlowFixture.node("3", mapping, "$src", "src", "$tar", "tar"),
				DataFlowFixture.node("4", load, "$tar", "tar"), DataFlowFixture.node("5", null));

		// Customer c9 matches no order, and c3 is never pushed, so order 4 is never read.
		Map<String, Object> state = DataFlowFixture.run(define, "EventModel.API", List.of(Map.of("cust", "c1"), Map.of("cust", "c2"), Map.of("cust", "c9")));
		assertEquals("S", state.get("state"));
		// each pushed record completes at the query, each row found at the end
		assertEquals(6, state.get("total_count"));
		assertEquals(6, state.get("completed_count"));
		// 1:10 and 2:14 are c1's amounts 5 and 7 doubled, and 3:2 is c2's amount 1 doubled.
		assertEquals("1:10,2:14,3:2", scalar("mfq_tar", "SELECT LISTAGG(ID || ':' || DOUBLED, ',') WITHIN GROUP (ORDER BY ID) FROM T_MFQ_COPY"));
	}
}
