/*
 * View data model whose source is an SQL query held in details. At construction the SQL is read,
 * checked and wrapped as a derived table, so it can stand where a table name goes. Instances come
 * only from the nested, extensible parser.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * 视图的数据结构
 */
public class DataView extends AbstractDataModel {

    private String viewName;

    public static class DataViewParser extends ResourceType {
        public DataViewParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new DataView(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }

    public String getViewName() {
        return viewName;
    }

    private DataView(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        
        // super runs first, so the schema and digest are built before a missing SQL is detected.
        // Example: "select a from t;" becomes "(select a from t) ISC_SOURCE_VIEW ".
        viewName = "(" + getViewSql(number, name, details) + ") ISC_SOURCE_VIEW ";
    }
    
    /**
     * sql_tag is preferred over sql. With neither, the view cannot be built and an IscBizException
     * names the model. Only one trailing semicolon is removed.
     */
    private static String getViewSql(String number, String name, Map<String, Object> details) {
        String sql = D.s(details.get("sql_tag"));
        if (sql == null) {
            sql = D.s(details.get("sql"));
        }
        if (sql == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("视图模型（%1$s [%2$s]）没有设置视图SQL。",
                    "DataView_2", "isc-iscx-platform-core", new Object[0]),
                    name, number));
        }
        
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        
        return sql;
    }

}
