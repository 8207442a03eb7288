/*
 * Runs a field mapping in which each rule is a quad of property assembler, evaluator, value
 * converter and aggregation. The evaluator reads a value, the converter and aggregation transform
 * it, and the assembler writes it into the target map. Rules from getMappingBeforeAssembling read
 * the source record, and then rules from getMappingAfterAssembling read the target record itself,
 * so they can see values written by the earlier rules. Failures of single rules are collected in a
 * list and passed to DataCopyMapping.handleErrors once every rule has run. Converted values are
 * memoized in a LocalCache keyed by the value's string form and the converter.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractMappingApplication;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * ISCX平台中字段映射节点的执行应用。
 *
 */
public class FieldMappingApplication extends AbstractMappingApplication {

    /**
     * The field mapping definition whose before and after rule lists are run on every invoke.
     */
    private FieldMapping res;

    /**
     * 字段映射节点的执行应用构造
     * 
     * @param res 映射定义
     * @param $src 源端连接器
     * @param $tar 目标端连接器
     */
    protected FieldMappingApplication(FieldMapping res, Connector $src, Connector $tar) {
        super(res, $src, $tar);
        this.res = res;
    }

    @Override
    protected void invoke(Execution e, ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
        // Uses the cache of the current task's stream, so converted values are reused across all
        // records of that stream and not only within one record.
        LocalCache<Object, Object> cache = FiberTask.getCurrentTask(e).getStream().getCache();
        doMapping(res, cache, $src, $tar, src, tar);
    }

    public static void mapping(
            FieldMapping res,
            ConnectionWrapper $src, ConnectionWrapper $tar,
            Map<String, Object> src, Map<String, Object> tar) {
        // Entry point used without a flow Execution, so the conversion cache is new and lives only
        // for this one call.
        LocalCache<Object, Object> cache = new LocalCache<Object, Object>(1024);
        doMapping(res, cache, $src, $tar, src, tar);
    }

    /**
     * Runs the same two phases as doMapping, but with rule lists given by the caller instead of a
     * FieldMapping; the after list reads from tar, not src.
     */
    public static void mapping(
            List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> mapping_before,
            List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> mapping_after,
            ConnectionWrapper $src, ConnectionWrapper $tar,
            Map<String, Object> src, Map<String, Object> tar) {
        LocalCache<Object, Object> cache = new LocalCache<Object, Object>(1024);
        List<IscBizException> errors = new ArrayList<IscBizException>(16);
        for(Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation> p : mapping_before) {
            execMapping(cache, $src, src, $tar, tar, p, errors);
        }
        for(Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation> p : mapping_after) {
            execMapping(cache, $src, tar, $tar, tar, p, errors);
        }
        // Errors are raised only after both lists have run, so a failing rule never stops the
        // rules that follow it.
        DataCopyMapping.handleErrors(errors);
    }

    private static void doMapping(
            FieldMapping res,
            LocalCache<Object, Object> cache, ConnectionWrapper $src, ConnectionWrapper $tar,
            Map<String, Object> src, Map<String, Object> tar) {
        List<IscBizException> errors = new ArrayList<IscBizException>(16);
        evalOnSource(res, cache, $src, src, $tar, tar, errors);

        // Must run after evalOnSource, because these rules read from tar, which the source phase
        // has just filled; tar is passed both as the read map and as the write map.
        evalOnTargets(res, cache, $src, $tar, tar, errors);
        DataCopyMapping.handleErrors(errors);
    }

    private static void evalOnTargets(
            FieldMapping res,
            LocalCache<Object, Object> cache, ConnectionWrapper $src,
            ConnectionWrapper $tar,
            Map<String, Object> tar, List<IscBizException> errors) {
        for(Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation> p : res.getMappingAfterAssembling()) {
            execMapping(cache, $src, tar, $tar, tar, p, errors);
        }
    }

    private static void evalOnSource(
            FieldMapping res,
            LocalCache<Object, Object> cache, ConnectionWrapper $src,
            Map<String, Object> src, ConnectionWrapper $tar,
            Map<String, Object> tar, List<IscBizException> errors) {
        for(Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation> p : res.getMappingBeforeAssembling()) {
            execMapping(cache, $src, src, $tar, tar, p, errors);
        }
    }

