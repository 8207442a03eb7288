/*
 * Builds data-model resources from stored integration-object schemas and checks their field trees
 * before they are returned. createModel either finds an existing resource with the same number,
 * type and parent system through getImportModal, or builds creation parameters through
 * getAddNewParams. Those parameters hold a details map of fields, operations and events; the field
 * part recurses through referenced, entry and sub-table schemas in the same data source. Nested
 * field ids are hashed from the parent id so they stay stable. The rootInfo map is shared by one
 * recursive pass and may be replaced midway for K3Cloud sources. Both paths end by reading the
 * stored details back and rejecting duplicate field names on any one level.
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
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyConnectFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 *  元数据相关操作工具类
 */
public class ModelUtil {
    /**
     * Keyed by reference schema number, plus the fallback key "defaultRef"; each value is read as
     * a list of field maps. Filled once by the static block and read only by
     * resetVirtualInfoForK3Cloud.
     */
    private static Map<String, Object> defaultRef = new HashMap<>();
    private static Log logger = LogFactory.getLog(ModelUtil.class);
    static {
        // The JSON is read from the classpath once per class load; the stream is closed by
        // try-with-resources.
        try(InputStream in = ModelUtil.class.getResourceAsStream("/importMeta/defaultRef.json")){
            String jsonStr = NetUtil.readText(in);
            defaultRef = (Map<String, Object>) Script.parseJson(jsonStr);
        } catch (IOException e) {
            logger.warn("默认导入属性Json文件解析失败，原因是：", e);
        }
    }

    /**
     * 数据建模关联规则
     * @param importMetadataPK 集成对像id
     * @param catalogId        父目录id
     * @return 即将要保存数据模型
     */
    public static DynamicObject createModel(long importMetadataPK, long catalogId) {

        // The "obj" entry is null when no resource with this number and type exists under the
        // catalog's parent system.
        Map<String, Object> map = getImportModal(importMetadataPK, catalogId);
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog");

        // An existing model is returned as stored; only its current field tree is checked, and
        // nothing is rebuilt from the schema here.
        if (map.get("obj") != null) {
            DynamicObject obj = (DynamicObject) map.get("obj");

            // 在同一模块下，当创建一条数据模块时， 不支持添加同名的子节点；
            checkDuplicateFormSameLevel(catalog, obj);

            return obj;
        }
        //从集成对像导入数据模型, 创建一条新的要设置参数
        Map<String, Object> params = getAddNewParams(importMetadataPK, catalogId);
        // These keys are set by getAddNewParams(DynamicObject, ...), which the overload on the
        // previous line always calls for supported types.
        Map<String, Object> meta_info = (Map<String, Object>) params.get("meta_Info");
        Map<String, Object> details = (Map<String, Object>) params.get("importMeta_details");

        // 创建集成资源后，针对关联子模型，如果没有选取唯一键字段，则默认填充第一个有效字段（内容为 #{第一个有效字段}）
        List<Map<String, Object>> list = (List<Map<String, Object>>) details.get("fields");
        // Runs only when details has at least one field and no digest format yet; ENTITY details
        // may already have one from getAddNewParams.
        if (list != null && !list.isEmpty() && D.s(details.get("digest_format")) == null) {
            // 子模型是自定义创建的描述策略
            setDigestFormatForEntity(details);

            // Fallback when no identity-like field was found: the first field is used, e.g. fields
            // [fid, fcode] give "#{fid}".
            if (D.s(details.get("digest_format")) == null) {
                details.put("digest_format", "#{" + list.get(0).get("field") + "}");
            }
        }
        // 最终保存的，创建model类型
        String Model_Type = D.s(params.get("Model_Type"));
        // 定义资源创建时对应的资源类型
        String type = "";
        // getAddNewParams throws for any other schema type, so one of these three branches is
        // always taken here.
        if ("ENTITY".equals(Model_Type)) {
            type = "DataModel.Entity";
        } else if ("TABLE".equals(Model_Type)) {
            type = "DataModel.Table";
        } else if ("VIEW".equals(Model_Type)) {
            type = "DataModel.Query";
        }

        // The new resource id is returned, and the full record is loaded again on the next line so
        // the duplicate check reads the stored details.
        long id = ResEditorUtil.createResource(type, D.s(meta_info.get("number")), D.s(meta_info.get("name")),
                D.s(meta_info.get("remark")), catalog, details);
        final DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        // Checks the saved field tree, so duplicates that only appear after storing are also
        // rejected.
        checkDuplicateFormSameLevel(catalog, dbObj);

        return dbObj;
    }

