/*
 * Function resource whose body is a script compiled once, when the resource is parsed. Input and
 * output fields are read from the params and results lists of the details, and all of them are
 * bound as references at compile time. Each invoke builds a fresh context from the positional
 * arguments, evaluates the script in it, and reads the output fields back as the result. No
 * connection is needed.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;

public final class ScriptFunction extends AbstractFunction {

    private Script script;

    private List<IscApiParam.Field> inputs;

    private List<IscApiParam.Field> outputs;

    /**
     * Both field lists must be filled before compileScript, because the compile-time context is
     * built from them.
     */
    protected ScriptFunction(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        initInputFields(details);
        initOutputFields(details);
        compileScript(details);
    }

    @Override
    public boolean requiresConnector() {
        return false;
    }

    private void compileScript(Map<String, Object> details) {
        Map<String, Object> ctx = createCompileTimeContext();
        script = Script.compile(D.s(details.get("script_tag")), ctx);
    }

    private Map<String, Object> createCompileTimeContext() {
        // Each input and output name maps to a reference of the same name; a name used as both
        // input and output gets a single entry.
        Map<String, Object> ctx = new HashMap<String, Object>(inputs.size() + outputs.size());
        for (IscApiParam.Field f : inputs) {
            ctx.put(f.getName(), Reference.create(f.getName()));
        }
        for (IscApiParam.Field f : outputs) {
            ctx.put(f.getName(), Reference.create(f.getName()));
        }
        return ctx;
    }

    private void initOutputFields(Map<String, Object> details) {
        // details must hold a list under results. Each item gives a name, a type and a label, and
        // the label key here is param_label, the same as for inputs.
        List<Map<String, Object>> list = (List<Map<String, Object>>) ResourceUtil.getValue(details, "results");
        outputs = new ArrayList<IscApiParam.Field>(list.size());
        for (Map<String, Object> item : list) {
            String result_field = (String) item.get("result_field");
            String result_type = (String) item.get("result_type");
            String result_label = (String) item.get("param_label");
            IscApiParam.Field field = new IscApiParam.Field(result_field, result_type, result_label, false, false, null);
            outputs.add(field);
        }
    }

    private void initInputFields(Map<String, Object> details) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) ResourceUtil.getValue(details, "params");
        inputs = new ArrayList<IscApiParam.Field>(list.size());
        for (Map<String, Object> item : list) {
            String param_field = (String) item.get("param_field");
            String param_type = (String) item.get("param_type");
            String param_label = (String) item.get("param_label");
            IscApiParam.Field field = new IscApiParam.Field(param_field, param_type, param_label, false, false, null);
            inputs.add(field);
        }
    }

    public Script getScript() {
        return script;
    }

    /**
     * Both getters return read-only views of the lists built in the constructor.
     */
    public List<IscApiParam.Field> getInputs() {
        return Collections.unmodifiableList(inputs);
    }

    public List<IscApiParam.Field> getOutputs() {
        return Collections.unmodifiableList(outputs);
    }

    @Override
    public Object invoke(ConnectionWrapper cn, Object[] args) {
        // A new map is made for each call, so calls share no variables; outputs are read from
        // whatever the script stored in it.
        Map<String, Object> ctx = createRuntimeContext(args);
        script.eval(ctx);
        return getResult(ctx);
    }

    private Map<String, Object> createRuntimeContext(Object[] args) {
        Map<String, Object> ctx = new HashMap<String, Object>(inputs.size());
        // Arguments bind to inputs by position and are narrowed to each field's type. Extra
        // arguments are dropped and missing ones leave their input unbound: with three inputs and
        // two arguments, only the first two names are set.
        int j = Math.min(args.length, inputs.size());
        for (int i = 0; i < j; i++) {
            IscApiParam.Field f = inputs.get(i);
            ctx.put(f.getName(), f.narrow(args[i]));
        }
        return ctx;
    }

    private Object getResult(Map<String, Object> ctx) {
        // No outputs give null and one output gives its narrowed value alone. More outputs give a
        // list in the order of the results list, so outputs a and b give [a, b].
        switch (outputs.size()) {
            case 0:
                return null;
            case 1:
                return getSingleResult(ctx);
            default:
                return getMultiResult(ctx);
        }
    }

    private Object getSingleResult(Map<String, Object> ctx) {
        IscApiParam.Field f = outputs.get(0);
        return f.narrow(ctx.get(f.getName()));
    }

    private Object getMultiResult(Map<String, Object> ctx) {
        List<Object> result = new ArrayList<Object>(outputs.size());
        for (IscApiParam.Field f : outputs) {
            Object value = f.narrow(ctx.get(f.getName()));
            result.add(value);
        }
        return result;
    }

    public static class ScriptFunctionParser extends ResourceType {

        public ScriptFunctionParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            // The parser passes itself as the resource type.
            return new ScriptFunction(id, number, name, this, details);
        }
    }
}
