/*
 * Starts an HTTP server on the loopback address that records each request and answers with fixed
 * JSON. A web API pointing at that server is then driven two ways: by a data-flow WebAPI node and
 * by IscDataLoadServiceImpl.invoke. The first test also passes the mapped answer to a notice node
 * and checks the stored messages. The second checks an unformatted answer, and the third calls
 * NoticeSend.send directly with external users only. Each server is stopped in a finally block, so
 * its port is released even when an assertion fails.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.service.IscDataLoadServiceImpl;

/** C20, C18 and C21: a web API node (and the load service) calls its API with the record and maps the answer back; a notice node sends it to the users its expression yields. */
class WebApiNoticeFlowTest {

	/** A server on this machine that answers each request to the path with the JSON text, once seen has had it. */
	private static HttpServer answering(String path, String json, HttpHandler seen) throws IOException {
		// Port 0 lets the system pick a free port, read back later through getAddress(); a backlog
		// of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, x -> {
			// seen runs before the reply, so it can read the request body while the exchange is
			// still open.
			seen.handle(x);
			byte[] answer = json.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 text; closing the body stream ends the
			// exchange.
			x.sendResponseHeaders(200, answer.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	@Test
	void aRecordIsSentToTheApiAndItsAnswerNoticedToTheUsersItNames() throws IOException {
		StoreFixture.login();
		List<String> calls = new ArrayList<>();
		// Each call is recorded as method, URI, X-Token header and body, joined by spaces.
		HttpServer server = answering("/echo", "{\"reply\":\"hi\",\"users\":[1,2]}", x -> calls.add(x.getRequestMethod() + " "
				+ x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Token") + " "
				+ new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
			api.set("number", "ECHO");
			api.set("name", "echo");
			api.set("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
			api.set("need_format_result", true);
			api.getDynamicObjectCollection("web_url_params").addNew().set("url_param_name", "lang");
			api.getDynamicObjectCollection("web_req_header").addNew().set("req_h_param_name", "X-Token");
			DynamicObjectCollection body = api.getDynamicObjectCollection("web_req_body");
			body.addNew().set("req_b_param_name", "who");
			DynamicObject app = body.addNew();
			app.set("req_b_param_name", "app");
			app.set("req_b_param_value", "iscx");
			api.getDynamicObjectCollection("web_resp_body").addNew().set("resp_b_param_name", "reply");
			api.getDynamicObjectCollection("web_resp_body").addNew().set("resp_b_param_name", "users");
			SaveServiceHelper.save(new DynamicObject[] { api });

			long in = LinkedDatabase.model("DataModel.Struct", "WA_IN", "name:string");
			// users is a multiple long field, so the answer's [1,2] array fits it.
			long out = LinkedDatabase.resource("DataModel.Struct", "WA_OUT", Map.of("fields", List.of(Map.of("field", "reply", "data_type", "string"),
					Map.of("field", "users", "data_type", "long", "is_multiple", true))));
			long event = LinkedDatabase.resource("EventModel.API", "WA_API", Map.of("data_model", LinkedDatabase.ref(in)));
			// lang gets the fixed value zh, and X-Token and who take the input record's name. app
			// keeps its stored value iscx, and reply and users of the answer go into the output.
			Map<String, Object> config = Map.of("urlParams", Map.of("lang", Map.of("param_need", true, "param_fixed_value", "zh")),
					"reqHeader", Map.of("X-Token", Map.of("header_need", true, "header_var", "$in.name")),
					"reqBody", Map.of("who", Map.of("tree_body_var", "$in.name"), "app", Map.of()),
					"respBody", Map.of("reply", Map.of("tree_resp_body_var", "$out.reply"), "users", Map.of("tree_resp_body_var", "$out.users")));
			long call = LinkedDatabase.resource("DataLoad.WebAPI", "WA_CALL", Map.of("input", LinkedDatabase.ref(in), "output", LinkedDatabase.ref(out),
					"web_api", LinkedDatabase.ref((Long) api.getPkValue()), "webapi_config", config));
			// The notice takes its title from header and its content from the reply. Internal
			// receivers come from the users list, and one external user is given as name,phone.
			long notice = LinkedDatabase.resource("DataLoad.NoticeSend", "WA_NOTICE", Map.of("data_model", LinkedDatabase.ref(out),
					"header", "answer", "content", "#{$data.reply}", "ierp_user_expr", "$data.users", "external_user_list", "Ann,13800000000"));
			long tar = Connector.get(LinkedDatabase.connector("wa_db")).getId();
			long define = DataFlowFixture.define("WA_T", event, new Object[] { "tar", tar }, Map.of(), DataFlowFixture.node("1", event),
					DataFlowFixture.node("2", call, "$tar", "tar"), DataFlowFixture.node("3", notice), DataFlowFixture.node("4", null));

			// The flow makes the first server call and the load service below makes the second,
			// which is why two calls are recorded.
			Map<String, Object> state = DataFlowFixture.run(define, "EventModel.API", List.of(Map.of("name", "Ann")));
			assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
			// C18: the load service calls the same API for one record
			Map<String, Object> answer = new IscDataLoadServiceImpl().invoke(Map.of("name", "Bob"), call, "cn_wa_db");
			assertEquals("hi [1, 2]", answer.get("reply") + " " + answer.get("users"));
		} finally {
			server.stop(0);
		}
		// Checked after the server stops, once both calls are done.
		assertEquals(2, calls.size());
		// A limit of 4 keeps the JSON body whole even if it contains spaces.
		String[] call = calls.get(0).split(" ", 4);
		assertEquals("POST /echo?lang=zh Ann", call[0] + " " + call[1] + " " + call[2]);
		assertEquals(Map.of("who", "Ann", "app", "iscx"), Json.toObject(call[3]));

		// The internal message is found by its title; its receivers hold the user ids 1 and 2
		// joined by a comma.
		DynamicObject ierp = QueryServiceHelper.queryOne("msg_message", "content,receivers",
				new QFilter[] { new QFilter("title", "=", "answer") });
		assertEquals("hi", ierp.getString("content"));
		assertEquals("1,2", ierp.getString("receivers"));
		// The external user gets a text message on the sms channel, addressed to the phone number.
		DynamicObject sms = QueryServiceHelper.queryOne("msg_message", "content", new QFilter[] { new QFilter("channel", "=", "sms"),
				new QFilter("receivers", "=", "13800000000") });
		assertEquals("hi", sms.getString("content"));
	}

	/** With unformatted results, the load service returns the API's answer as the "$result" assignment puts it into the output. */
	@Test
	void theLoadServiceAssignsAnUnformattedAnswerToTheOutput() throws IOException {
		StoreFixture.login();
		HttpServer server = answering("/raw", "{\"reply\":\"raw\",\"code\":7}", x -> {
		});
		try {
			DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
			api.set("number", "RAW");
			api.set("name", "raw");
			api.set("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/raw");
			// With need_format_result false, a "$result" response entry mapped to "$out" makes the
			// whole answer, code included, the output map.
			api.set("need_format_result", false);
			SaveServiceHelper.save(new DynamicObject[] { api });
			long in = LinkedDatabase.model("DataModel.Struct", "WA_RAW_IN", "name:string");
			long out = LinkedDatabase.model("DataModel.Struct", "WA_RAW_OUT", "reply:string", "code:int");
			Map<String, Object> config = Map.of("urlParams", Map.of(), "reqHeader", Map.of(), "reqBody", Map.of(),
					"respBody", Map.of("$result", Map.of("tree_resp_body_var", "$out")));
			long call = LinkedDatabase.resource("DataLoad.WebAPI", "WA_RAW_CALL", Map.of("input", LinkedDatabase.ref(in), "output", LinkedDatabase.ref(out),
					"web_api", LinkedDatabase.ref((Long) api.getPkValue()), "webapi_config", config));

			Map<String, Object> answer = new IscDataLoadServiceImpl().invoke(Map.of("name", "Bob"), call, LinkedDatabase.connector("wa_raw_db"));
			assertEquals(Map.of("reply", "raw", "code", 7), answer);
		} finally {
			server.stop(0);
		}
	}

	/** An external user with nothing after the comma is skipped; the others get the notice as a text message. */
	@Test
	void anExternalUserWithNoPhoneIsSkipped() {
		StoreFixture.login();
		long model = LinkedDatabase.model("DataModel.Struct", "WA_NOTE", "reply:string");
		// Entries of external_user_list are split by ";" and each entry by ","; "Bob," has an
		// empty phone and is expected to be skipped.
		long notice = LinkedDatabase.resource("DataLoad.NoticeSend", "WA_NOTE_SEND", Map.of("data_model", LinkedDatabase.ref(model),
				"header", "note", "content", "#{$data.reply}", "external_user_list", "Cid,13900000000;Bob,"));

		((NoticeSend) ResourceUtil.getResource(notice)).send(Map.of("$data", Map.of("reply", "bye")), NoticeSend.NoticeType.message);

		// Only Cid's number is expected as receiver of the message whose content is bye.
		DynamicObject sms = QueryServiceHelper.queryOne("msg_message", "receivers", new QFilter[] { new QFilter("channel", "=", "sms"),
				new QFilter("content", "=", "bye") });
		assertEquals("13900000000", sms.getString("receivers"));
	}
}
