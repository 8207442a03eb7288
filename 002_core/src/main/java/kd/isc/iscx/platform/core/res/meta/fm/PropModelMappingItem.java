/*
 * Pairs a target property with its matched source property and a similarity score, and for entry
 * targets recursively matches their child properties.
 */
package kd.isc.iscx.platform.core.res.meta.fm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropModelMappingItem {
    private PropModel srcProp;
    private PropModel tarProp;
    private double similar;

    private List<PropModelMappingItem> childMappingItems;

    public PropModelMappingItem(PropModel tarProp, PropModel srcProp, double similar) {
        this.srcProp = srcProp;
        this.tarProp = tarProp;
        this.similar = similar;

        // Only entry targets get child mappings; for others childMappingItems stays null. A null
        // source yields an empty source map, so every child target comes back unmatched.
        if (tarProp != null && tarProp.isEntry()) {
            PropModelMappingProcess autoMapProcess = new PropModelMappingProcess(
                    build(srcProp), build(tarProp));
            this.childMappingItems = autoMapProcess.handle();
        }
    }

    /**
     * Keys the children by name; a null model gives an empty map.
     */
    private Map<String, PropModel> build(PropModel propModel) {
        if (propModel == null) {
            return new HashMap<>();
        }
        List<PropModel> childPropModels = propModel.getChildProps();
        return PropertyUtil.initPropertyMap(childPropModels);
    }

    public PropModel getSrcPropModel() {
        return srcProp;
    }

    public PropModel getTarPropModel() {
        return tarProp;
    }

    public double getSimilar() {
        return similar;
    }

    public List<PropModelMappingItem> getChildMappingItems() {
        return childMappingItems;
    }
}
