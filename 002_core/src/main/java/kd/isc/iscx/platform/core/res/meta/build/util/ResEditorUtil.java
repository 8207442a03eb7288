/*
 * Creates, updates and extends iscx_resource records from a details map. Every create path goes
 * through createRes. That method derives the scope from the catalog, rejects a duplicate number of
 * the same type in that scope, and fills in the record, including input and output model ids and
 * dependency rows. It then applies any params and saves through ConnectorUtil. updateResource
 * repeats the scope and uniqueness steps with the record itself excluded and raises the version.
 * extendsResource stores only the difference from the original details. toMap turns a referenced
 * resource into the reference map kept inside details.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class ResEditorUtil {

    /**
     * Returns just the id of a resource created without extra params.
     */
    public static long createResource(String type, String number, String name, String remark, DynamicObject catalog, Map<String, Object> details) {
        DynamicObject res = createResourceDynamic(type, number, name, remark, catalog, details);
        return res.getLong("id");
    }

    /**
     * 创建资源，参数里携带指定的资源ID
     */
    public static long createResourceWithParam(String type, String number, String name, String remark, DynamicObject catalog, Map<String, Object> details, Map<String, Object> params) {
        // params may carry customResId and source_app, which setResByParams applies.
        DynamicObject res = createRes(type, number, name, remark, catalog, details, params);
        return res.getLong("id");
    }

    public static DynamicObject createResourceDynamic(String type, String number, String name, String remark, DynamicObject catalog, Map<String, Object> details) {
        // An empty params map gives setResByParams no override entries to apply.
        return createRes(type, number, name, remark, catalog, details, Collections.emptyMap());
    }

    private static DynamicObject createRes(String type, String number, String name, String remark, DynamicObject catalog, Map<String, Object> details,
                                           Map<String, Object> params) {
        DynamicObject scope = getScope(catalog);//根据目录类别确定资源所属范围

        // The duplicate check runs before anything is built, so a clash throws without creating or
        // saving a record.
        uniqueCheck(type, number, scope);

        DynamicObject res = BusinessDataServiceHelper.newDynamicObject("iscx_resource");
        res.set("id", IDService.get().genLongId());
        // The type string is used as the primary key to load the iscx_resource_type record.
        res.set("type", BusinessDataServiceHelper.loadSingle(type, "iscx_resource_type"));
        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("scope", scope);
        // Input and output model ids are derived from details; 0 is stored when none of the source
        // keys holds an id.
        res.set("input_data_model", getInputModel(details));
        res.set("output_data_model", getOutputModel(details));
        res.set("details_tag", Json.toString(details));
        // New records start at version 1, and updateResource increments from there.
        res.set("version", 1);
        res.set("is_extended", Boolean.FALSE);
        res.set("is_valid", isValid(details));
        RequestContext ctx = RequestContext.get();
        res.set("dev_tenant", ctx.getTenantId());

        res.set("creator_id",ctx.getCurrUserId());

        // 补充资源和依赖资源的关系分录
        setResourceDepends(res, details);
        // Params are applied last, so customResId replaces the id generated above just before the
        // record is saved.
        setResByParams(params, res);
        ConnectorUtil.save(res);
        return res;
    }

    /**
     * 创建资源时，使用params中的参数，调整创建结果
     */
    private static void setResByParams(Map<String, Object> params, DynamicObject res) {
        //1.指定资源的ID
        if (D.l(params.get("customResId")) != 0L) {
            res.set("id", D.l(params.get("customResId")));
        }
        //2.指定创建资源所属的应用
        if (D.s(params.get("source_app")) != null) {
            res.set("source_app", D.s(params.get("source_app")));
        }
    }

    /**
     * The collection is cleared first, so on update the old dependency rows are replaced by those
     * derived from the current details, not added to.
     */
    private static void setResourceDepends(DynamicObject res, Map<String, Object> details) {
        DynamicObjectCollection c = res.getDynamicObjectCollection("res_depends");
        c.clear();
        for (DynamicObject d : ResourceUtil.getDepends(details)) {
            DynamicObject obj = new DynamicObject(c.getDynamicObjectType());
            obj.set("fbasedataid", d);
            c.add(obj);
        }
    }

    /**
     * A resource counts as valid when details is non-null and has at least one entry; the
     * eight-entry map from XScriptRead always passes.
     */
    private static boolean isValid(Map<String, Object> details) {
        return details != null && !details.isEmpty();
    }

    /**
     * Copies only the provider's two model fields into details, where getInputModel and
     * getOutputModel look first.
     */
    public static void setInputAndOutputFromDataProvider(Map<String, Object> details, DynamicObject data_provider) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(data_provider.get("id"), "iscx_resource", "input_data_model,output_data_model");
        details.put("input_data_model", res.get("input_data_model"));
        details.put("output_data_model", res.get("output_data_model"));
    }

    /**
     * Same as the overload above, but takes the provider id directly.
     */
    public static void setInputAndOutputFromDataProvider(Map<String, Object> details, long data_provider) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(data_provider, "iscx_resource", "input_data_model,output_data_model");
        details.put("input_data_model", res.get("input_data_model"));
        details.put("output_data_model", res.get("output_data_model"));
    }

    /**
     * A Module catalog resolves to its parent, Solution and Common catalogs resolve to themselves,
     * and any other type throws. A Module without a parent yields null, which uniqueCheck turns
     * into an error.
     */
    private static DynamicObject getScope(DynamicObject catalog) {
        String catalogType = D.s(catalog.get("type"));
        if ("Module".equals(catalogType)) {
            return catalog.getDynamicObject("parent");// 模块目录以其上级作为范围
        } else if ("Solution".equals(catalogType)) {
            return catalog;
        } else if ("Common".equals(catalogType)) {
            return catalog;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("目录（%1$s）的类别是“%2$s”，其下不可添加资源。",
                "ResEditorUtil_0", "isc-iscx-platform-core"), catalog.get("name"), catalogType));
    }

    /**
     * Lookup order is output_data_model, then output.id, then data_model.id, else 0. For details
     * holding only data_model with an id, both this method and getInputModel take their value from
     * that id.
     */
    private static Object getOutputModel(Map<String, Object> details) {
        Object id = details.get("output_data_model");
        if (null != id) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "output", "id");
        if (null != id) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "data_model", "id");
        if (null != id) {
            return D.l(id);
        }
        return 0L;
    }

    /**
     * Mirrors getOutputModel, with input_data_model and input.id checked in the first two places;
     * data_model is the shared fallback.
     */
    private static Object getInputModel(Map<String, Object> details) {
        Object id = details.get("input_data_model");
        if (null != id) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "input", "id");
        if (null != id) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "data_model", "id");
        if (null != id) {
            return D.l(id);
        }
        return 0L;
    }

    /**
     * Any row with the same scope id, number and type makes the create fail. The connection is
     * closed in the finally block whether or not the check throws.
     */
    private static void uniqueCheck(String type, String number, DynamicObject scope) {
        if (scope == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("资源“%s”所属的上级分类被意外删除了。",
                    "ResEditorUtil_1", "isc-iscx-platform-core"), number));
        }
        String sql = "SELECT 1 FROM t_iscx_res_main WHERE fscope=? AND fnumber=? AND ftype=?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<Object> params = D.asList(scope.getLong("id"), number, type);
            List<Integer> types = D.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR);
            if (D.x(DbUtil.executeScalar(cn, sql, params, types))) {
                throw new KDBizException(String.format(ResManager.loadKDString("在“%1$s”内已存在编码为（%2$s）的同类资源。",
                        "ResEditorUtil_2", "isc-iscx-platform-core"), scope.get("name"), number));
            }
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Used on update: the fid != excludeId clause lets a resource keep its own number while still
     * rejecting another record of the same type and number in the scope.
     */
    private static void uniqueCheck(String type, String number, long excludeId, DynamicObject scope) {
        if (scope == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("资源“%s”所属的上级分类被意外删除了。",
                    "ResEditorUtil_1", "isc-iscx-platform-core"), number));
        }
        String sql = "SELECT 1 FROM t_iscx_res_main WHERE fscope=? AND fnumber=? AND ftype=? AND fid != ?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<Object> params = D.asList(scope.getLong("id"), number, type, excludeId);
            List<Integer> types = D.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
            if (D.x(DbUtil.executeScalar(cn, sql, params, types))) {
                throw new KDBizException(String.format(ResManager.loadKDString("在“%1$s”内已存在编码为（%2$s）的同类资源。",
                        "ResEditorUtil_2", "isc-iscx-platform-core"), scope.get("name"), number));
            }
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Only iscx_resource records can be referenced: null gives null, and any other entity type
     * throws. The map carries $ref=true along with the type, id, number and name.
     */
    public static Map<String, Object> toMap(DynamicObject f7) {
        if (f7 == null) {
            return null;
        }
        String entity = f7.getDataEntityType().getName();
        if ("iscx_resource".equals(entity)) {
            Map<String, Object> ref = new HashMap<>(8);
            ref.put("$ref", true);
            ref.put("type", entity);
            ref.put("id", f7.get("id"));
            ref.put("number", f7.get("number"));
            ref.put("name", f7.getString("name"));
            return ref;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不允许引用基础资料类型（%s）。", "ResEditorUtil_3",
                "isc-iscx-platform-core"), entity));
    }

    public static void updateResource(DynamicObject res, String number, String name, String remark, DynamicObject catalog, Map<String, Object> details) {
        DynamicObject scope = getScope(catalog);//根据目录类别确定资源所属范围
        // The type is read from the stored record, so an update cannot change it, and the record's
        // own id is excluded from the duplicate check.
        uniqueCheck(res.getString("type.number"), number, D.l(res.getPkValue()), scope);
        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("scope", scope);
        res.set("details_tag", Json.toString(details));
        res.set("is_valid", isValid(details));
        // Each update raises the version by one; for example, 3 becomes 4.
        res.set("version", D.i(res.get("version")) + 1);
        res.set("input_data_model", getInputModel(details));
        res.set("output_data_model", getOutputModel(details));
        setResourceDepends(res, details);
        ConnectorUtil.save(res);
    }

    public static void extendsResource(DynamicObject ext, Map<String, Object> details, Map<String, Object> originalDetails) {
        // Only the difference between details and originalDetails goes into extensions_tag, and
        // this method does not touch details_tag.
        Map<String, Object> extDetails = ResourceUtil.calcDiff(details, originalDetails);
        ext.set("extensions_tag", Json.toString(extDetails));
        // 租户ID,每个租户都可以对自己的资源做扩展
        RequestContext ctx = RequestContext.get();
        ext.set("ext_tenant", ctx.getTenantId());
        // 标记为：被扩展
        ext.set("is_extended", Boolean.TRUE);
        // Dependency rows still come from the full details, not from the stored difference.
        setResourceDepends(ext, details);
        ConnectorUtil.save(ext);
    }
}
