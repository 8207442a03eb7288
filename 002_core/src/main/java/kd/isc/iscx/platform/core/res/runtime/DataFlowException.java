/*
 * Carries the failing node's id and title, together with the data model and either one record or a
 * batch of records, so that a caller can report what a data flow node was processing when it
 * failed. getDataDigest summarises the held data through the model's digest, and getDataJson
 * returns the same data as indented JSON. Constructors that wrap a cause reuse its message as
 * their own, and none of them sets both a record and a batch.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * 数据流节点处理数据时抛出的异常
 * 
 */
public final class DataFlowException extends IscBizException {
    private static final long serialVersionUID = 859909591316479852L;
    
    private AbstractDataModel model;
    private Map<String, Object> data;
    private List<Map<String, Object>> batch;
    /**
     * The model stays null after the message-only constructor; data and batch are each set by a
     * different constructor, so at most one of them is non-null.
     */
    private String nodeTitle, nodeId;
    
    public DataFlowException(String nodeId, String nodeTitle, AbstractDataModel model, Map<String, Object> data, Throwable cause) {
        // The cause must be non-null, because its message is read before the superclass stores it.
        super(cause.getMessage(), cause);
        this.nodeId = nodeId;
        this.nodeTitle = nodeTitle;
        this.model = model;
        this.data = data;
    }

    public DataFlowException(String nodeId, String nodeTitle, AbstractDataModel model, List<Map<String, Object>> batch, Throwable cause) {
        super(cause.getMessage(), cause);
        this.nodeId = nodeId;
        this.nodeTitle = nodeTitle;
        this.model = model;
        this.batch = batch;
    }

    public DataFlowException(String nodeId, String nodeTitle, String message) {
        super(message);
        this.nodeId = nodeId;
        this.nodeTitle = nodeTitle;
    }

    public DataFlowException(String nodeId, String nodeTitle, String message, AbstractDataModel model, Map<String, Object> data) {
        super(message);
        this.nodeId = nodeId;
        this.nodeTitle = nodeTitle;
        this.model = model;
        this.data = data;
    }

    /**
     * Any error thrown while digesting is caught, and its cascaded message is returned in its
     * place, so this getter never propagates a failure from model.digest.
     */
    public String getDataDigest() {
        if (model == null) {
            return ResManager.loadKDString("{空}", "DataFlowException_0", "isc-iscx-platform-core", new Object[0]);
        }
        try {
            // The single record is checked first, so a batch is digested only when no single
            // record was given.
            if (data != null) {
                return model.digest(data);
            } else if (batch != null) {
                return digestBatch();
            } else {
                return ResManager.loadKDString("数据未初始化", "DataFlowException_1", "isc-iscx-platform-core", new Object[0]);
            }
        } catch (Throwable err) {
            return StringUtil.getCascadeMessage(err);
        }
    }

    /**
     * Produces one digest per batch item, joined by ";": for three items whose middle one is null,
     * the result is the first digest, the not-initialised text, then the third digest.
     */
    private String digestBatch() {
        ArrayList<String> digests = new ArrayList<String>(batch.size());
        for (Map<String, Object> item : batch) {
            if (item != null) {
                digests.add(model.digest(item));
            } else {
                digests.add(ResManager.loadKDString("数据未初始化", "DataFlowException_1", "isc-iscx-platform-core", new Object[0]));
            }
        }
        return StringUtil.join(digests, ";");
    }

    /**
     * Does not depend on the model, and returns null when neither a record nor a batch was
     * supplied, for example after the message-only constructor.
     */
    public String getDataJson() {
        if (data != null) {
            return Json.toString(data, true);
        } else if (batch != null) {
            return Json.toString(batch, true);
        } else {
            return null;
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeTitle() {
        return nodeTitle;
    }
}
