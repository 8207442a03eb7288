/*
 * Compares the WebAPI parameter definitions stored on a data-source object with a second
 * configuration held as a map, and reports the field names that differ. doCheck runs four checks
 * (URL parameters, headers, request body and response body) and concatenates their messages. Each
 * check reads one entry collection from the object and one key map from the configuration. Request
 * and response rows form a tree by id and pid, so getFullKeyStr first turns their names into
 * dotted paths, while headers and URL parameters are compared by plain name. Every check passes
 * both name sets to compareFields and formats the two resulting lists through localized templates.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class XWebAPIUtil {

	/**
	 * 数据库配置表层级结构，递归计算全量key
	 * @param fieldKey key
	 * @param reqBody 字段
	 * @param pid pid
	 * @param nameStr name
	 * @return 全量key
	 */
	public static String getFullKeyStr(String fieldKey, DynamicObjectCollection reqBody, long pid, String nameStr) {
		// Builds a dotted path by climbing parent links: it finds the row whose "id" equals pid,
		// resolves that row's own path recursively, then appends fieldKey. With rows {id 1,
		// "data", pid 0} and {id 2, "items", pid 1}, calling with "code" and pid 2 resolves
		// "items", then "data", and returns "data.items.code". A pid of 0 marks a root and returns
		// fieldKey unchanged.
		if (pid == 0) {
			return fieldKey;
		}
		// Stays empty when no row has the given id, so the result then begins with a dot, e.g.
		// ".code".
		String tempStr = "";
		for (DynamicObject object : reqBody) {
			if (object.getLong("id") == pid) {
				tempStr = object.getString(nameStr);
				long pid_p = D.l(object.get("pid"));
				tempStr = getFullKeyStr(tempStr, reqBody, pid_p, nameStr);
				// Only the first row with a matching id is used.
				break;
			}
		}
		return tempStr + '.' + fieldKey;
	}


    // 调试iscx api时，与iscb相关配置进行比较
	public static String doCheck(DynamicObject ds, Map<String,Object> webapiConfig) {
		// urlparams
		String urlParamsCheckResult = doCheckUrlParams(webapiConfig,ds);
		String headerCheckResult = doCheckHeaders(webapiConfig,ds);
		String requestBodyCheckResult = doCheckRequestBody(webapiConfig,ds);
		String respBodyCheckResult = doCheckRespBody(webapiConfig,ds);
		// Messages are joined in this fixed order; each template starts with a line break except
		// the URL-parameter deletion message, which can only appear first.
		return urlParamsCheckResult + headerCheckResult + requestBodyCheckResult + respBodyCheckResult ;
	}

	public static String doCheckRespBody(Map<String,Object> webapiConfig, DynamicObject ds) {
		// Response fields are compared only when need_format_result is true per D.x; otherwise
		// this check contributes an empty string.
		if (!D.x((ds.get("need_format_result")))) return "";
		DynamicObjectCollection collection = ds.getDynamicObjectCollection("web_resp_body");
		Map<String, Object> map = new LinkedHashMap<>(collection.size());
		for (DynamicObject i : collection) {
			Map<String, Object> line = new HashMap<>(8);
			line.put("desc", i.get("resp_b_param_desc"));
			line.put("type", i.get("resp_b_param_type"));
			line.put("name", i.get("resp_b_param_name"));
			// Keys are full dotted paths, so same-named fields under different parents stay
			// distinct; rows that resolve to the same path keep only the last line map.
			map.put(getFullKeyStr(i.getString("resp_b_param_name"),collection,D.l(i.get("pid")),"resp_b_param_name"),line);
		}
		Collection<String> iscbApiFields = map.keySet();

		// Requires a map under "respBody"; only its keys take part in the comparison, never its
		// values.
		Map<String, Object> editData = (Map<String, Object>) webapiConfig.get("respBody");
		Collection<String> iscxApiFields = editData.keySet();

		// "delete" lists names present in the configuration but not on the object, and "add" lists
		// the reverse.
		Map<String, List<String>> result = compareFields(iscbApiFields, iscxApiFields);
		List<String> delete = result.get("delete");
		List<String> add = result.get("add");
		String s = "";
		if (delete != null && !delete.isEmpty()) {
			s = s+String.format(ResManager.loadKDString("\n响应结果删除了以下字段：%s","XWebAPIUtil_0","isc-iscx-platform-core"),Json.toString(delete,true));
		}
		if (add != null && !add.isEmpty()) {
			s = s+String.format(ResManager.loadKDString("\n响应结果增加了以下字段：%s","XWebAPIUtil_1","isc-iscx-platform-core"),Json.toString(add,true));
		}

		return s;
	}

	public static String doCheckRequestBody(Map<String,Object> webapiConfig, DynamicObject ds) {
		DynamicObjectCollection webReqBody = ds.getDynamicObjectCollection("web_req_body");
		Map<String, Object> reqBodyMap = new LinkedHashMap<>(webReqBody.size());
		for (DynamicObject i : webReqBody) {
			Map<String, Object> line = new HashMap<>(8);
			line.put("desc", i.get("req_b_param_desc"));
			line.put("type", i.get("req_b_param_type"));
			String value = D.s(i.get("req_b_param_value"));
			line.put("value", value);
			line.put("name", i.get("req_b_param_name"));
			// Uses the same path keys as the response check, but the request body is always
			// compared, with no flag.
			reqBodyMap.put(getFullKeyStr(i.getString("req_b_param_name"),webReqBody,D.l(i.get("pid")),
					"req_b_param_name"),line);
		}
		
		Collection<String> iscbApiFields = reqBodyMap.keySet();
		
		// Requires a map under "reqBody".
		Map<String, Object> editData = (Map<String, Object>) webapiConfig.get("reqBody");
		Collection<String> iscxApiFields = editData.keySet();
		
		Map<String, List<String>> result = compareFields(iscbApiFields, iscxApiFields);
		List<String> delete = result.get("delete");
		List<String> add = result.get("add");
		String s = "";
		if (delete != null && !delete.isEmpty()) {
			s = s+String.format(ResManager.loadKDString("\n请求体参数删除了以下字段：%s","XWebAPIUtil_2","isc-iscx-platform-core"),Json.toString(delete,true));
		}
		if (add != null && !add.isEmpty()) {
			s = s+String.format(ResManager.loadKDString("\n请求体参数增加了以下字段：%s","XWebAPIUtil_3","isc-iscx-platform-core"),Json.toString(add,true));
		}

		return s;
	}

	public static String doCheckHeaders(Map<String,Object> webapiConfig, DynamicObject ds) {
		DynamicObjectCollection webReqHeader = ds.getDynamicObjectCollection("web_req_header");
		List<String> iscbApiFields = new ArrayList<>();
		for (DynamicObject src : webReqHeader) {
			String name = D.s(src.get("req_h_param_name"));
			// Rows whose name is null per D.s are skipped; duplicate names stay in the list but
			// only matter for membership tests.
			if (name != null) {
				iscbApiFields.add(name);
			}
		}
		// Requires a map under "reqHeader".
		Map<String, Object> editData = (Map<String, Object>) webapiConfig.get("reqHeader");
		Set<String> iscxApiFields = editData.keySet();

		Map<String, List<String>> result = compareFields(iscbApiFields, iscxApiFields);
		List<String> delete = result.get("delete");
		List<String> add = result.get("add");
		String s = "";
		if (delete != null && !delete.isEmpty()) {
			s = s+String.format(ResManager.loadKDString("\n请求头删除了以下字段：%s","XWebAPIUtil_4","isc-iscx-platform-core"),Json.toString(delete,true));
		}
		if (add != null && !add.isEmpty()) {
			s = s+String.format(ResManager.loadKDString("\n请求头增加了以下字段：%s","XWebAPIUtil_5","isc-iscx-platform-core"),Json.toString(add,true));
		}

		return s;
	}

	public static String doCheckUrlParams(Map<String,Object> webapiConfig, DynamicObject ds) {
		DynamicObjectCollection webUrlParams = ds.getDynamicObjectCollection("web_url_params");
		List<String> iscbApiFields = new ArrayList<>();
		for (DynamicObject src : webUrlParams) {
			String name = D.s(src.get("url_param_name"));
			// Null names are skipped as for headers.
			if (name != null) {
				iscbApiFields.add(name);
			}
		}
		// Requires a map under "urlParams".
		Map<String, Object> editData = (Map<String, Object>) webapiConfig.get("urlParams");
		Set<String> iscxApiFields = editData.keySet();

		Map<String, List<String>> result = compareFields(iscbApiFields, iscxApiFields);
		List<String> delete = result.get("delete");
		List<String> add = result.get("add");
		String s = "";
		if (delete != null && !delete.isEmpty()) {
			s = s+String.format(ResManager.loadKDString("url参数删除了以下字段：%s","XWebAPIUtil_6","isc-iscx-platform-core"),Json.toString(delete,true));
		}
		if (add != null && !add.isEmpty()) {
			s = s+String.format(ResManager.loadKDString("\nurl参数增加了以下字段：%s","XWebAPIUtil_7","isc-iscx-platform-core"),Json.toString(add,true));
		}

		return s;
	}

	/**
	 * Returns a map with exactly the keys "delete" and "add", both holding lists that may be
	 * empty. "delete" holds names in iscxApiFields that are absent from iscbApiFields, and "add"
	 * the reverse, each in its source's iteration order. Example: object names [a, b] against
	 * configuration keys {b, c} give delete [c] and add [a].
	 */
	private static Map<String, List<String>> compareFields(Collection<String> iscbApiFields, Collection<String> iscxApiFields) {
		Map<String, List<String>> map = new HashMap<>();
		List<String> deleteFields = new ArrayList<>();
		for (String string : iscxApiFields) {
			if (!iscbApiFields.contains(string)) {
				deleteFields.add(string);
			}
		}

		List<String> addFields = new ArrayList<>();
		for (String s : iscbApiFields) {
			if (!iscxApiFields.contains(s)) {
				addFields.add(s);
			}
		}

		map.put("delete", deleteFields);
		map.put("add", addFields);

		return map;
	}

}
