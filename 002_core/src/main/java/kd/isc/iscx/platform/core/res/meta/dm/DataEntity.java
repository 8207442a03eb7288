/*
 * Table-style data model that adds nothing to AbstractDataModel. Its nested parser builds
 * instances from resource details, which supply the schema and digest format, and marks the type
 * extensible. The constructor is private, so instances come only through the parser.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * 标准表型数据结构
 */
public class DataEntity extends AbstractDataModel {

    public static class DataEntityParser extends ResourceType {
        public DataEntityParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new DataEntity(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }

    private DataEntity(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
    }

}