    /**
     * 判断数据模型是否存在，存在时返回该模型及提示信息
     */
    public static Map<String, Object> getImportModal(Object importMetadataPK, long catalog_id) {

        // The lookup number matches the one getAddNewParams uses: full_name for ENTITY and VIEW,
        // table_name for TABLE.
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(importMetadataPK, "isc_metadata_schema");
        String full_name = meta.getString("full_name");
        String metaType = meta.getString("type");
        // 定义当前集成对象类型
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
        // 获取上级节点
        DynamicObject catalogParent = catalog.getDynamicObject("parent");
        // Matches on the catalog's parent rather than the catalog itself, so a same-number model
        // in any sibling catalog of the same system counts as existing.
        QFilter filter = new QFilter("number", "=", full_name)
                .and("type", "=", type)
                // 必须在本级系统下的
                .and("catalog.parent.id", "=", catalogParent.getPkValue());
        // Loads only the listed properties; if several records match, loadSingle decides which one
        // is returned.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("iscx_resource",
                "id,number,name,type,details_tag,extensions_tag", new QFilter[] { filter });

        // "tips" is added only when a match exists, so callers can use its presence as the
        // overwrite prompt.
        Map<String, Object> res = new HashMap<>(2);
        res.put("obj", object);
        if (object != null) {
            // 以下为数据模块重新导入时的交互信息
            res.put("tips",  String.format(ResManager.loadKDString("当前环境当前目录的上级系统“%1$s”下，已存在编码为：%2$s 的【%3$s】数据模型，此操作会将所选集成对象结构覆盖到当前数据模型，请确认是否更新覆盖该条数据？", "ModelUtil_0", "isc-iscx-platform-core"), catalogParent.getString("name"), full_name, type));
        }
        return res;
    }

    /**
     * 设置创建数据模型时传参定义
     *
     * @param importMetadataPK 集成对像id
     * @param catalog_id       父目录
     */
    public static Map<String, Object> getAddNewParams(Object importMetadataPK, Long catalog_id) {

        DynamicObject meta = BusinessDataServiceHelper.loadSingle(importMetadataPK, "isc_metadata_schema");
        Object group = meta.get("group");
        String full_name = meta.getString("full_name");
        String name = meta.getString("name");
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalog_id, "iscx_catalog");

        String metaType = meta.getString("type");

        //定义创建条数据模型时传递的参数map
        Map<String, Object> params = new HashMap<>();

        // Each supported type builds its own details shape, then shares the common parameter
        // builder; only ENTITY gets a digest format at this stage.
        if ("ENTITY".equals(metaType)) {
            // 创建实体对像的details信息
            Map<String, Object> details = createEntityDetailsInfo(meta, group, full_name, name);
            // 创建实体时候，自动创建描述策略
            setDigestFormatForEntity(details);
            params = getAddNewParams(meta, full_name, name, catalog, details, metaType);
        } else if ("TABLE".equals(metaType)) {

            // Physical tables are identified by table name, so the table name replaces full_name
            // as number and field label.
            full_name = meta.getString("table_name");
            // 创建物理表mete的details信息
            Map<String, Object> details = createTableDetailsInfo(meta, full_name, name);
            params = getAddNewParams(meta, full_name, name, catalog, details, metaType);
        } else if ("VIEW".equals(metaType)) {

            // 创建视图mete的details信息
            Map<String, Object> details = createViewDetailsInfo(meta, full_name, name);
            params = getAddNewParams(meta, full_name, name, catalog, details, metaType);
        }else{
            // Any type other than ENTITY, TABLE or VIEW stops the import with this message.
            throw new IscBizException(String.format(ResManager.loadKDString("不支持该类型的集成对象类型导入,类型：【%s】", "ModelUtil_1", "isc-iscx-platform-core"), metaType));
        }
        return params;
    }


    // 创建视图对像details详细信息
    public static Map<String, Object> createViewDetailsInfo(DynamicObject meta, String full_name, String name) {
        // A view reuses the table shape (STRUCT with flat fields) and adds its SQL text and tag.
        Map<String, Object> details;

        //视图与物理表的结构信息
        details = createTableDetailsInfo(meta, full_name, name);
        details.put("sql_tag", meta.getString("view_sql_tag"));
        details.put("sql", meta.getString("view_sql"));
        return details;
    }

    // 创建物理表对像details详细信息
    public static Map<String, Object> createTableDetailsInfo(DynamicObject meta, String full_name, String name) {
        // Table details are flat: nested schemas are not followed, and each field keeps the schema
        // row's primary key as id.
        Map<String, Object> details = new HashMap<>();
        details.put("field", full_name);
        details.put("label", name);
        details.put("data_type", "STRUCT");// 固定为结构类型

        DynamicObjectCollection propEntryentity = meta.getDynamicObjectCollection("prop_entryentity");
        // 添加fields
        List<Map<String, Object>> fields = new ArrayList<>();

        for (DynamicObject pItem : propEntryentity) {
            Map<String, Object> map = new HashMap<>();

            map.put("id", pItem.getPkValue());
            map.put("field", pItem.getString("prop_name"));
            map.put("label", pItem.getString("prop_label"));
            // Column types are normalised with the table mapping, not the entity mapping used by
            // createFields.
            map.put("data_type", getTableFieldType(pItem.getString("data_type")));
            // The flag keys are added only when the value is true, so absent keys mean false.
            CommonUtil.putIfValueIsTrue(pItem.getBoolean("required"), map, "is_required");
            CommonUtil.putIfValueIsTrue(pItem.getBoolean("is_primary_key"), map, "is_primary_key");
            CommonUtil.putIfValueIsTrue(pItem.getBoolean("is_encrypt"), map, "is_private");
            fields.add(map);
        }
        details.put("fields", fields);
        return details;
    }

    //同步时返回的字段类型转换成当前平台支持的字段类型
    public static String getTableFieldType(String m_type) {
        // A null type, or one that D.s reduces to null, yields an empty type string.
        String s = D.s(m_type);
        if (s == null) { return ""; }
        // Lowercasing with a fixed locale keeps matching stable; for example "NVARCHAR(50)"
        // becomes "nvarchar(50)" and matches the varchar prefix.
        String lc_Type = s.toLowerCase(Locale.ENGLISH);
        // 根据同步时字段类型设置映射类型
        if (lc_Type.startsWith("varchar") || lc_Type.startsWith("nvarchar")) {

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
        } else if (lc_Type.equals("nclob")||lc_Type.equals("clob")) {
            return "varchar";
        }

        // Any unrecognised column type gives an empty string rather than an error.
        return "";
    }

    /**
     *  返回新增一条数据模型的参数信息
     */
    public static Map<String, Object> getAddNewParams(DynamicObject meta, String number, String name,
                                                      DynamicObject catalog, Map<String, Object> details, String metaType) {
        // For entities without their own remark, the remark names the backing table, or a "not
        // synced" text when table_name is empty.
        String remark = D.s(meta.get("remark"));
        if (remark == null && "ENTITY".equals(meta.getString("type"))) {

            String tableName = D.s(meta.get("table_name"));

            remark = String.format(ResManager.loadKDString("数据表：%s", "ModelUtil_2", "isc-iscx-platform-core"), tableName != null ? tableName : ResManager.loadKDString("未同步", "ModelUtil_3", "isc-iscx-platform-core"));

        }
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> info = new HashMap<>(4);
        // The number becomes the resource number used by getImportModal to find the model on
        // re-import.
        info.put("number", number);

        //名称+后、（上级目录）
        info.put("name", name+ "（"+catalog.getString("parent.name") + "）");
        // Reads "parent.name" from the catalog, so the display name carries the owning system's
        // name in full-width brackets.
        info.put("remark", remark);
        // createModel reads "Model_Type", "meta_Info" and "importMeta_details" from this map; the
        // other keys are for other callers.
        params.put("IsByImport_addNew", Boolean.TRUE);
        params.put("Model_Type", metaType);
        params.put("catalog", catalog.getPkValue());
        params.put("meta_Info", info);
        params.put("importMeta_details", details);
        return params;
    }

    /**
     * Picks fields whose names look like identifiers (number, name, bill number, and their K3Cloud
     * forms) into a set and turns them into a digest format. Matching ignores case, but the set
     * keeps names as written, so "Number" and "number" would both be added.
     */
    public static void setDigestFormatForEntity(Map<String, Object> details) {
        Object f = details.get("fields");
        // Details without a list of fields are left unchanged.
        if ((f instanceof List)) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) f;
            Set<String> df = new HashSet<>();
            for (Map<String, Object> field : fields) {
                String prop_name = D.s(field.get("field"));
                if ("number".equalsIgnoreCase(prop_name)
                        || "name".equalsIgnoreCase(prop_name)
                        || "billno".equalsIgnoreCase(prop_name)
                        || "FNumber".equalsIgnoreCase(prop_name)
                        || "FName".equalsIgnoreCase(prop_name)
                        || "FBillNo".equalsIgnoreCase(prop_name)) {
                    // 标识字段，添加到唯一键
                    // number、name
                    df.add(prop_name);
                }
            }
            // HashSet order is unspecified, so with several matches the order of the parts in the
            // format is not fixed.
            innerSetDigestFormat(details, df);
        }
    }

    private static void innerSetDigestFormat(Map<String, Object> details, Set<String> df) {
        // An empty set leaves any existing digest_format in place; createModel relies on that to
        // add its own fallback.
        if (!df.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            String[] array = df.toArray(new String[0]);
            for (int i = 0; i < array.length; i++) {
                // The first name is plain and each later one is bracketed: {number, name} gives
                // "#{number}(#{name})" or "#{name}(#{number})".
                if (i > 0) {
                    sb.append('(');
                }
                sb.append("#{");
                sb.append(array[i]);
                sb.append('}');
                if (i > 0) {
                    sb.append(')');
                }
            }
            details.put("digest_format", sb.toString());
        }
    }

    /**
     * 添加实体对像的details详细信息
     *
     * @param group 所属数据源
     */
    public static Map<String, Object> createEntityDetailsInfo(DynamicObject meta, Object group, String full_name, String name) {
        Map<String, Object> details = new HashMap<>();

        details.put("field", full_name);
        details.put("label", name);
        // Entities are REF-typed at the root, unlike tables and views, which are STRUCT.
        details.put("data_type", "REF");
        createDetails(meta, group, details);
        return details;
    }

    /**
     * 获取 属性字段、操作、事件 详情
     */
    public static void createDetails(DynamicObject meta, Object group, Map<String, Object> details) {
        // Each step writes its own key into details: "fields", then "operations", then "events".
        createFiledsDetails(meta, group, details);
        createOpsDetails(meta, details);
        createEventsDetails(meta, details);
    }

    /**
     * 获取属性字段详情
     */
    public static void createFiledsDetails(DynamicObject meta, Object group, Map<String, Object> details) {

        DynamicObjectCollection propEntryentity = meta.getDynamicObjectCollection("prop_entryentity");
        // With no property rows no "fields" key is written, which createModel's list check treats
        // as having no fields.
        if (propEntryentity != null && propEntryentity.size() > 0) {
            // 收集主键及 id、number、name 字段信息，用于构造虚拟引用字段
            Map<String, Object> rootInfo = new HashMap<>();
            // Root identity fields (id, any primary key, number, name) are kept as templates for
            // reference fields whose target schema is not available.
            for (DynamicObject item : propEntryentity) {
                String prop_name = item.getString("prop_name");
                boolean isPrimaryKey = item.getBoolean("is_primary_key");
                if (
                        "id".equalsIgnoreCase(prop_name)
                        || isPrimaryKey
                        || "number".equalsIgnoreCase(prop_name)
                        || "name".equalsIgnoreCase(prop_name)){
                    Map<String, Object> info = new HashMap<>(3);
                    info.put("field", prop_name);
                    info.put("label", item.getString("prop_label"));
                    info.put("data_type", getEntityFieldType(item.getString("data_type")));
                    info.put("is_primary_key", isPrimaryKey);
                    // Keyed by the raw prop_name, so a later row with the same name replaces the
                    // earlier one.
                    rootInfo.put(prop_name, info);
                }
            }

            // A parentId of 0 marks the root level, so top-level fields keep their schema row ids
            // in setBasic.
            createFields(group, details, propEntryentity, rootInfo, 0L);
        }
    }

    /**
     * Recursive: each entry or sub-table field calls back with its own row key as parentId, and
     * the nested list is stored under that field map's "fields" key. rootInfo is the same object
     * through the whole recursion.
     */
    private static void createFields(Object group, Map<String, Object> details, DynamicObjectCollection propEntryentity, Map<String, Object> rootInfo, long parentId) {
        // 添加field
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject pItem : propEntryentity) {

            Map<String, Object> map = new HashMap<>();
            String data_schema = pItem.getString("data_schema");
            String data_type = pItem.getString("data_type");
            // Attachment lists and K3Cloud attachment schemas never appear in the model, and
            // neither do their nested fields.
            if ("$FILE_LIST".equalsIgnoreCase(pItem.getString("prop_name"))
                    // K3C附件字段强制排除
                    || "bd_attachment".equals(data_schema)
                    || "bos_attachment".equals(data_schema))
            {
                continue;
            }

            // Id, name, label and flags are set before the type branch, so every kept field has
            // them whatever its type.
            setBasic(pItem, map, parentId);
            // The stored type is the mapped one, while the branches below test the raw schema
            // type.
            map.put("data_type", getEntityFieldType(data_type));

            // 根据段字类型判断是否为REF
            if ("REF".equals(data_type) ||
                    "UNIT".equals(data_type) || /*计量单位*/
                    "BILLTYPE".equals(data_type) ||/*单据类型*/
                    "LOT".equals(data_type)) /*批号类*/
            {
                // Unit, bill-type and lot fields are treated like plain references; their child
                // fields depend on whether the target schema is synced.
                setRef(group, map, data_schema, rootInfo, D.l(pItem.getPkValue()));
            } else if ("ENTRIES".equals(data_type)) {

                // Entry fields are multi-row collections whose children come from their own schema
                // in the same data source.
                map.put("is_multiple", Boolean.TRUE);
                DynamicObject entries_meta = getMetaBySchema(data_schema, group);

                // A missing entry schema stops the whole import, since showRefErrorMsg always
                // throws; the next line is only reached with a schema.
                if (entries_meta == null) {

                    showRefErrorMsg(group, data_schema);
                }

                DynamicObjectCollection entries_props = entries_meta.getDynamicObjectCollection("prop_entryentity");
                // The entry row's key becomes the parentId for all nested ids, e.g. parent 12 and
                // child key 345 hash the bytes of "12345".
                createFields(group, map, entries_props, rootInfo, D.l(pItem.getPkValue()));


            } else if ("ENUM".equals(data_type)) {
                // A missing enum schema simply leaves the field without "enum_values".
                setEnum(group, map, data_schema);
            } else if (data_type.startsWith("REF?(") && data_type.endsWith(")")) {
                //基础资料

                List<Map<String, Object>> ref_fields = new ArrayList<>();
                // Base-data references without a named schema get only the rootInfo templates,
                // with fresh ids each time.
                map.put("data_model", "basedatareftype(" + pItem.getString("prop_label") + ")");

                createRefByVirtualInfo(rootInfo, ref_fields);
                map.put("fields", ref_fields);
            } else if ("SubHeadEntity".equals(data_type) || data_type.startsWith("unknown(") && data_type.endsWith(")")) {
                // 子表和未知类型的处理方式相同
                map.put("is_multiple", Boolean.FALSE);

                // Sub-tables and unknown structures share one handling: single, nested, and
                // tolerant of an unsynced schema.
                DynamicObject entries_meta = getMetaBySchema(data_schema, group);

                if (entries_meta==null){
                    //如果子表未同步，编辑模型时，子表字段按未知类型处理
                    map.put("data_type","unknown");

                }else {
                    DynamicObjectCollection entries_props = entries_meta.getDynamicObjectCollection("prop_entryentity");

                    createFields(group, map, entries_props, rootInfo, D.l(pItem.getPkValue()));
                }

            }

            fields.add(map);
        }
        details.put("fields", fields);
    }

    private static void setEnum(Object group, Map<String, Object> map, String data_schema) {
        DynamicObject enum_meta = getMetaBySchema(data_schema, group);

        // Each constant value maps to its label; a later duplicate value overwrites an earlier
        // one.
        if (enum_meta != null) {
            DynamicObjectCollection consts_entryentity = enum_meta.getDynamicObjectCollection("consts_entryentity");
            Map<String, String> enumMap = new HashMap<>(consts_entryentity.size());
            for (DynamicObject constEntry : consts_entryentity) {
                enumMap.put(constEntry.getString("const_value"), constEntry.getString("const_label"));
            }
            map.put("enum_values", enumMap);
        }
    }

    /**
     * Builds the "entry model not synced" message, adding the data source name when a group is
     * given, and always ends by throwing.
     */
    private static void showRefErrorMsg(Object group, String data_schema) {
        // 引用节点未同步的提示
        StringBuilder sb = new StringBuilder();

        // 当前选择集成对象的分录数据模型
        String s = String.format(ResManager.loadKDString("当前选择集成对象的分录数据模型【%s】", "ModelUtil_4", "isc-iscx-platform-core"), data_schema);
        sb.append(s);

        if (group != null) {

            String mes = String.format(ResManager.loadKDString("在数据源【%s】下", "ModelUtil_5", "isc-iscx-platform-core"), ((DynamicObject) group).getString("name"));
            sb.append(mes);
        }
        sb.append(ResManager.loadKDString("未同步，请重新同步后再进行导入。", "ModelUtil_7", "isc-iscx-platform-core"));
        throw new IscBizException(sb.toString());
    }

    /**
     * Fills a reference field's "data_model" label and its child "fields". The child fields come
     * from the synced target schema when possible, and from rootInfo templates otherwise.
     */
    private static void setRef(Object group, Map<String, Object> map, String data_schema, Map<String, Object> rootInfo, long parentId) {

        // The group is cast to DynamicObject, so reference fields need a data source; its
        // connection is checked before any schema lookup.
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(((DynamicObject) group).getPkValue(), "isc_data_source");
        ConnectionManager.checkConnection(dataSource);

        // 根据 data_schema 查找引用的集成对象
        DynamicObject ref_meta = getMetaBySchema(data_schema, group);

        List<Map<String, Object>> ref_fields = new ArrayList<>();

        if (ref_meta != null) {

            // The label combines the target's full name with its display name, e.g.
            // "bd_material(Material)".
            map.put("data_model", ref_meta.getString("full_name") + "(" + ref_meta.getString("name") + ")");
            DynamicObjectCollection ref_props = ref_meta.getDynamicObjectCollection("prop_entryentity");
            // A synced target with no property rows still falls back to the root templates.
            if (ref_props != null && ref_props.size() > 0) {

                createRefByRealInfo(ref_props, ref_fields, parentId);

            } else {

                // Virtual fields get ids from IDService, so they differ on every import, unlike
                // the hashed ids of real fields.
                createRefByVirtualInfo(rootInfo, ref_fields);
            }
        } else {
            //所关联的属性字段未同步
            resetVirtualInfoForK3Cloud(data_schema, rootInfo, dataSource);
            // %s(未同步)
            map.put("data_model", String.format(ResManager.loadKDString("%s(未同步)", "ModelUtil_8", "isc-iscx-platform-core"), data_schema));

            // The unsynced schema number is kept in the label so the missing reference stays
            // visible in the model.
            createRefByVirtualInfo(rootInfo, ref_fields);

        }
        map.put("fields", ref_fields);
    }

    /**
     * 若数据源为KINGDEECloud，则用默认引用属性重置 rootInfo
     * @param dataSource 数据源
     */
    private static void resetVirtualInfoForK3Cloud(String data_schema, Map<String, Object> rootInfo, DynamicObject dataSource) {
        // Only K3Cloud-backed sources are reset; other sources keep the root fields collected from
        // the current entity.
        if(isK3CloudConnectDblink(dataSource)) {
            // Cleared first so root templates never mix with defaults; if no usable list is found,
            // rootInfo ends up empty and the reference gets no child fields.
            rootInfo.clear();
            // 获取KingDeeCloud默认属性
            Object defauleProps = defaultRef.get(data_schema);
            // A schema-specific entry takes priority over the generic "defaultRef" entry.
            if (defauleProps == null) {
                defauleProps = defaultRef.get("defaultRef");
            }
            // Entries that are not lists are ignored; each item is keyed by its "field" value, so
            // a repeated field keeps the last item.
            if(defauleProps instanceof List) {
                List<Map<String, String>> props = (List<Map<String, String>>) defauleProps;
                for (Map<String, String> prop : props) {
                    rootInfo.put(prop.get("field"), prop);
                }
            }
        }
    }

    /**
     * 判断数据源是否为KINGDEECloud
     * @param dataSource 数据源
     * @return 是 or 否
     */
    public static boolean isK3CloudConnectDblink(DynamicObject dataSource) {
        // Opens a connection only to inspect its factory type; try-with-resources closes it again
        // before returning.
        try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
            ConnectionFactory factory = connectionWrapper.getFactory();
            // 判断是不是KingDeeCloud
            return factory instanceof K3CloudProxyConnectFactory;
        }
    }

    /**
     * Copies every template in rootInfo into a new reference child; iteration follows HashMap
     * order, so child order is not fixed.
     */
    private static void createRefByVirtualInfo(Map<String, Object> rootInfo, List<Map<String, Object>> ref_fields) {

        for (Map.Entry<String, Object> root : rootInfo.entrySet()) {
            Map<String, Object> ref_map = new HashMap<>();
            String key = root.getKey();
            Map<String, Object> value = (Map<String, Object>) root.getValue();
            // A new id is generated on every call, so virtual children never repeat ids, even
            // across imports.
            ref_map.put("id", IDService.get().genLongId());
            ref_map.put("field", value.get("field"));
            ref_map.put("label", value.get("label"));
            ref_map.put("data_type", value.get("data_type"));
            ref_map.put("is_primary_key", value.get("is_primary_key"));
            ref_fields.add(ref_map);
        }

    }

    /**
     * Keeps only identity-like properties of the referenced schema, with case-sensitive name
     * checks, unlike the case-insensitive checks used for rootInfo.
     */
    private static void createRefByRealInfo(DynamicObjectCollection ref_props, List<Map<String, Object>> ref_fields, long parentId) {

        for (DynamicObject ref_prop : ref_props) {
            Map<String, Object> ref_map = new HashMap<>();
            String prop_name = ref_prop.getString("prop_name");
            boolean isPrimaryKey = ref_prop.getBoolean("is_primary_key");
            if (
                    isPrimaryKey
                    || "id".equals(prop_name)
                    || "number".equals(prop_name)
                    || "name".equals(prop_name)
                    || "FNumber".equals(prop_name)
                    || "FName".equals(prop_name)
            ) {
                // Hashing the parent id with the property key gives the same id on every import
                // and different ids for the same property under different reference fields;
                // Math.abs keeps most of them positive.
                ref_map.put("id", Math.abs(Hash.mur64((D.s(parentId) + D.s(ref_prop.getPkValue())).getBytes(StandardCharsets.UTF_8))));
                ref_map.put("field", prop_name);
                ref_map.put("label", ref_prop.getString("prop_label"));
                ref_map.put("data_type", getEntityFieldType(ref_prop.getString("data_type")));
                // Only the true primary-key flag is stored, so the key is absent for other fields.
                CommonUtil.putIfValueIsTrue(isPrimaryKey, ref_map, "is_primary_key");
                ref_fields.add(ref_map);
            }

        }
    }

    /**
     * Looks up a schema by number within one data source group; a group that is not a
     * DynamicObject fails on the cast.
     */
    private static DynamicObject getMetaBySchema(String dataSchema, Object group) {
        QFilter filter = new QFilter("number", "=", dataSchema)
                .and("group_id", "=", ((DynamicObject) group).getPkValue());
        // The first query loads only the id; the full record with its entry collections is loaded
        // on the next line.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter[]{filter});
        if (object == null) { return null; }

        DynamicObject meta = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "isc_metadata_schema");
        if (meta != null) { return meta; }
        return null;
    }

    private static void setBasic(DynamicObject pItem, Map<String, Object> map, long parentId) {
        // Root-level fields keep their schema row keys; nested fields get hashed ids, because the
        // same child schema may be reached through several parents.
        if (0L == parentId) {
            map.put("id", pItem.getPkValue());
        } else {
            map.put("id", Math.abs(Hash.mur64((D.s(parentId) + D.s(pItem.getPkValue())).getBytes(StandardCharsets.UTF_8))));
        }

        map.put("field", pItem.getString("prop_name"));
        map.put("label", pItem.getString("prop_label"));
        CommonUtil.putIfValueIsTrue(pItem.getBoolean("required"), map, "is_required");
        CommonUtil.putIfValueIsTrue(pItem.getBoolean("is_primary_key"), map, "is_primary_key");
        CommonUtil.putIfValueIsTrue(pItem.getBoolean("is_encrypt"), map, "is_private");
    }

    /**
     * Maps raw schema types to model field types; exact switch cases are case-sensitive and
     * anything unlisted becomes "unknown".
     */
    public static String getEntityFieldType(String m_type) {

        // "REF?(...)" forms and multi-references both become the generic "REF(?)", which
        // createFieldEntry also descends into.
        if (m_type.startsWith("REF?(") && m_type.endsWith(")") || "MultiREF".equals(m_type)) {

            return "REF(?)";
        } else if ("SubHeadEntity".equals(m_type) || m_type.startsWith("unknown(") && m_type.endsWith(")")) {

            // Sub-tables and unknown wrappers become STRUCT whether or not their schema is synced;
            // createFields may later overwrite an unsynced one with "unknown".
            return "STRUCT";

        } else {
            // Several raw spellings fold together here, e.g. "timestamp" and "date" both give
            // "datetime", and "boid" gives "string".
            switch (m_type) {
                case "ml_string":
                case "ml_string_k3c":
                    m_type = "ml_string";
                    break;
                case "int":
                case "integer":
                    m_type = "integer";
                    break;
                case "varchar":
                case "boid":
                case "string":
                    m_type = "string";
                    break;
                case "long":
                    m_type = "long";
                    break;
                case "decimal":
                case "BigDecimal":
                    m_type = "decimal";
                    break;
                case "double":
                case "float":
                    m_type = "double";
                    break;
                case "datetime":
                case "timestamp":
                case "date":
                    m_type = "datetime";
                    break;
                case "boolean":
                    m_type="boolean";
                    break;
                case "ENTRIES":
                    m_type = "ENTRIES";
                    break;
                case "ENUM":
                    m_type = "ENUM";
                    break;
                case "REF":
                case "LOT"://批号
                case "UNIT"://计量单位
                case "BILLTYPE"://单据类型
                    m_type = "REF";
                    break;
                case "STRUCT":
                    m_type = "STRUCT";
                    break;
                // Types outside this list, such as "ENUM_K3C" or "text", become "unknown".
                default:
                    m_type = "unknown";
            }
        }
        return m_type;
    }

    /**
     * Events without a number are dropped; the rest keep their schema row keys as ids.
     */
    public static void createEventsDetails(DynamicObject meta, Map<String, Object> details) {
        DynamicObjectCollection events_entryentity = meta.getDynamicObjectCollection("event_entryentity");

        List<Map<String, Object>> events = new ArrayList<>(events_entryentity.size());
        for (DynamicObject row : events_entryentity) {
            String event_number = D.s(row.get("event_number"));
            // D.s is applied to the event number, so rows where it gives null are skipped.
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
     * Same filtering as events, but the output keys are renamed to operation_number and
     * operation_label.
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
     * 在同一模块下，当创建一条资源时， 不支持添加同名的子节点；
     *
     * @param dbObj 数据模型资源
     */
    private static void checkDuplicateFormSameLevel(DynamicObject catalog, DynamicObject dbObj) {
        // 获取数据模型的详细信息
        Map<String, Object> dbObjDetails = ResourceUtil.getDetailsByResId(D.l(dbObj.getPkValue()));
        // Reads the details of the stored resource, not the in-memory map, so the check reflects
        // what was saved.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) dbObjDetails.get("fields");
        List<Map<String, Object>> sortFields = new ArrayList<>();

        // Flattens the nested field tree into rows that record their parent id, with 0 for the top
        // level.
        createFieldEntry(0L, fields, sortFields);
        // Groups the flattened rows by parent id so each level's siblings can be compared.
        Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(sortFields);
        // 判断同一级目录，是否存在同名节点信息，来驳回资源保存
        checkDuplicateFromSameLevel(catalog, dbObj, coverToMap);
    }

    /**
     * Groups rows into lists keyed by "pid"; each row is copied, keeping only id, field, label and
     * type.
     */
    private static Map<Long, List<Map<String, Object>>> coverToMap(List<Map<String, Object>> entryEntity) {
        Map<Long, List<Map<String, Object>>> struct = new HashMap<>();
        for (Map<String, Object> item : entryEntity) {
            // Rows from createFieldEntry always carry "pid"; top-level rows use 0.
            Long pid = D.l(item.get("pid"));

            Map<String, Object> map = new HashMap<>();
            map.put("id", item.get("id"));
            map.put("field", item.get("field"));
            map.put("label", item.get("label"));
            map.put("data_type", item.get("data_type"));

            List<Map<String, Object>> list = struct.get(pid);
            if (list == null) {
                List<Map<String, Object>> newList = new ArrayList<>();
                newList.add(map);
                struct.put(pid, newList);
            } else {
                list.add(map);
            }
        }
        return struct;
    }

    /**
     * Checks each group of siblings for repeated field names. The first group found with repeats
     * stops processing; HashMap order decides which group is reported when several have them.
     */
    private static void checkDuplicateFromSameLevel(DynamicObject catalog, DynamicObject dbObj, Map<Long, List<Map<String, Object>>> coverToMap) {
        // 字段名是否重名

        for (Map.Entry<Long, List<Map<String, Object>>> entry : coverToMap.entrySet()) {
            List<Map<String, Object>> value = entry.getValue();
            Set<String> set = new HashSet<>();
            Set<String> errorSet = new HashSet<>();
            for (Map<String, Object> map : value) {
                String field = D.s(map.get("field"));
                // Names are compared exactly, so "Code" and "code" do not clash; two rows without
                // a field name do count as repeats.
                if (set.contains(field)) {
                    errorSet.add(field);
                } else {
                    set.add(field);
                }
            }
            // The message lists every repeated name on that level, e.g. "[fname]", along with the
            // catalog, model number and model name.
            if (errorSet.size() > 0) {
                throw new IscBizException(
                        String.format(ResManager.loadKDString("在模块【%1$s】的上级系统目录下已存在编码：【%2$s】，名称：【%3$s】的数据模型，但是详细配置分录同层级下存在相同字段名的节点：%4$s，请修改该模型去掉重复字段。在该模型编辑界面点击保存，可获取更多信息。", "ModelUtil_9", "isc-iscx-platform-core"), catalog.getString("name"),
                                dbObj.getString("number"), dbObj.getString("name"), errorSet.toString()));
            }

        }


    }

    /**
     * Recursively flattens a field tree into rows of pid, id, field, label and type, adding each
     * field before its children (depth-first). Input that is not a list adds nothing, so a model
     * without fields passes the duplicate check.
     */
    @SuppressWarnings("unchecked")
    private static void createFieldEntry(Long pid, Object f, List<Map<String, Object>> treeentryentity) {

        if ((f instanceof List)) {

            List<Map<String, Object>> fields = (List<Map<String, Object>>) f;

            for (Map<String, Object> field : fields) {
                Map<String, Object> item = new HashMap<>();
                item.put("pid", pid);
                item.put("id", field.get("id"));

                Object data_type = field.get("data_type");

                item.put("field", field.get("field"));
                item.put("label", field.get("label"));
                item.put("data_type", data_type);

                treeentryentity.add(item);
                Object subFields = field.get("fields");
                // Descends only into types that can carry children, and only when a child list
                // exists; "unknown" sub-tables have none.
                if (subFields != null && ("REF".equals(data_type)
                        || "ENTRIES".equals(data_type)
                        || "REF(?)".equals(data_type) || "STRUCT".equals(data_type))) {
                    // A child's pid is its parent's id, so hashed nested ids from createFields
                    // keep the levels of the tree apart.
                    createFieldEntry(D.l(field.get("id")), subFields, treeentryentity);
                }
            }

        }

    }
}
