/*
 * Reads and reshapes resource configuration held as nested JSON maps, where a resource's details
 * can reference other resources through `$ref` maps. `getMergedDetails` parses a runtime record's
 * `details_tag` and overlays its `extensions_tag`. `findResourceIds` and `findAllResourcesIds`
 * then scan the merged maps for direct or transitive references, and `getDepends` loads the
 * directly referenced records. `calcDiff` and `mergeMap` work as a pair: the diff marks removed
 * list rows with `#deleted`, and the list merge drops rows whose `#deleted` value passes `D.x`.
 * Both match list rows by `id`, falling back to `key`, and write that id into the caller's rows in
 * place.
 */
package kd.isc.iscx.platform.core.res;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.ResourceFactory;

public class ResourceUtil {
    static {
        // Registering the factory in the static initializer means it is in place before any
        // `getResource` call made through this class, since the block runs once when the class is
        // first used.
        CacheableObjectManager.registerFactory(new ResourceFactory());
    }

    /**
     * Uses the `Hash.mur32` text of the name as the number, so equal names always give equal
     * numbers. A leading digit gets a letter prepended, shifted from `'0'..'9'` onto `'G'..'P'`;
     * for example `"3a1f"` becomes `"J3a1f"`. The result therefore never starts with a digit.
     */
    public static String genateNumber(Object name) {
        String number = Hash.mur32(name);
        char c = number.charAt(0);
        if (c >= '0' && c <= '9') {
            number = (char) (c + ('G' - '0')) + number;
        }
        return number;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Resource> T getResource(long id) {
        // The cast is unchecked, so asking for the wrong `Resource` subtype fails with a
        // `ClassCastException` where the caller assigns the result, not here.
        return (T) CacheableObjectManager.get(Resource.class, id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Resource> T getResource(String number) {
        return (T) CacheableObjectManager.getByNumber(Resource.class, number);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<String, Object> details, String... path) {
        Object current = details;
        
        for (String key : path) {
            if (current == null) {
                return null;
            }
            if (!(current instanceof Map<?, ?>)) {
                String message = String.format(ResManager.loadKDString("Key[%1$s]需要访问的对象类型是“%2$s”。", "ResourceUtil_8", "isc-iscx-platform-core"), key, current.getClass().getName());
                throw new IllegalArgumentException(message);
            }
            current = ((Map<String, Object>) current).get(key);
        }
        return (T) current;
    }

    /**
     * Returns only the directly referenced resources with their `id`, `type`, `number` and `name`
     * loaded. A null map or one with no references skips the query and yields an empty array.
     */
    public static DynamicObject[] getDepends(Map<String, Object> details) {
        if (details == null) {
            return new DynamicObject[0];
        }
        
        Set<Long> ids = findResourceIds(details);
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.load("iscx_resource", "id,type,number,name", new QFilter[] { filter });
    }

    /**
     * Collects only the references found in this map, at any nesting depth; referenced resources
     * are not opened. `details` must not be null.
     */
    public static Set<Long> findResourceIds(Map<String, Object> details) {
        HashSet<Long> ids = new HashSet<>();
        findResourceIds(ids, details);
        return ids;
    }
    
    /**
     * Breadth-first closure over references: each queued id's merged details are loaded and
     * scanned in turn. The result set also serves as the visited set, so `add` returning false
     * stops cycles and duplicates from being queued twice. The starting map's own resource is
     * included only if something references it.
     */
    public static Set<Long> findAllResourcesIds(Map<String, Object> details){
    	Set<Long> resourceIds = findResourceIds(details);
    	Queue<Long> q = new LinkedList<>(resourceIds);
    	while(!q.isEmpty()) {
        	long resource_id = q.poll();
        	Map<String, Object> detailsByResourceId = getDetailsByResId(resource_id);
        	Set<Long> resourceIds_q = findResourceIds(detailsByResourceId);
        	for(long id:resourceIds_q) {
        		if(resourceIds.add(id)) {
        		    q.add(id);
                }
        	}
        }
    	return resourceIds;
    }
    
    public static Set<Long> findAllResourcesIds(long res_id){
    	Map<String, Object> details = getDetailsByResId(res_id);
    	return findAllResourcesIds(details);
    }

    public static Map<String, Object> getDetailsByResId(long id) {
		// Loads the runtime record and returns its details with extensions merged in.
		DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
		return getMergedDetails(res);
	}

	@SuppressWarnings("unchecked")
    private static void findResourceIds(HashSet<Long> ids, Map<String, Object> details) {
        for (Object value : details.values()) {
            if (value instanceof List<?>) {
                findResourceIds(ids, (List<Map<String, Object>>) value);
            } else if (value instanceof Map<?, ?>) {
                Map<String, Object> map = (Map<String, Object>) value;
                if (!D.x(map.get("$ref"))) {
                    findResourceIds(ids, map);
                } else if ("iscx_resource".equals(map.get("type"))) {
                    ids.add(D.l(map.get("id")));
                } else {
                    throw new UnsupportedOperationException(String.format(ResManager.loadKDString("详细配置中引用了非法类型的F7资料，其类型是：%s", "ResourceUtil_9", "isc-iscx-platform-core"), map.get("type")));
                }
            } else if (!isValid(value)) {
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("详细配置中有非法值，其类型是：%s", "ResourceUtil_10", "isc-iscx-platform-core"), value.getClass().getSimpleName()));
            }
        }
    }
    
    private static void findResourceIds(HashSet<Long> ids, List<Map<String, Object>> items){
        for(Map<String, Object> i : items){
            findResourceIds(ids, i);
        }
    }

    private static boolean isValid(Object value) {
        // These are the only scalar types accepted in details; for example a `Double` value makes
        // the scan throw.
        return value == null || value instanceof String || value instanceof Long || value instanceof Integer
                || value instanceof Boolean || value instanceof BigDecimal;
    }

    public static Map<String, Object> getMergedDetails(DynamicObject res) {
        // The assert only runs when assertions are enabled, so passing another entity type is
        // otherwise unchecked here.
        assert "iscx_resource_rtm".equals(res.getDataEntityType().getName());

        @SuppressWarnings("unchecked")
        Map<String, Object> details = (Map<String, Object>) Json.toObject(D.s(res.get("details_tag")));
        // When the details text parses to null, the extensions are ignored as well and an empty
        // map is returned.
        if (details == null) {
            return new HashMap<>();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> ext = (Map<String, Object>) Json.toObject(D.s(res.get("extensions_tag")));
        if (ext != null) {
            mergeMap(details, ext);
        }
        return details;
    }

    @SuppressWarnings("unchecked")
    private static void mergeMap(Map<String, Object> details, Map<String, Object> ext) {
        for (Map.Entry<String, Object> e : ext.entrySet()) {
            String key = e.getKey();
            Object extValue = e.getValue();
            Object originalValue = details.get(key);
            if (extValue == null || originalValue == null) {
                details.put(key, extValue);
            } else if (extValue instanceof Map<?, ?>) {
                if (originalValue instanceof Map<?, ?>) {
                    mergeMap((Map<String, Object>) originalValue, (Map<String, Object>) extValue);
                } else {
                    throw new IscBizException(generateInvalidExtensionMessage(key, originalValue, extValue));
                }
            } else if (extValue instanceof List<?>) {
                if (originalValue instanceof List<?>) {
                    mergeList((List<Map<String, Object>>) originalValue, (List<Map<String, Object>>) extValue);
                } else {
                    throw new IscBizException(generateInvalidExtensionMessage(key, originalValue, extValue));
                }
            } else {
                details.put(key, extValue);
            }
        }
    }

    private static String generateInvalidExtensionMessage(String key, Object original, Object value) {
        return String.format(ResManager.loadKDString("扩展不兼容，key是：%1$s，原值是：%2$s，扩展值是：%3$s", "ResourceUtil_11", "isc-iscx-platform-core"), key, Json.toString(original),
                Json.toString(value));
    }

    /**
     * Extension rows with the same id are merged into the original rows in place. Unmatched
     * extension rows are appended in the iteration order of a `HashMap`, not their list order. For
     * example, original rows `{id:1},{id:2}` with extension rows `{id:2,x:1},{id:3}` give
     * `{id:1},{id:2,x:1},{id:3}`.
     */
    private static void mergeList(List<Map<String, Object>> details, List<Map<String, Object>> ext) {

        // Both lists get ids copied from `key` first, so rows identified only by `key` still
        // match; extension rows left without an id make `list2map` throw.
        preprocessList(details);
        preprocessList(ext);

        Map<String, Map<String, Object>> extMap = list2map(ext);
        for (Map<String, Object> originalItem : details) {
            Map<String, Object> extItem = extMap.remove(D.s(originalItem.get("id")));
            if (extItem != null) {
                mergeMap(originalItem, extItem);
            }
        }

        for (Map<String, Object> extItem : extMap.values()) {
            details.add(extItem);
        }

        // The list is rebuilt only when a row is flagged, which avoids a copy in the common case;
        // flagged rows from either side are removed.
        if (hasDeletedItems(details)) {
            List<Map<String, Object>> temp = new ArrayList<>(details);
            details.clear();
            for (Map<String, Object> item : temp) {
                if (!D.x(item.get("#deleted"))) {
                    details.add(item);
                }
            }
        }
    }

    private static boolean hasDeletedItems(List<Map<String, Object>> details) {
        for (Map<String, Object> item : details) {
            if (D.x(item.get("#deleted"))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Map<String, Object>> list2map(List<Map<String, Object>> items) {
        // Keys rows by the `D.s` form of their id and throws when a row has no id or repeats an
        // id, since a diff or merge would otherwise pair rows ambiguously.
        Map<String, Map<String, Object>> mapping = new HashMap<>(items.size());
        for (Map<String, Object> item : items) {
            String id = D.s(item.get("id"));
            if (id != null) {
                Map<String, Object> prior = mapping.put(id, item);
                if (prior != null) {
                    throw new IscBizException(String.format(ResManager.loadKDString("分录行ID重复，分录内容是：%s", "ResourceUtil_12", "isc-iscx-platform-core"), Json.toString(item)));
                }
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("分录行没有设置ID，分录内容是：%s", "ResourceUtil_13", "isc-iscx-platform-core"), Json.toString(item)));
            }
        }
        return mapping;
    }

    private static void preprocessList(List<Map<String, Object>> items) {
        // Uses `containsKey`, so a row that holds an explicit `id` entry keeps it even if its
        // value is null. The input rows are modified.
        for (Map<String, Object> item : items) {
            if (item.containsKey("id")) {
                continue;
            }
            Object key = item.get("key");
            if (key != null) {
                item.put("id", key);
            }
        }
    }

    /**
     * Returns only what changed in `details` relative to `originalDetails`, or null when nothing
     * did, so callers can test for "no change" by null. Keys present only in `originalDetails` are
     * not reported. Scalars count as equal when their `D.s` results are equal.
     */
    public static Map<String, Object> calcDiff(Map<String, Object> details, Map<String, Object> originalDetails) {

        Map<String, Object> diff = new HashMap<>();

        for (Map.Entry<String, Object> e : details.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            Object original = originalDetails.get(key);
            if (value == null) {
                if (original != null) {
                    diff.put(key, null);
                }
            } else if (original == null) {
                diff.put(key, value);
            } else if (value instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> diffValue = calcDiff((Map<String, Object>) value, (Map<String, Object>) original);
                if (diffValue != null) {
                    diff.put(key, diffValue);
                }
            } else if (value instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> diffValue = calcDiff((List<Map<String, Object>>) value, (List<Map<String, Object>>) original);
                if (diffValue != null) {
                    diff.put(key, diffValue);
                }
            } else if (!Objects.equals(D.s(value), D.s(original))) {
                diff.put(key, value);
            }
        }

        return diff.isEmpty() ? null : diff;
    }

    private static List<Map<String, Object>> calcDiff(List<Map<String, Object>> list, List<Map<String, Object>> originalItems) {
        // Lists are keyed the same way as in `mergeList`, so the diff can later be merged back by
        // id.
        preprocessList(list);
        preprocessList(originalItems);

        List<Map<String, Object>> diff = new ArrayList<>(list.size());

        Map<String, Map<String, Object>> originalMap = list2map(originalItems);
        for (Map<String, Object> item : list) {
            Map<String, Object> originalItem = originalMap.remove(D.s(item.get("id")));
            if (originalItem == null) {
                // Rows with no original counterpart go into the diff whole.
                diff.add(item);
            } else {
                Map<String, Object> diffItem = calcDiff(item, originalItem);
                if (diffItem != null) {
                    // A changed row holds only its changed fields, so its id is added back to let
                    // the merge find the original row.
                    diffItem.put("id", item.get("id"));
                    diff.add(diffItem);
                }
            }
        }

        // Original rows absent from the new list are flagged `#deleted` on the original maps
        // themselves and added to the diff. For example, new rows `{id:1}` against original rows
        // `{id:1},{id:2}` give `[{id:2,#deleted:true}]`.
        for (Map<String, Object> item : originalMap.values()) {
            item.put("#deleted", Boolean.TRUE);
            diff.add(item);
        }

        return diff.isEmpty() ? null : diff;
    }

    public static void copy(DynamicObject src, DynamicObject tar, String... fields) {
        for (String field : fields) {
            // Each named field is copied by its own `get` and `set`, so unnamed fields of `tar`
            // are left untouched.
            tar.set(field, src.get(field));
        }
    }

    public static void copy(DynamicObject src, List<Object> tar, String... fields) {
        for (String field : fields) {
            // Appends values in the order the fields are given, after whatever `tar` already
            // holds.
            tar.add(src.get(field));
        }
    }

    /**
     * 多语言字段（默认）
     * */
    public static List<Map<String,Object>> buildMultiStringFieldMap(){
        // Builds three string field descriptors, for `zh_CN`, `zh_TW` and `en_US`, in that order,
        // with every flag false and a localized label. A fresh list is built on each call, so
        // callers can change it without affecting later calls.
        List<Map<String,Object>> result = new ArrayList<>();

        Map<String, Object> item_zh_CN = new HashMap<>();
        item_zh_CN.put("field", "zh_CN");
        item_zh_CN.put("label", ResManager.loadKDString("简体中文", "ResourceUtil_0", "isc-iscx-platform-core"));
        item_zh_CN.put("data_type", "string");
        item_zh_CN.put("is_primary_key", false);
        item_zh_CN.put("is_required", false);
        item_zh_CN.put("is_private", false);
        item_zh_CN.put("is_multiple", false);

        Map<String, Object> item_zh_TW = new HashMap<>();
        item_zh_TW.put("field", "zh_TW");
        item_zh_TW.put("label", ResManager.loadKDString("繁体中文", "ResourceUtil_1", "isc-iscx-platform-core"));
        item_zh_TW.put("data_type", "string");
        item_zh_TW.put("is_primary_key", false);
        item_zh_TW.put("is_required", false);
        item_zh_TW.put("is_private", false);
        item_zh_TW.put("is_multiple", false);

        Map<String, Object> item_en_US = new HashMap<>();
        item_en_US.put("field", "en_US");
        item_en_US.put("label", ResManager.loadKDString("英文", "ResourceUtil_2", "isc-iscx-platform-core"));
        item_en_US.put("data_type", "string");
        item_en_US.put("is_primary_key", false);
        item_en_US.put("is_required", false);
        item_en_US.put("is_private", false);
        item_en_US.put("is_multiple", false);

        result.add(item_zh_CN);
        result.add(item_zh_TW);
        result.add(item_en_US);

        return result;
    }
}
