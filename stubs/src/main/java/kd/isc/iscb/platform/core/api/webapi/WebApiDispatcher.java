// Replacement for the base platform's WebApiDispatcher: calls a web API over HTTP (java.net.http) at the URL of its settings and parses the answer as JSON.
package kd.isc.iscb.platform.core.api.webapi;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class WebApiDispatcher {
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	/**
	 * Sends body (as JSON; none for GET and DELETE), headers and query parameters to the API's
	 * url with its method (POST when none is set). Values that the API's settings give to a
	 * parameter, header or body field (a dotted path over the pid tree) win over those passed in.
	 * The answer is parsed as JSON when it is a JSON object or array, else returned as text; a
	 * status of 300 or more fails. The connection is not used: the settings hold the whole URL.
	 */
	public static Object executeWithConnection(WebApi webApi, Map<String, Object> body, Map headers, Map queryParams, ConnectionWrapper connection) {
		DynamicObject cfg = webApi.getCfg();
		String url = D.s(cfg.get("url"));
		if (url == null) {
			throw new IscBizException(String.format("WebAPI（%s）没有设置URL。", cfg.get("number")));
		}
		Map<String, Object> query = merge(queryParams, cfg.getDynamicObjectCollection("web_url_params"), "url_param_name", "url_param_value");
		Map<String, Object> head = merge(headers, cfg.getDynamicObjectCollection("web_req_header"), "req_h_param_name", "req_h_param_value");
		Map<String, Object> content = new LinkedHashMap<>(body == null ? Map.of() : body);
		DynamicObjectCollection bodyFields = cfg.getDynamicObjectCollection("web_req_body");
		for (DynamicObject field : bodyFields) {
			String value = D.s(field.get("req_b_param_value"));
			if (value != null) {
				put(content, path(field, bodyFields).split("\\."), value);
			}
		}
		StringBuilder uri = new StringBuilder(url);
		for (Map.Entry<String, Object> e : query.entrySet()) {
			uri.append(uri.indexOf("?") < 0 ? '?' : '&').append(encode(e.getKey())).append('=').append(encode(D.s(e.getValue())));
		}
		String method = D.s(cfg.get("method")) == null ? "POST" : D.s(cfg.get("method")).toUpperCase();
		boolean noBody = "GET".equals(method) || "DELETE".equals(method);
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri.toString())).timeout(Duration.ofMinutes(2))
				.method(method, noBody ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(Json.toString(content), StandardCharsets.UTF_8));
		if (!noBody && !head.containsKey("Content-Type")) {
			request.header("Content-Type", "application/json;charset=UTF-8");
		}
		for (Map.Entry<String, Object> e : head.entrySet()) {
			request.header(e.getKey(), D.s(e.getValue()) == null ? "" : D.s(e.getValue()));
		}
		HttpResponse<String> response;
		try {
			response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IscBizException(String.format("调用WebAPI（%s）失败：%s", cfg.get("number"), e.getMessage()), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IscBizException(String.format("调用WebAPI（%s）被中断。", cfg.get("number")), e);
		}
		String text = response.body();
		if (response.statusCode() >= 300) {
			throw new IscBizException(String.format("WebAPI（%s）返回HTTP %d：%s", cfg.get("number"), response.statusCode(), StringUtil.trim(text, 1000)));
		}
		String trimmed = text == null ? "" : text.trim();
		return trimmed.startsWith("{") || trimmed.startsWith("[") ? Json.toObject(trimmed) : text;
	}

	private static Map<String, Object> merge(Map<?, ?> given, DynamicObjectCollection defined, String nameField, String valueField) {
		Map<String, Object> result = new LinkedHashMap<>();
		if (given != null) {
			for (Map.Entry<?, ?> e : given.entrySet()) {
				result.put(D.s(e.getKey()), e.getValue());
			}
		}
		for (DynamicObject row : defined) {
			String name = D.s(row.get(nameField));
			String value = D.s(row.get(valueField));
			if (name != null && value != null) {
				result.put(name, value);
			}
		}
		return result;
	}

	private static String path(DynamicObject field, DynamicObjectCollection fields) {
		long pid = D.l(field.get("pid"));
		for (DynamicObject parent : fields) {
			if (pid != 0 && parent.getLong("id") == pid) {
				return path(parent, fields) + "." + field.getString("req_b_param_name");
			}
		}
		return field.getString("req_b_param_name");
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> target, String[] path, Object value) {
		for (int i = 0; i < path.length - 1; i++) {
			Object child = target.get(path[i]);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				target.put(path[i], child);
			}
			target = (Map<String, Object>) child;
		}
		target.put(path[path.length - 1], value);
	}

	private static String encode(String text) {
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
	}
}
