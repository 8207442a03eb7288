/*
 * Builds and converts the rows of a field-mapping grid. getPropModelMappingItemList loads the
 * source and target data models by id, wraps each one's fields as property models keyed by
 * PropertyUtil.initPropertyMap, and lets PropModelMappingProcess pair them into a tree of mapping
 * items. addEntry then flattens that tree depth-first into grid rows with consecutive seq numbers.
 * toList turns grid rows back into plain maps, one per row.
 */
package kd.isc.iscx.formplugin.res.fm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataEntity;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.fm.PropModel;
import kd.isc.iscx.platform.core.res.meta.fm.PropModelMappingItem;
import kd.isc.iscx.platform.core.res.meta.fm.PropModelMappingProcess;
import kd.isc.iscx.platform.core.res.meta.fm.PropertyUtil;

public class FieldMappingUtil {
    /**
     * Wraps each field one-to-one, keeping the input order, so the resulting list has the same
     * size as tarFields.
     */
    private static List<PropModel> buildPropList(List<Field> tarFields) {

        List<PropModel> propModels = new ArrayList<PropModel>(tarFields.size());

        for (Field tarField : tarFields) {

            propModels.add(new PropModel(tarField));
        }

        return propModels;

    }

    public static List<PropModelMappingItem> getPropModelMappingItemList(long input_id, long output_id) {
        Resource srcResource = ResourceUtil.getResource(input_id);
        // Both ids must resolve to resources that are AbstractDataModel instances, or the cast
        // throws ClassCastException.
        List<Field> srcFields = ((AbstractDataModel) srcResource).getDataType().getFields();
        List<PropModel> srcPropModels = buildPropList(srcFields);
        Map<String, PropModel> srcPropertyMap = PropertyUtil.initPropertyMap(srcPropModels);

        Resource tarResource = ResourceUtil.getResource(output_id);
        List<Field> tarFields = ((AbstractDataModel) tarResource).getDataType().getFields();
        List<PropModel> tarPropModels = buildPropList(tarFields);
        Map<String, PropModel> tarPropertyMap = PropertyUtil.initPropertyMap(tarPropModels);

        return new PropModelMappingProcess(srcPropertyMap, tarPropertyMap).handle();

    }

    /**
     * Appends one row per qualifying item, recursing into children, and returns the next free seq
     * so recursion can continue the numbering. Example: index 0, items A (plain) and B (STRUCT,
     * children C and D) gives A seq 0, no row for B, C seq 1, D seq 2, and returns 3.
     */
    public static int addEntry(DynamicObjectCollection mappingEntries, List<PropModelMappingItem> mappingItems,
                               int index, long output_id) {
        for (PropModelMappingItem mappingItem : mappingItems) {
            PropModel tarProp = mappingItem.getTarPropModel();
            // A primary-key target on a DataEntity output is skipped together with all its
            // children. The resource lookup only happens for primary-key items.
            if (tarProp.isPrimaryKey()) {
                Resource tarResource = ResourceUtil.getResource(output_id);
                if (tarResource instanceof DataEntity) {
                    continue;
                }
            }
            index = newEntry(mappingEntries, mappingItem, tarProp, index, output_id);

        }
        return index;
    }

    /**
     * A STRUCT target gets no row of its own, but its children are still visited. The seq counter
     * only advances for rows actually added.
     */
    private static int newEntry(DynamicObjectCollection mappingEntries, PropModelMappingItem mappingItem,
                                PropModel tarProp, int index, long output_id) {
        if (!tarProp.getDataType().equals("STRUCT")) {
            DynamicObject entry = mappingEntries.addNew();
            // 设置列表entry行的id
            long id = IDService.get().genLongId();
            entry.set("id", id);
            // Post-increment gives this row the current number and hands the next one on to later
            // rows.
            entry.set("seq", index++);
            setTarColumnsFromField(tarProp, entry);
            PropModel srcProp = mappingItem.getSrcPropModel();
            // A null source means the target had no match, so the row keeps only its target side.
            // Entry-type sources are not written either.
            if (srcProp != null && !srcProp.isEntry()) {
                setSrcColumnsFromField(srcProp, entry);
            }
        }
        List<PropModelMappingItem> childMappingItems = mappingItem.getChildMappingItems();
        if (childMappingItems != null) {
            index = addEntry(mappingEntries, childMappingItems, index, output_id);
        }
        return index;
    }

    private static void setSrcColumnsFromField(PropModel srcProp, DynamicObject entry) {
        // REF fields point at their number property, so a fullname "customer" is stored as
        // "customer.number".
        entry.set("src_column",
                srcProp.getDataType().equals("REF") ? srcProp.getFullname() + ".number" : srcProp.getFullname());
        entry.set("src_desc", srcProp.getLabel());

    }

    private static void setTarColumnsFromField(PropModel tarProp, DynamicObject entry) {
        entry.set("tar_column",
                tarProp.getDataType().equals("REF") ? tarProp.getFullname() + ".number" : tarProp.getFullname());
        entry.set("tar_desc", tarProp.getLabel());

    }

    /**
     * Produces one map per row in grid order. TransferFieldFormPlugin.toObjectCollection reads
     * back the same keys.
     */
    public static List<Map<String, Object>> toList(DynamicObjectCollection mapping_entries) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (DynamicObject entry : mapping_entries) {
            Map<String, Object> map = buildMap(entry);
            list.add(map);
        }
        return list;
    }

    private static Map<String, Object> buildMap(DynamicObject entry) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", entry.get("id"));
        map.put("tar_column", entry.get("tar_column"));
        map.put("tar_desc", entry.get("tar_desc"));
        map.put("fixed_value", entry.get("fixed_value"));
        map.put("src_column", entry.get("src_column"));
        map.put("src_desc", entry.get("src_desc"));
        map.put("aggr_fn", entry.get("aggr_fn"));

        // The nested vc_rule object is converted through ResourceEditorUtil.toMap. seq is not
        // among the copied keys.
        map.put("vc_rule", ResourceEditorUtil.toMap((DynamicObject) entry.get("vc_rule")));
        return map;
    }

}