    /**
     * Evaluates one rule and writes the result. With no aggregation, only the converter runs. With
     * an aggregation but no converter, only calc runs. With both, runAt decides the order:
     * BEFORE_VALUE_CONVERT runs calc and then convert, and any other value runs convert and then
     * calc.
     */
    private static void execMapping(LocalCache<Object, Object> cache,
            ConnectionWrapper $src, Map<String, Object> src,
            ConnectionWrapper $tar, Map<String, Object> tar,
            Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation> p, List<IscBizException> errors) {
        PropertyAssemblerX a = p.getA();
        EvaluatorX e = p.getB();
        try {
            AbstractValueConverter rule = p.getC();
            Aggregation ag = p.getD();
            Object value = e.eval(src);
            if (ag == null) {
                value = convert(cache, $src, $tar, a, value, rule, errors, e);
            } else {
                if (rule == null) {
                    value = ag.calc(value, src);
                } else {
                    if (ag.runAt() == Aggregation.RunAt.BEFORE_VALUE_CONVERT) {
                        value = ag.calc(value, src);
                        value = convert(cache, $src, $tar, a, value, rule, errors, e);
                    } else {
                        value = convert(cache, $src, $tar, a, value, rule, errors, e);
                        value = ag.calc(value, src);
                    }
                }
            }
            // The assembler writes even a null result, which is what convert returns when
            // conversion fails.
            a.set(tar, value);
        } catch (Exception err) {
            // Any exception from eval, calc or set becomes a localized message naming the
            // evaluator, the assembler and the cascaded cause. It is added to errors and the
            // target field is left unwritten.
            String message = String.format(
                    ResManager.loadKDString(
                            "字段映射失败，字段：%1$s -> %2$s。原因：%3$s",
                            "FieldMappingApplication_2",
                            "isc-iscx-platform-core", new Object[0]),
                    e, a, StringUtil.getCascadeMessage(err));
            errors.add(new IscBizException(message, err));
        }
    }

    /**
     * A null converter passes the value through unchanged. Object[] values are handled element by
     * element through convert again, so nested arrays are converted at every depth.
     */
    private static Object convert(LocalCache<Object, Object> cache, ConnectionWrapper $src, ConnectionWrapper $tar, PropertyAssemblerX p, Object value, AbstractValueConverter rule, List<IscBizException> errors, EvaluatorX e) {
        if (rule == null) { // 字段值无转换规则
            return value;
        }
        if (value instanceof Object[]) {
            return convertArray(cache, $src, $tar, p, (Object[]) value, rule, errors, e);
        } else {
            return convertValue(cache, $src, $tar, p, value, rule, errors, e);
        }
    }

    private static Object convertArray(LocalCache<Object, Object> cache, ConnectionWrapper $src, ConnectionWrapper $tar,
            PropertyAssemblerX p, Object[] values, AbstractValueConverter rule, List<IscBizException> errors,
            EvaluatorX e) {
        // Converts in place: the same array object is changed and returned, so the evaluator's
        // array is overwritten.
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(cache, $src, $tar, p, values[i], rule, errors, e);
        }
        return values;
    }

    private static Object convertValue(LocalCache<Object, Object> cache, ConnectionWrapper $src, ConnectionWrapper $tar,
            PropertyAssemblerX p, Object value, AbstractValueConverter rule, List<IscBizException> errors,
            EvaluatorX e) {
        // Values whose D.s strings are equal share one cached result for the same converter, even
        // if their types differ.
        Pair<String, AbstractValueConverter> key = new Pair<String, AbstractValueConverter>(D.s(value), rule);
        Object tar = cache.get(key);
        // A null result cannot be told apart from a miss, so a converter that returns null runs
        // again on every later call.
        if (tar == null) {
            tar = innerRunRule(rule, $src, $tar, value, p, e);
            cache.put(key, tar);
        }
        // 转换失败时记录错误，输出值为null
        if (tar instanceof IscBizException) {
            // Failures are cached like normal results, so a repeated failing value returns the
            // same exception object; the contains check keeps it from being reported twice within
            // one error list.
            if (!errors.contains(tar)) {
                errors.add((IscBizException) tar);
            }
            return null;
        }
        // An empty string from the converter is written as null.
        return "".equals(tar) ? null : tar;
    }

    /**
     * A converter exception is returned as the result instead of thrown, after
     * DataCopyMapping.wrapException wraps it, so it can be cached. convertValue treats a result
     * that is an IscBizException as a failure.
     */
    private static Object innerRunRule(AbstractValueConverter rule, ConnectionWrapper src, ConnectionWrapper tar, Object value, PropertyAssemblerX p, EvaluatorX e) {
        try {
            return rule.cast(src, tar, value);
        } catch (Exception err) {
            return DataCopyMapping.wrapException(p, e, value, err);
        }
    }


}
