/*
 * Base for callable function resources: each subclass says whether it needs a connection, declares
 * its input and output fields, and runs through invoke with a connection and positional arguments.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

public abstract class AbstractFunction extends Resource {

    protected AbstractFunction(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
    }

    public abstract boolean requiresConnector();

    /**
     * ScriptFunction matches args to getInputs by position and ignores cn.
     */
    public abstract Object invoke(ConnectionWrapper cn, Object[] args);

    public abstract List<IscApiParam.Field> getInputs();

    public abstract List<IscApiParam.Field> getOutputs();

}
