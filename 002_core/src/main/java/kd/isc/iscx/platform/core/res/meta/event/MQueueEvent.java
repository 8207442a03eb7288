/*
 * Models an event fed by a message queue, with the topic identified by the resource number. The
 * constructor resolves the data model through the resource cache and reads the charset and the
 * array flag. It also compiles the script text once, so getScript returns the compiled form. The
 * same data model serves as parameters and output, and no data is pulled. createTrigger passes
 * this event and the connector to an MQEventTrigger.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.MQEventTrigger;

public class MQueueEvent extends AbstractEventModel implements DebuggerAction {
    private AbstractDataModel data_model;
    private String charset;
    private boolean is_array;
    private Script script;
    private String script_text;
    private String script_remark;

    protected MQueueEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // details must carry a data_model map with an id; otherwise the next line throws
        // NullPointerException.
        Map<String, Object> data_model = (Map) details.get("data_model");
        this.data_model = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(data_model.get("id")));
        this.charset = D.s(details.get("charset"));
        this.is_array = D.x(details.get("is_array"));
        // The script source comes from the script_tag key, while the script key supplies only the
        // remark text.
        this.script_text = D.s(details.get("script_tag"));
        this.script_remark = D.s(details.get("script"));
        // Compiled once here; every getScript call returns this same instance.
        this.script = Script.compile(this.script_text);
    }

    public String getMQTopicNumber() {
        return getNumber();
    }

    public AbstractDataModel getDataModel() {
        return this.data_model;
    }

    public String getCharset() {
        return this.charset;
    }

    public Script getScript() {
        return this.script;
    }

    public boolean isArray() {
        return this.is_array;
    }

    public String getScriptRemark() {
        return this.script_remark;
    }

    public String getScriptText() {
        return this.script_text;
    }

    public Map<String, Object> getMetaData() {
        Map<String, Object> meta = new LinkedHashMap<>();
        // Metadata exposes the script source under "script". It does not hold the remark, even
        // though details keeps the remark under that key.
        meta.put("script", this.script_text);
        meta.put("is_array", this.is_array);
        meta.put("charset", this.charset);
        meta.put("data_model", this.data_model.getId());
        return meta;
    }

    public AbstractDataModel getParams() {
        return this.data_model;
    }

    public AbstractDataModel getOutput() {
        return this.data_model;
    }

    public boolean isDataPulling() {
        return false;
    }

    public final SystemInfo getSystemInfo() {
        // One localized label fills both name arguments, under the fixed key "$mq".
        String mq = ResManager.loadKDString("MQ服务", "MQueueEvent_0", "isc-iscx-platform-core", new Object[0]);
        return new SystemInfo("$mq", mq, mq);
    }

    public DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId) {
        return new MQEventTrigger(this, connector, data_flow_trigger_id, startNodeId);
    }

    public void onAttachBreakpoint() {
    }

    public void onDetachBreakpoint() {
    }

    public static final class MQueueEventParser extends ResourceType {
        public MQueueEventParser(String number, String formId) {
            super(number, formId);
        }

        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new MQueueEvent(id, number, name, this, details);
        }

        /**
         * Unlike the API, business and timer event parsers, this one reports false.
         */
        public boolean isExtensible() {
            return false;
        }
    }
}
