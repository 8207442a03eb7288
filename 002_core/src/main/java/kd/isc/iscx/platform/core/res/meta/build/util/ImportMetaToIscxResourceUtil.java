/*
 * Turns a synced metadata schema record into the parameter maps used to create a new data-model
 * resource or overwrite an existing one. The record's type picks the path: ENTITY builds fields,
 * operations and events; TABLE builds flat columns under the table name; VIEW builds table-style
 * columns plus the view SQL. Entity fields recurse into entries and sub-entities. Reference fields
 * take their sub-fields from the referenced schema in the same data source group. Failing that,
 * they use a shared rootInfo map of the root entity's key fields, which resetVirtualInfoForK3Cloud
 * can clear and refill from the bundled defaultRef JSON for the rest of the build.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyConnectFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

public class ImportMetaToIscxResourceUtil {
    /**
     * Defaults keyed by data schema, plus a "defaultRef" fallback key; each value is a list of
     * field maps. It stays an empty map if the bundled JSON cannot be read.
     */
    private static Map<String, Object> defaultRef = new HashMap<>();
    private static Log logger = LogFactory.getLog(ImportMetaToIscxResourceUtil.class);
    static {
        // Runs once at class load; an IOException is only logged, so the class still loads and the
        // K3Cloud default lookups find nothing.
        try (InputStream in =
            ImportMetaToIscxResourceUtil.class.getResourceAsStream("/importMeta/defaultRef.json");) {
            String jsonStr = NetUtil.readText(in);
            defaultRef = (Map<String, Object>)Script.parseJson(jsonStr);
        } catch (IOException e) {
            logger.warn("默认导入属性Json文件解析失败，原因是：", e);
        }

    }

    /**
     * A view is described exactly like a table, with the same STRUCT root and columns, plus its
     * SQL tag and SQL text.
     */
    public static Map<String, Object> createViewDetailsInfo(DynamicObject meta, String full_name, String name) {
        Map<String, Object> details = createTableDetailsInfo(meta, full_name, name);
        details.put("sql_tag", meta.getString("view_sql_tag"));
        details.put("sql", meta.getString("view_sql"));
        return details;
    }

    /**
     * Fills details["fields"] from property rows, recursing into entries and sub-entities with the
     * row's own pk as the new parentId. The parentId changes the ids that setBasic gives to the
     * nested fields.
     */
    private static void createFields(Object group, Map<String, Object> details,
        DynamicObjectCollection propEntryentity, Map<String, Object> rootInfo, long parentId) {
        List<Map<String, Object>> fields = new ArrayList<>();
        Set<String> fields_set = new HashSet<>();
        for (DynamicObject pItem : propEntryentity) {
            Map<String, Object> map = new HashMap<>();
            String data_schema = pItem.getString("data_schema");
            String data_type = pItem.getString("data_type");
            String prop_name = pItem.getString("prop_name");
            // The name is recorded before the attachment check, so the first row with a name wins
            // and later duplicates are dropped even when the first one was skipped.
            if (fields_set.contains(prop_name)) {
                continue;
            }
            fields_set.add(prop_name);
            if ("$FILE_LIST".equalsIgnoreCase(prop_name) || "bd_attachment".equals(data_schema)
                || "bos_attachment".equals(data_schema)) {
                continue;
            }
            setBasic(pItem, map, parentId);
            map.put("data_type", getEntityFieldType(data_type));
            if ("REF".equals(data_type) || "UNIT".equals(data_type) || "BILLTYPE".equals(data_type)
                || "LOT".equals(data_type)) {
                // Reference-like types (REF, UNIT, BILLTYPE, LOT) get their sub-fields from
                // setRef. The row's pk becomes the parentId for hashing the ids of the referenced
                // fields.
                setRef(group, map, data_schema, rootInfo, D.l(pItem.getPkValue()));
            } else if ("ENTRIES".equals(data_type)) {
                map.put("is_multiple", Boolean.TRUE);
                DynamicObject entries_meta = getMetaBySchema(data_schema, group);
                if(entries_meta == null){
                    showRefErrorMsg(group, data_schema);
                }
                DynamicObjectCollection entries_props =
                    entries_meta.getDynamicObjectCollection("prop_entryentity");
                createFields(group, map, entries_props, rootInfo, D.l(pItem.getPkValue()));
            } else if ("ENUM".equals(data_type)) {
                setEnum(group, map, data_schema);
            } else if ((data_type.startsWith("REF?(") && data_type.endsWith(")"))) {
                List<Map<String, Object>> ref_fields = new ArrayList<>();
                // Dynamic references have no schema to load, so data_model is built from the field
                // label and the sub-fields come from the current rootInfo.
                map.put("data_model", "basedatareftype(" + pItem.getString("prop_label") + ")");
                createRefByVirtualInfo(rootInfo, ref_fields);
                map.put("fields", ref_fields);
            } else if ("SubHeadEntity".equals(data_type)) {
                map.put("is_multiple", Boolean.FALSE);
                DynamicObject entries_meta = getMetaBySchema(data_schema, group);
                // Unlike ENTRIES, a missing sub-entity schema does not fail the import; the field
                // is kept with data_type "unknown" and no sub-fields.
                if (entries_meta == null) {
                    map.put("data_type", "unknown");
                } else {
                    DynamicObjectCollection entries_props =
                        entries_meta.getDynamicObjectCollection("prop_entryentity");
                    createFields(group, map, entries_props, rootInfo, D.l(pItem.getPkValue()));
                }
            } else if (data_type.startsWith("unknown(") && data_type.endsWith(")")) {
                map.put("is_multiple", Boolean.FALSE);
                DynamicObject entries_meta = getMetaBySchema(data_schema, group);
                if (entries_meta == null) {
                    map.put("data_type", "unknown");
                } else {
                    DynamicObjectCollection entries_props =
                        entries_meta.getDynamicObjectCollection("prop_entryentity");
                    createFields(group, map, entries_props, rootInfo, D.l(pItem.getPkValue()));
                }
            }
            fields.add(map);
        }
        details.put("fields", fields);
    }

    /**
     * Top-level fields keep their pk as id. Nested ones get a hash of the parent and own pk
     * strings joined together, so the same property gets a different id under each parent. For
     * example, parentId 12 and pk 34 hash the UTF-8 bytes of "1234".
     */
    private static void setBasic(DynamicObject pItem, Map<String, Object> map, long parentId) {
        if (0L == parentId) {
            map.put("id", pItem.getPkValue());
        } else {
            map.put("id",
                Math.abs(Hash.mur64((D.s(parentId) + D.s(pItem.getPkValue())).getBytes(StandardCharsets.UTF_8))));
        }
        map.put("field", pItem.getString("prop_name"));
        map.put("label", pItem.getString("prop_label"));
        CommonUtil.putIfValueIsTrue(pItem.getBoolean("required"), map, "is_required");
        CommonUtil.putIfValueIsTrue(pItem.getBoolean("is_primary_key"), map, "is_primary_key");
        CommonUtil.putIfValueIsTrue(pItem.getBoolean("is_encrypt"), map, "is_private");
    }

    /**
     * Requires that the group is a data source record; its pk is used to load isc_data_source and
     * check the connection before the referenced schema is looked up.
     */
    private static void setRef(Object group, Map<String, Object> map, String data_schema,
        Map<String, Object> rootInfo, long parentId) {
        // 根据schema去查找对应的分录数据模型实体，
        // 如果存在分录实体，则生成子字段的refMap；
        // 如果分录实体不存在，则使用默认的直接创建
        DynamicObject source =  BusinessDataServiceHelper.loadSingle(((DynamicObject)group).getPkValue(), "isc_data_source");
        ConnectionManager.checkConnection(source);
        DynamicObject ref_meta = getMetaBySchema(data_schema, group);
        List<Map<String, Object>> ref_fields = new ArrayList<>();
        if (ref_meta != null) {
            // For example, a schema with full_name "bd_material" and name "物料" gives data_model
            // "bd_material(物料)".
            map.put("data_model", ref_meta.getString("full_name") + "(" + ref_meta.getString("name") + ")");
            DynamicObjectCollection ref_props = ref_meta.getDynamicObjectCollection("prop_entryentity");
            if (ref_props != null && ref_props.size() > 0) {
                createRefByRealInfo(ref_props, ref_fields, parentId);
            } else {
                // A referenced schema with no property rows falls back to the root entity's key
                // fields.
                createRefByVirtualInfo(rootInfo, ref_fields);
            }
        } else {
            // This can replace the contents of the shared rootInfo, so every later virtual
            // reference in the same build sees the K3Cloud defaults instead of the root entity's
            // fields.
            resetVirtualInfoForK3Cloud(data_schema, rootInfo, source);
            map.put("data_model", String.format(ResManager.loadKDString("%s(未同步)", "ImportMetaToIscxResourceUtil_0", "isc-iscx-platform-core"), data_schema));
            createRefByVirtualInfo(rootInfo, ref_fields);
        }
        map.put("fields", ref_fields);
    }

    /**
     * Only acts when the source's dblink uses the K3Cloud proxy factory. Schema-specific defaults
     * are preferred over the "defaultRef" entry. If neither is a List, rootInfo is left empty, and
     * the virtual reference built next has no fields.
     */
    private static void resetVirtualInfoForK3Cloud(String data_schema, Map<String, Object> rootInfo,
        DynamicObject source) {
        if (isK3CloudConnectDblink(source)) {
            rootInfo.clear();
            Object defauleProps = defaultRef.get(data_schema);
            if (defauleProps == null)
                defauleProps = defaultRef.get("defaultRef");
            if (defauleProps instanceof List) {
                List<Map<String, String>> props = (List<Map<String, String>>)defauleProps;
                for (Map<String, String> prop : props) {
                    // Keyed by field name, so a later default with the same field replaces an
                    // earlier one.
                    rootInfo.put(prop.get("field"), prop);
                }
            }
        }
    }

    /**
     * Always throws. The data source name is added to the message only when a group is present.
     */
    private static void showRefErrorMsg(Object group, String data_schema) {
        StringBuilder sb = new StringBuilder();
        String s = String
            .format(ResManager.loadKDString("当前选择集成对象的分录数据模型【%s】", "ImportMetaToIscxResourceUtil_1", "isc-iscx-platform-core"), data_schema);
        sb.append(s);
        if (group != null) {
            String mes = String.format(
                ResManager.loadKDString("在数据源【%s】下", "ImportMetaToIscxResourceUtil_2", "isc-iscx-platform-core"),
                ((DynamicObject)group).getString("name"));
            sb.append(mes);
        }
        sb.append(ResManager.loadKDString("未同步，请重新同步后再进行导入。", "ImportMetaToIscxResourceUtil_4", "isc-iscx-platform-core"));
        throw new IscBizException(sb.toString());
    }

    /**
     * Rebuilds details for an existing resource and returns them with its id. The resource is
     * found by number, model type and the parent of the chosen catalog, so a match in any catalog
     * under that parent counts. TABLE matches on table_name, as getImportModal and getAddNewParams
     * do.
     */
    public static Map<String, Object> getImportUpdateParams(Object importMetadataPK, Long catalog_id) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(importMetadataPK, "isc_metadata_schema");
        Object group = meta.get("group");
        String full_name = meta.getString("full_name");
        String name = meta.getString("name");
        String metaType = meta.getString("type");
        // Types other than ENTITY, TABLE or VIEW leave type empty and details as an empty map.
        String type = "";
        Map<String, Object> details = new HashMap<>();
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalog_id, "iscx_catalog");
        if ("ENTITY".equals(metaType)) {
            type = "DataModel.Entity";
            details = createEntityDetailsInfo(meta, group, full_name, name);
        } else if ("TABLE".equals(metaType)) {
            type = "DataModel.Table";
            full_name = meta.getString("table_name");
            details = createTableDetailsInfo(meta, full_name, name);
        } else if ("VIEW".equals(metaType)) {
            type = "DataModel.Query";
            details = createViewDetailsInfo(meta, full_name, name);
        }
        DynamicObject catalogParent = catalog.getDynamicObject("parent");
        final QFilter filter = new QFilter("number", "=", full_name).and("type", "=", type).and("catalog.parent.id", "=", catalogParent.getPkValue());
        DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[] {filter});
        DynamicObject iscx_resource =
            BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
        Map<String, Object> params = new HashMap<>();
        params.put("IsByImport_update", Boolean.TRUE);
        params.put("importMeta_details", details);
        params.put("iscx_resource_ID", iscx_resource.getLong("id"));
        return params;
    }

    /**
     * Each call draws fresh ids from IDService, so virtual sub-fields get new ids every time they
     * are built. The map keys are ignored; only the field, label, data_type and is_primary_key
     * values of each entry are copied.
     */
    private static void createRefByVirtualInfo(Map<String, Object> rootInfo,
        List<Map<String, Object>> ref_fields) {
        for (Map.Entry<String, Object> root : rootInfo.entrySet()) {
            Map<String, Object> ref_map = new HashMap<>();
            String key = root.getKey();
            Map<String, Object> value = (Map<String, Object>)root.getValue();
            ref_map.put("id", IDService.get().genLongId());
            ref_map.put("field", value.get("field"));
            ref_map.put("label", value.get("label"));
            ref_map.put("data_type", value.get("data_type"));
            ref_map.put("is_primary_key", value.get("is_primary_key"));
            ref_fields.add(ref_map);
        }
    }

    /**
     * Keeps only key-like properties of the referenced schema: primary keys and the exact names
     * id, number, name, FNumber and FName. Matching here is case-sensitive, unlike the root-field
     * collection in createFiledsDetails.
     */
    private static void createRefByRealInfo(DynamicObjectCollection ref_props,
        List<Map<String, Object>> ref_fields, long parentId) {
        Set<String> ref_fields_set = new HashSet<>();
        for (DynamicObject ref_prop : ref_props) {
            Map<String, Object> ref_map = new HashMap<>();
            String prop_name = ref_prop.getString("prop_name");
            if (ref_fields_set.contains(prop_name)) {
                continue;
            }
            ref_fields_set.add(prop_name);
            boolean isPrimaryKey = ref_prop.getBoolean("is_primary_key");
            if (isPrimaryKey || "id".equals(prop_name) || "number".equals(prop_name)
                || "name".equals(prop_name) || "FNumber".equals(prop_name) || "FName".equals(prop_name)) {
                ref_map.put("id", Math.abs(Hash.mur64(
                    (D.s(parentId) + D.s(ref_prop.getPkValue())).getBytes(StandardCharsets.UTF_8))));
                ref_map.put("field", prop_name);
                ref_map.put("label", ref_prop.getString("prop_label"));
                ref_map.put("data_type", getEntityFieldType(ref_prop.getString("data_type")));
                // The flag is written only when true, so a non-key field such as number carries no
                // is_primary_key entry.
                CommonUtil.putIfValueIsTrue(isPrimaryKey, ref_map, "is_primary_key");
                ref_fields.add(ref_map);
            }
        }
    }

    /**
     * Adds enum_values as a map from constant value to label; a repeated value keeps the last
     * label. If the enum schema is not found, the field keeps no enum values and no error is
     * raised.
     */
    private static void setEnum(Object group, Map<String, Object> map, String data_schema) {
        DynamicObject enum_meta = getMetaBySchema(data_schema, group);
        if (enum_meta != null) {
            DynamicObjectCollection consts_entryentity =
                enum_meta.getDynamicObjectCollection("consts_entryentity");
            Map<String, String> enumMap = new HashMap<>(consts_entryentity.size());
            for (DynamicObject constEntry : consts_entryentity) {
                enumMap.put(constEntry.getString("const_value"),
                    constEntry.getString("const_label"));
            }
            map.put("enum_values", enumMap);
        }
    }

    /**
     * Checks before an import whether a resource with the same number and type already exists
     * under the chosen catalog's parent. "obj" is null when none exists; "tips" is added only when
     * one does, naming the parent system, number and type.
     */
    public static Map<String, Object> getImportModal(Object importMetadataPK, long catalog_id) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(importMetadataPK, "isc_metadata_schema");
        String full_name = meta.getString("full_name");
        String metaType = meta.getString("type");
        String type = "";
        if ("ENTITY".equals(metaType)) {
            type = "DataModel.Entity";
        } else if ("TABLE".equals(metaType)) {
            full_name = meta.getString("table_name");
            type = "DataModel.Table";
        } else if ("VIEW".equals(metaType)) {
            type = "DataModel.Query";
        }
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalog_id, "iscx_catalog");
        DynamicObject catalogParent = catalog.getDynamicObject("parent");
        final QFilter filter = new QFilter("number", "=", full_name).and("type", "=", type).and("catalog.parent.id", "=", catalogParent.getPkValue());
        DynamicObject object = BusinessDataServiceHelper.loadSingle("iscx_resource", "id", new QFilter[] {filter});
        Map<String, Object> res = new HashMap<>(2);
        res.put("obj", object);
        if (object != null) {
            res.put("tips", String.format(
                ResManager.loadKDString("当前环境当前目录的上级系统“%1$s”下，已存在编码为：%2$s 的【%3$s】数据模型，此操作会将所选集成对象结构覆盖到当前数据模型，请确认是否更新覆盖该条数据？", "ImportMetaToIscxResourceUtil_5", "isc-iscx-platform-core"),
                catalogParent.getString("name"), full_name, type));
        }
        return res;
    }

    /**
     * Looks up the id by number and group first, then loads the full record with all its entry
     * collections; null means the schema was never synced into this group.
     */
    private static DynamicObject getMetaBySchema(String dataSchema, Object group) {
        final QFilter filter = new QFilter("number", "=", dataSchema).and("group_id", "=", ((DynamicObject)group).getPkValue());
        DynamicObject object = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter[] {filter});
        if (object == null) {
            return null;
        }
        DynamicObject meta =
            BusinessDataServiceHelper.loadSingle(object.getPkValue(), "isc_metadata_schema");
        if (meta != null) {
            return meta;
        }
        return null;
    }

    /**
     * The entity root is typed REF; its fields, operations and events are added under separate
     * keys by createDetails.
     */
    public static Map<String, Object> createEntityDetailsInfo(DynamicObject meta, Object group, String full_name, String name) {
        Map<String, Object> details = new HashMap<>();
        details.put("field", full_name);
        details.put("label", name);
        details.put("data_type", "REF");
        createDetails(meta, group, details);
        return details;
    }

    /**
     * Each step writes its own key ("fields", "operations", "events"), so the order has no effect
     * on the result.
     */
    public static void createDetails(DynamicObject meta, Object group, Map<String, Object> details) {
        createFiledsDetails(meta, group, details);
        createOpsDetails(meta, details);
        createEventsDetails(meta, details);
    }

    /**
     * Rows whose event number is empty are skipped; the row pk is kept as the event id.
     */
    public static void createEventsDetails(DynamicObject meta, Map<String, Object> details) {
        DynamicObjectCollection events_entryentity = meta.getDynamicObjectCollection("event_entryentity");
        List<Map<String, Object>> events = new ArrayList<>(events_entryentity.size());
        for (DynamicObject row : events_entryentity) {
            String event_number = D.s(row.get("event_number"));
            if (event_number != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("id", row.getPkValue());
                data.put("event_number", event_number);
                data.put("event_label", D.s(row.get("event_label")));
                events.add(data);
            }
        }
        details.put("events", events);
    }

    /**
     * Rows whose operation number is empty are skipped; op_number and op_label are stored under
     * the operation_number and operation_label keys.
     */
    public static void createOpsDetails(DynamicObject meta, Map<String, Object> details) {
        DynamicObjectCollection op_entryentity = meta.getDynamicObjectCollection("op_entryentity");
        List<Map<String, Object>> ops = new ArrayList<>(op_entryentity.size());
        for (DynamicObject row : op_entryentity) {
            String op_number = D.s(row.get("op_number"));
            if (op_number != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("id", row.getPkValue());
                data.put("operation_number", op_number);
                data.put("operation_label", D.s(row.get("op_label")));
                ops.add(data);
            }
        }
        details.put("operations", ops);
    }

    /**
     * First gathers the root entity's key fields (id, number or name in any case, or primary keys)
     * into rootInfo; these are the fallback sub-fields for references. It then builds the field
     * tree with parentId 0, so top-level ids stay as row pks. With no property rows, details gets
     * no "fields" key.
     */
    public static void createFiledsDetails(DynamicObject meta, Object group, Map<String, Object> details) {
        DynamicObjectCollection propEntryentity = meta.getDynamicObjectCollection("prop_entryentity");
        if (propEntryentity != null && propEntryentity.size() > 0) {
            Map<String, Object> rootInfo = new HashMap<>();
            Set<String> ref_fields_set = new HashSet<>();
            for (DynamicObject item : propEntryentity) {
                String prop_name = item.getString("prop_name");
                if (ref_fields_set.contains(prop_name)) {
                    continue;
                }
                ref_fields_set.add(prop_name);
                boolean isPrimaryKey = item.getBoolean("is_primary_key");
                if ("id".equalsIgnoreCase(prop_name) || isPrimaryKey
                    || "number".equalsIgnoreCase(prop_name) || "name".equalsIgnoreCase(prop_name)) {
                    Map<String, Object> info = new HashMap<>(3);
                    info.put("field", prop_name);
                    info.put("label", item.getString("prop_label"));
                    info.put("data_type", getEntityFieldType(item.getString("data_type")));
                    // Stored even when false, unlike the fields built elsewhere, so virtual
                    // references always carry an is_primary_key value.
                    info.put("is_primary_key", isPrimaryKey);
                    rootInfo.put(prop_name, info);
                }
            }
            createFields(group, details, propEntryentity, rootInfo, 0L);
        }
    }

    /**
     * The connection is opened only to inspect its factory and is closed by the try-with-resources
     * when the check returns.
     */
    public static boolean isK3CloudConnectDblink(DynamicObject source) {
        try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(source.get("dblink_id")));) {
            ConnectionFactory factory = connectionWrapper.getFactory();
            return (factory instanceof K3CloudProxyConnectFactory);
        }
    }

    /**
     * Builds add-new parameters by metadata type; any type other than ENTITY, TABLE or VIEW
     * throws. Only entities get a digest format, and tables use table_name as the resource number.
     */
    public static Map<String, Object> getAddNewParams(Object importMetadataPK, Long catalog_id) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(importMetadataPK, "isc_metadata_schema");
        Object group = meta.get("group");
        String full_name = meta.getString("full_name");
        String name = meta.getString("name");
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalog_id, "iscx_catalog");
        String metaType = meta.getString("type");
        Map<String, Object> params = new HashMap<>();
        if ("ENTITY".equals(metaType)) {
            Map<String, Object> details = createEntityDetailsInfo(meta, group, full_name, name);
            setDigestFormatForEntity(details);
            params = getAddNewParams(meta, full_name, name, catalog, details, metaType);
        } else if ("TABLE".equals(metaType)) {
            full_name = meta.getString("table_name");
            Map<String, Object> details = createTableDetailsInfo(meta, full_name, name);
            params = getAddNewParams(meta, full_name, name, catalog, details, metaType);
        } else if ("VIEW".equals(metaType)) {
            Map<String, Object> details = createViewDetailsInfo(meta, full_name, name);
            params = getAddNewParams(meta, full_name, name, catalog, details, metaType);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持该类型的集成对象类型导入,类型：【%s】", "ImportMetaToIscxResourceUtil_6", "isc-iscx-platform-core"), metaType));
        }
        return params;
    }

    /**
     * 基础资料单据 默认编码、名称、单据编号作为概要字段
     */
    private static void setDigestFormatForEntity(Map<String, Object> details) {
        Object f = details.get("fields");
        if (f instanceof List) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) f;
            Set<String> df = new HashSet<>();
            for (Map<String, Object> field : fields) {
                String prop_name = D.s(field.get("field"));
                if ("number".equalsIgnoreCase(prop_name) || "name".equalsIgnoreCase(prop_name) || "billno".equalsIgnoreCase(prop_name)
                || "FNumber".equalsIgnoreCase(prop_name) || "FName".equalsIgnoreCase(prop_name) || "FBillNo".equalsIgnoreCase(prop_name)) {
                    df.add(prop_name);
                }
            }
            innerSetDigestFormat(details, df);
        }
    }

    /**
     * Wraps every name after the first in parentheses, in the set's iteration order. For example,
     * three names a, b and c give "#{a}(#{b})(#{c})". An empty set leaves digest_format unset.
     */
    private static void innerSetDigestFormat(Map<String, Object> details, Set<String> df) {
        if (!df.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            String[] array = df.toArray(new String[0]);
            for (int i = 0; i < array.length; i++) {
                if(i > 0){
                    sb.append('(');
                }
                sb.append("#{");
                sb.append(array[i]);
                sb.append('}');
                if(i > 0){
                    sb.append(')');
                }
            }
            details.put("digest_format", sb.toString());
        }
    }

    /**
     * A blank remark on an ENTITY is replaced by its table name, or by the "not synced" text when
     * table_name is empty. The display name gets the catalog parent's name in full-width
     * parentheses, for example "物料（ERP）".
     */
    public static Map<String, Object> getAddNewParams(DynamicObject meta, String number, String name,
        DynamicObject catalog, Map<String, Object> details, String metaType) {
        String remark = D.s(meta.get("remark"));
        if(remark == null && "ENTITY".equals(meta.getString("type"))) {
            String tableName = D.s(meta.get("table_name"));
            remark = String.format(ResManager.loadKDString("数据表：%s","ImportMetaToIscxResourceUtil_7", "isc-iscx-platform-core"), tableName == null ? ResManager.loadKDString("未同步","ImportMetaToIscxResourceUtil_8", "isc-iscx-platform-core") : tableName);
        }
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> info = new HashMap<>(4);
        info.put("number", number);
        info.put("name", name + "（" + catalog.getString("parent.name") + "）");
        info.put("remark", remark);
        params.put("IsByImport_addNew", Boolean.TRUE);
        params.put("Model_Type", metaType);
        params.put("catalog", catalog.getPkValue());
        params.put("meta_Info", info);
        params.put("importMeta_details", details);
        return params;
    }

    /**
     * Table columns are flat: each id is the raw row pk with no hashing, types come from
     * getTableFieldType, and no reference or entry recursion happens. Rows with a repeated
     * prop_name are dropped after the first.
     */
    public static Map<String, Object> createTableDetailsInfo(DynamicObject meta, String full_name, String name) {
        Map<String, Object> details = new HashMap<>();
        details.put("field", full_name);
        details.put("label", name);
        details.put("data_type", "STRUCT");
        Set<String> fields_set = new HashSet<>();
        DynamicObjectCollection propEntryentity = meta.getDynamicObjectCollection("prop_entryentity");
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject pItem : propEntryentity) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", pItem.getPkValue());
            String prop_name = pItem.getString("prop_name");
            if (fields_set.contains(prop_name)) {
                continue;
            }
            fields_set.add(prop_name);
            map.put("field", prop_name);
            map.put("label", pItem.getString("prop_label"));
            map.put("data_type", getTableFieldType(pItem.getString("data_type")));
            CommonUtil.putIfValueIsTrue(pItem.getBoolean("required"), map, "is_required");
            CommonUtil.putIfValueIsTrue(pItem.getBoolean("is_primary_key"), map, "is_primary_key");
            CommonUtil.putIfValueIsTrue(pItem.getBoolean("is_encrypt"), map, "is_private");
            fields.add(map);
        }
        details.put("fields", fields);
        return details;
    }

    /**
     * The prefix checks run before the switch, so parameterized types such as "varchar(50)" map to
     * "string" and "decimal(18,2)" to "decimal". "REF?(x)" and MultiREF both become "REF(?)". Any
     * type not listed becomes "unknown".
     */
    public static String getEntityFieldType(String m_type) {
        if ((m_type.startsWith("REF?(") && m_type.endsWith(")")) || "MultiREF".equals(m_type)) {
            return "REF(?)";
        }
        if ("SubHeadEntity".equals(m_type)
            || m_type.startsWith("unknown(") && m_type.endsWith(")")) {
            return "STRUCT";
        }
        if (m_type.startsWith("varchar")) {
            return "string";
        }
        if (m_type.startsWith("decimal")) {
            return "decimal";
        }
        switch (m_type) {
            case "string":
            case "boid":
                return "string";
            case "int":
            case "integer":
                return "integer";
            case "datetime":
            case "timestamp":
            case "date":
                return "datetime";
            case "boolean":
                return "boolean";
            case "BigDecimal":
                return "decimal";
            case "long":
            case "bigint":
                return "long";
            case "ml_string":
            case "ml_string_k3c":
                return "ml_string";
            case "double":
            case "float":
                return "double";
            case "ENUM":
                return "ENUM";
            case "REF":
            case "UNIT":
            case "BILLTYPE":
            case "LOT":
                return "REF";
            case "ENTRIES":
                return "ENTRIES";
            case "STRUCT":
                return "STRUCT";
            default:
                return "unknown";
        }
    }

    /**
     * Matching is case-insensitive, and parameterized or national forms are folded:
     * "NVARCHAR(100)" gives "varchar" and "float(53)" gives "float". Null or unrecognized types
     * give an empty string.
     */
    public static String getTableFieldType(String m_type) {
        String s = D.s(m_type);
        if (s == null) {
            return "";
        }
        String lc_Type = s.toLowerCase(Locale.ENGLISH);
        if (lc_Type.startsWith("varchar") || lc_Type.startsWith("nvarchar")
            || lc_Type.equals("nclob") || lc_Type.equals("clob")) {
            return "varchar";
        } else if (lc_Type.equals("int")) {
            return "int";
        } else if (lc_Type.equals("bigint")) {
            return "bigint";
        } else if (lc_Type.equals("datetime")) {
            return "datetime";
        } else if (lc_Type.startsWith("decimal")) {
            return "decimal";
        } else if (lc_Type.equals("date")) {
            return "date";
        } else if (lc_Type.equals("time")) {
            return "time";
        } else if (lc_Type.equals("bit")) {
            return "bit";
        } else if (lc_Type.startsWith("varbinary")) {
            return "varbinary";
        } else if (lc_Type.startsWith("float")) {
            return "float";
        }
        return "";
    }
}
