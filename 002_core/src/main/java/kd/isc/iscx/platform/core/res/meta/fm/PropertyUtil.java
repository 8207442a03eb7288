/*
 * Converts a property list into a name-keyed map that feeds the mapping process.
 */
package kd.isc.iscx.platform.core.res.meta.fm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyUtil {
    /**
     * 把属性列表转换为map类型，key为属性的name
     */
    public static Map<String, PropModel> initPropertyMap(List<PropModel> propModels) {
        // Insertion order follows the list; a repeated name overwrites the value but keeps its
        // first position.
        Map<String, PropModel> propModelMap = new LinkedHashMap<>(propModels.size());
        for (PropModel propModel : propModels) {
            propModelMap.put(propModel.getName(), propModel);
        }

        return propModelMap;
    }
}
