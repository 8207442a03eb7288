/*
 * Binds a data flow trigger to a message-queue subscriber record. The trigger row in
 * t_iscx_datax_trigger stores the subscriber id. enable finds or creates the subscriber that
 * matches the event's topic number and the connector's db link, rebinds the row when it differs,
 * then enables that subscriber, while disable only disables the bound subscriber. A subscriber's
 * group id goes into a set only when its enable state actually flips, and after the router cache
 * is cleared only those queue servers have their listeners reset.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.mq.DataFlowRouter;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueInitiator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.misc.SystemContext;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.meta.event.MQueueEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public class MQEventTrigger implements DataStreamTrigger {

    private MQueueEvent event;
    private Connector connector;
    private long data_flow_trigger_id;
    private String startNodeId;

    public MQEventTrigger(MQueueEvent event, Connector connector, long data_flow_trigger_id, String startNodeId) {
        this.event = event;
        this.connector = connector;
        this.data_flow_trigger_id = data_flow_trigger_id;
        this.startNodeId = startNodeId;
    }

    @Override
    public AbstractEventModel getEventModel() {
        return this.event;
    }

    @Override
    public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
        stream.getCounter().incTotalCount();
        return new FiberTask(stream, startNodeId, event.getParams(), params);
    }

    @Override
    public void disable() {
        // A stored 0 is treated as no bound subscriber.
        long original_mq_topic = getOriginalMqTopic();
        Set<Long> mqServers = new HashSet<Long>(2);
        if (original_mq_topic != 0L) {
            disableOriginalMqTopic(original_mq_topic, mqServers);
        }
        // 更新缓存，确保事件触发时数据流能被执行
        DataFlowRouter.clearCache();
        // 重启监听器
        resetMqServerListeners(mqServers);
    }

    @Override
    public void enable() {
        long original_mq_topic = getOriginalMqTopic();
        long required_mq_topic = getOrCreateRequiredMqTopic();
        Set<Long> mqServers = new HashSet<Long>(2);
        // When the row is already bound to the required subscriber, nothing is disabled or
        // rebound; the subscriber is still enabled below if it is off.
        if (original_mq_topic != required_mq_topic) {
            // The old subscriber is disabled before the row points to the new one; with an
            // original of 0 this call returns at once.
            disableOriginalMqTopic(original_mq_topic, mqServers);
            bindRequiredMqTopic(required_mq_topic);
        }
        enableRequiredMqTopic(required_mq_topic, mqServers);
        // 更新缓存，确保事件触发时数据流能被执行
        DataFlowRouter.clearCache();
        // 重启监听器
        resetMqServerListeners(mqServers);
    }

    private void resetMqServerListeners(Set<Long> mqServers) {
        for (Long id : mqServers) {
            // A group id of 0 is skipped.
            if (id != 0L) {
                MessageQueueInitiator.resetListeners(id);
            }
        }
    }

    private void enableRequiredMqTopic(long required_mq_topic, Set<Long> mqServers) {
        if (required_mq_topic == 0L) return;
        DynamicObject topic = BusinessDataServiceHelper.loadSingle(required_mq_topic, "isc_mq_subscriber");
        // Enables only when the subscriber is currently off, so an active subscriber causes no
        // listener reset.
        if (!D.x(topic.get("enable"))) {
            ConnectorUtil.enable(topic);
            mqServers.add(D.l(topic.get("group_id")));
        }
    }

    private void disableOriginalMqTopic(long original_mq_topic, Set<Long> mqServers) {
        if (original_mq_topic == 0L) return;
        DynamicObject topic = BusinessDataServiceHelper.loadSingle(original_mq_topic, "isc_mq_subscriber");
        // Disables only when the subscriber is currently on, so its group is added only on a real
        // change.
        if (D.x(topic.get("enable"))) {
            ConnectorUtil.disable(topic);
            mqServers.add(D.l(topic.get("group_id")));
        }
    }

    private void bindRequiredMqTopic(long required_mq_topic) {
        String sql = "UPDATE t_iscx_datax_trigger SET fmq_topic_id =? WHERE fid=?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // Both parameters are bound as java.sql.Types BIGINT (-5).
            DbUtil.executeUpdate(cn, sql, D.asList(required_mq_topic, this.data_flow_trigger_id), D.asList(-5, -5));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private long getOriginalMqTopic() {
        String sql = "SELECT fmq_topic_id FROM t_iscx_datax_trigger WHERE fid=?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            return D.l(DbUtil.executeScalar(cn, sql, D.asList(this.data_flow_trigger_id), D.asList(-5)));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private long getOrCreateRequiredMqTopic() {
        long required_mq_topic = findRequiredMqTopic();
        if (required_mq_topic == 0L) {
            required_mq_topic = createRequiredMqTopic();
        }
        return required_mq_topic;
    }

    private long createRequiredMqTopic() {
        // A fresh id is generated here and returned, so the caller can bind it without a lookup.
        long required_mq_topic = IDService.get().genLongId();
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_mq_subscriber");
        o.set("id", required_mq_topic);
        // number and group_id get the same values that findRequiredMqTopic searches on, so the
        // next enable finds this record instead of creating another.
        o.set("group_id", connector.getDbLink());
        o.set("number", event.getMQTopicNumber());
        o.set("name", event.getName());
        o.set("isv", "ISC.DataFlow");
        o.set("status", "C");
        o.set("creator", RequestContext.get().getCurrUserId());
        o.set("createtime", new Timestamp(System.currentTimeMillis()));
        // 正式环境下设为只读，订阅地址为"*"；否则为本机地址
        boolean isProcEnv = SystemContext.isProcEnv();
        o.set("protect_level", isProcEnv ? "READ_ONLY" : "DEFAULT");
        o.set("subscriber_ip_pattern", isProcEnv ? "*" : NetUtil.getLocalAddress());
        // The event's array flag decides whether one message holds several rows; the script remark
        // and the script text fill parse_script and parse_script_tag.
        o.set("multi_line", this.event.isArray());
        o.set("parse_script", event.getScriptRemark());
        o.set("parse_script_tag", event.getScriptText());
        o.set("msg_digest", this.event.getDataModel().getDigestFormat());
        o.set("charset", this.event.getCharset());
        ConnectorUtil.save(o);
        return required_mq_topic;
    }

    private long findRequiredMqTopic() {
        String sql = "SELECT fid FROM t_iscb_mq_subscriber WHERE fnumber=? AND fmq_server=?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // The parameter types are VARCHAR (12) for the topic number and BIGINT (-5) for the
            // server.
            return D.l(DbUtil.executeScalar(cn, sql, D.asList(event.getMQTopicNumber(), connector.getDbLink()), D.asList(12, -5)));
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
