/*
 * Field-level data mapping built from the mapping_entries list of the details. Each usable entry
 * becomes a quad of a target property assembler, a value evaluator, an optional value conversion
 * rule and an optional aggregation. Each quad goes into one of two lists, depending on whether its
 * evaluator runs on the source. At run time the node gets a FieldMappingApplication holding this
 * mapping and both connectors, and single-record doMapping goes to the same class.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.AggregationFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorXFactory;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;
import kd.isc.iscx.platform.core.res.runtime.Connector;

public class FieldMapping extends AbstractDataMapping {

    /**
     * Holds the entries whose evaluator reports runOnSource; the other list holds the rest.
     */
    private List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> mapping_before_assembling;
    private List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> mapping_after_assembling;

    private FieldMapping(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        buildMappingItems(details);
    }

    private void buildMappingItems(Map<String, Object> details) {
        List<Map<String, Object>> entries = (List<Map<String, Object>>) details.get("mapping_entries");
        mapping_before_assembling = new ArrayList<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>>(entries.size());
        mapping_after_assembling = new ArrayList<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>>(4);
        Map<String, Integer> indexMap = new HashMap<String, Integer>();
        for (Map<String, Object> item : entries) {
            String tarColumn = D.s(item.get("tar_column"));
            String srcColumn = D.s(item.get("src_column"));
            String fixed_value = D.s(item.get("fixed_value"));
            // An entry needs a target column and either a source column or a fixed value; any
            // other entry is dropped.
            if (tarColumn == null || (srcColumn == null && fixed_value == null)) {
                continue;
            }

            // Repeated target columns are numbered, so a column's second entry gets an index one
            // higher than its first, and the assembler receives that index.
            int index = getTargetColumnIndex(indexMap, tarColumn);
            PropertyAssemblerX a = new PropertyAssemblerX(tarColumn, index);
            EvaluatorX e = EvaluatorXFactory.get(srcColumn, fixed_value, a);
            AbstractValueConverter rule = getValueConversion(item);
            Aggregation aggr = AggregationFactory.get(srcColumn, D.s(item.get("aggr_fn")));
            // The whole parse fails when a conversion rule is paired with an aggregation that must
            // run without value conversion.
            checkAggrCompatibility(rule, aggr);
            if (e.runOnSource()) {
                mapping_before_assembling.add(new Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>(a, e, rule, aggr));
            } else {
                mapping_after_assembling.add(new Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>(a, e, rule, aggr));
            }
        }

        // An empty list is replaced by the shared immutable empty list, so the getter then returns
        // a list that cannot be added to.
        if (mapping_after_assembling.isEmpty()) {
            mapping_after_assembling = Collections.emptyList();
        }
    }

    private AbstractValueConverter getValueConversion(Map<String, Object> item) {
        // A rule id of 0 means no conversion rule, which gives null.
        long ruleId = D.l(ResourceUtil.getValue(item, "vc_rule", "id"));
        return ruleId == 0L ? null : (AbstractValueConverter) ResourceUtil.getResource(ruleId);
    }

    private int getTargetColumnIndex(Map<String, Integer> indexMap, String tarColumn) {
        // The map holds the next index for each column: if column x first gets n, the map stores
        // n+1, and x's next entry gets n+1.
        int index = D.i(indexMap.get(tarColumn));
        indexMap.put(tarColumn, index + 1);
        return index;
    }

    private void checkAggrCompatibility(AbstractValueConverter rule, Aggregation ag) {
        // If either part is absent there is nothing to check.
        if (rule == null || ag == null) {
            return;
        }
        if (ag.runAt() == Aggregation.RunAt.WITHOUT_VALUE_CONVER) {
            throw new IscBizException(String.format(ResManager.loadKDString("聚合运算（%s）不能与值转换规则一起使用！", "FieldMapping_2", "isc-iscx-platform-core"), ag));
        }
    }

    /**
     * Both getters return the internal lists, not copies.
     */
    List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> getMappingAfterAssembling() {
        return mapping_after_assembling;
    }

    List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> getMappingBeforeAssembling() {
        return mapping_before_assembling;
    }

    @Override
    protected void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar) {
        // Registers a FieldMappingApplication for this mapping and the two connectors as the
        // node's business step.
        node.biz(new FieldMappingApplication(this, $src, $tar));
    }

    public final static class FieldMappingParser extends ResourceType {

        public FieldMappingParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new FieldMapping(id, number, name, this, details);
        }
    }

    @Override
    public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
        // Delegates to FieldMappingApplication, passing this mapping as the first argument.
        FieldMappingApplication.mapping(this, $src, $tar, src, tar);
    }
}
