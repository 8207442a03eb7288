/*
 * Decides which resource type numbers and catalog types a menu may offer, based on a prefix passed
 * in as the menu parameter. getMenuResourceType loads the numbers of iscx_resource_type records
 * whose id starts with that prefix. getMenuForCatalogType reads three flags from every
 * t_iscx_res_type row whose number starts with the prefix and ORs them together. It can then
 * narrow the flags by a comma-separated list of catalog names, and it expands each enabled root
 * catalog type into itself plus all its descendants.
 */
package kd.isc.iscx.formplugin.res;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.CatalogType;

/**
 * 用于资源类型控制
 */
public class MenuResourceTypeUtil {
    public static List<String> getMenuResourceType(String menuParam) {
        // A trailing "%" with "like" matches ids that begin with menuParam.
        QFilter filter = new QFilter("id", "like", menuParam + "%");
        DynamicObject[] objects = BusinessDataServiceHelper.load("iscx_resource_type", "number", new QFilter[]{filter});
        List<String> numbers = new ArrayList<String>(objects.length);
        for (DynamicObject o : objects) {
            numbers.add(o.getString("number"));
        }
        return numbers;
    }

    public static CatalogType[] getMenuForCatalogType(String menuParamResType, String menuParamCatalog) {
        boolean forSolution = false;
        boolean forModule = false;
        boolean forCommon = false;

        String sql = "select for_solution, for_module, for_common from t_iscx_res_type where fnumber like ?";

        // The connection is closed in the finally block, even when the query throws.
        Connection cn = TX.__getConnection("ISCB", true);
        try {
            // 12 is the JDBC VARCHAR type code for the single bound prefix parameter.
            List<DataRow> dataRows = DbUtil.executeList(cn, sql, Collections.singletonList(menuParamResType + "%"), Collections.singletonList(12));
            for (DataRow dataRow : dataRows) {
                // A flag becomes true if any matching row sets it. With no matching rows, all
                // three flags stay false and the method returns an empty array.
                forSolution = forSolution || D.x(dataRow.get("for_solution"));
                forModule = forModule || D.x(dataRow.get("for_module"));
                forCommon = forCommon || D.x(dataRow.get("for_common"));
            }
        } finally {
            DbUtil.close(cn);
        }

        // The catalog list can only switch flags off. For example, if the rows allow solution and
        // common and the list is "Scene", forSolution stays true and forCommon becomes false.
        // Names are compared with the enum names exactly, without trimming.
        if (D.s(menuParamCatalog) != null) {
            String[] split = menuParamCatalog.split(",");
            Set<String> config = new HashSet<String>(split.length);
            Collections.addAll(config, split);

            forSolution = forSolution ? config.contains(CatalogType.Scene.name()) : forSolution;
            forModule = forModule ? config.contains(CatalogType.Industry.name()) : forModule;
            forCommon = forCommon ? config.contains(CatalogType.Common.name()) : forCommon;
        }

        Set<CatalogType> types = new LinkedHashSet<CatalogType>();

        // Looping over the enum values adds the roots in declaration order. The LinkedHashSet
        // keeps that insertion order and ignores repeats.
        for (CatalogType type : CatalogType.values()) {
            if (type.parentType() == null) {
                if (type == CatalogType.Scene && forSolution) {
                    getCatalogTypeByParent(types, CatalogType.Scene);
                }
                if (type == CatalogType.Industry && forModule) {
                    getCatalogTypeByParent(types, CatalogType.Industry);
                }
                if (type == CatalogType.Common && forCommon) {
                    getCatalogTypeByParent(types, CatalogType.Common);
                }
            }
        }
        return types.toArray(new CatalogType[types.size()]);
    }

    /**
     * Depth-first: each type is added before its children are visited, so a parent always comes
     * before its descendants in the result.
     */
    private static void getCatalogTypeByParent(Set<CatalogType> types, CatalogType type) {
        types.add(type);
        for (CatalogType t : CatalogType.values()) {
            if (t.parentType() == type) {
                getCatalogTypeByParent(types, t);
            }
        }
    }
}
