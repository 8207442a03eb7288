/*
 * Models a business-entity event. The constructor reads the entity reference, comma-separated
 * event names, selected fields and batch size from the details map. It also resolves the entity's
 * data model through the resource cache and builds the metadata map once. That model serves as
 * both parameters and output, and data is not pulled. createTrigger hands the connector and this
 * event to a BizEventTrigger.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.BizEventTrigger;

public class BizEvent extends AbstractEventModel {
    private String eventStr;
    private List<Map<String, Object>> selectFields;
    private int batchSize;
    private AbstractDataModel dataModel;
    private String entityNumber;
    private Map<String, Object> metaData;

    protected BizEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // details must contain an entity map. Its id picks the cached data model, and its number
        // and name feed the metadata.
        Map<String, Object> entity = (Map) details.get("entity");
        this.entityNumber = D.s(entity.get("number"));
        this.dataModel = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(entity.get("id")));
        this.eventStr = D.s(details.get("event"));
        this.selectFields = (List) details.get("select_fields");
        this.batchSize = D.i(details.get("batch_size"));

        // Metadata is computed once at construction, and every getMetaData call returns this same
        // map.
        this.metaData = new HashMap<>(8);
        metaData.put("entityId", entity.get("id"));
        metaData.put("entityNumber", entityNumber);
        metaData.put("entityName", entity.get("name"));
        metaData.put("eventStr", eventStr);
        metaData.put("selectFields", selectFields);
        metaData.put("batchSize", batchSize);
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public AbstractDataModel getParams() {
        return dataModel;
    }

    public AbstractDataModel getOutput() {
        return dataModel;
    }

    public boolean isDataPulling() {
        return false;
    }

    public String[] getEvents() {
        // Splits the stored string on commas; for example "save,audit" gives ["save","audit"]. A
        // null string gives an empty array. Spaces around names are kept, so "save, audit" yields
        // " audit".
        return this.eventStr == null ? new String[0] : this.eventStr.split(",");
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public List<Map<String, Object>> getSelectFields() {
        // Callers get a read-only view of the list taken from details, not a copy.
        return Collections.unmodifiableList(selectFields);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public DataStreamTrigger createTrigger(Connector connector, long dataFlowTriggerId, String startNodeId) {
        return new BizEventTrigger(connector, this, dataFlowTriggerId, startNodeId);
    }

    public static final class BizEventParser extends ResourceType {
        public BizEventParser(String number, String formId) {
            super(number, formId);
        }

        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new BizEvent(id, number, name, this, details);
        }

        public boolean isExtensible() {
            return true;
        }
    }
}
