/*
 * Table data model whose table name is its resource number; for its schema and digest it relies on
 * AbstractDataModel. Instances are created only through the nested parser, which passes itself as
 * the resource type and reports the type as extensible.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * 表型数据结构
 */
public class DataTable extends AbstractDataModel {

    private DataTable(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
    }

    /**
     * Returns the number unchanged, so changing the resource number changes the table name used.
     */
    public String getTableName() {
        return getNumber();
    }

    public static class DataTableParser extends ResourceType {
        public DataTableParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new DataTable(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }

}
