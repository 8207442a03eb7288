/*
 * Implements DataFlowEventStarter by resolving a data flow trigger to its published DataFlowDefine
 * and handing the work to DataFlowHelper, DataFlowEngine and DataStream. findEventTriggerInfo
 * describes the business-event binding of a trigger, but only when its connector uses the given
 * database link. getParam exposes the event model's parameter schema as API parameter fields and
 * throws when no published define exists. The remaining methods delegate directly.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowEventStarter;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.trigger.BizEventTrigger;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class DataFlowEventStarterImpl implements DataFlowEventStarter {

    public long[] start(long dataFlowTriggerId, List<Map<String, Object>> list) {
        return DataFlowHelper.start(dataFlowTriggerId, list);
    }

    @Override
    public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId) {
        DataFlowTrigger dataFlowTrigger = DataFlowTrigger.get(dataFlowTriggerId);
        long dataFlowDefineId = dataFlowTrigger.getDataFlowId();
        // A define id of 0 or less means nothing is published, and the method returns null.
        if (dataFlowDefineId > 0) {
            DataFlowDefine dataFlowDefine = DataFlowDefine.get(dataFlowDefineId);
            // The cast requires the define's trigger to be a BizEventTrigger; any other trigger
            // type throws ClassCastException.
            BizEventTrigger trigger = (BizEventTrigger) dataFlowDefine.getTrigger();
            Connector connector = trigger.getConnector();
            // Info is produced only when the connector's database link matches; otherwise the
            // method falls through to null.
            if (dbLinkId == connector.getDbLink()) {
                EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
                BizEvent bizEvent = trigger.getEventModel();
                eachTriggerInfo.setEntity(bizEvent.getEntityNumber());
                eachTriggerInfo.setEvents(StringUtil.join(bizEvent.getEvents()));
                // The fields the event selects become a requires map, stored as JSON for the
                // binding.
                Map<String, Object> requires = Util.initRequiresMap(bizEvent.getSelectFields());
                eachTriggerInfo.setRequires(Json.toString(requires));
                eachTriggerInfo.setTriggerId(dataFlowDefine.getDataFlowTriggerId());
                eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.DataFlowTrigger);
                return eachTriggerInfo;
            }
        }
        return null;
    }

    @Override
    public IscApiParam getParam(long dataFlowTriggerId) {
        DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
        long dataFlowDefineId = task.getDataFlowId();
        // Zero means the trigger has no published define, for example after it was deleted.
        if (dataFlowDefineId == 0) {
        	String tips = ResManager.loadKDString("您要读取的数据流已发布定义数据在系统中不存在，可能已经被删除。可以通过启用数据流启动方案重新生成数据流已发布定义。",
  							"DataFlowEventStarterImpl_0", "isc-iscb-platform-core", new Object[0]);
            throw new IscBizException(tips);
        }
        DataFlowDefine flow = DataFlowDefine.get(dataFlowDefineId);
        StructSchema schema = flow.getEventModel().getParams().getDataType();
        List<IscApiParam.Field> fields = new ArrayList<IscApiParam.Field>(schema.fieldCount());
        // Copies each schema field's name, type, label, multiplicity and required flag into an API
        // field, keeping schema order.
        for (Field field : schema.getFields()) {
            IscApiParam.Field f = new IscApiParam.Field(field.getName(), field.getTypeDef(), field.getLabel(), field.isMultiple(), field.isRequired(), null);
            fields.add(f);
        }
        return new IscApiParam(fields);
    }

    @Override
    public DynamicObject createDataStream(long dataFlowTriggerId, Map<String, Object> params) {
        DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
        // The define is resolved through the trigger; DataFlowEngine then checks the enabled state
        // and licenses before saving.
        DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());
        return DataFlowEngine.createDataStream(flow, params);
    }

    @Override
    public Map<String, Object> getDataFlowState(DynamicObject info) {
        return DataStream.getState(info);
    }

    @Override
    public Map<String, Object> executeDataStream(DynamicObject info) {
        return DataFlowHelper.execute(info);
    }
}
