/*
 * Maps target properties to source properties, producing one mapping item per target. For each
 * target it tries an exact key lookup, then a lookup by decorated label, then a
 * longest-common-subsequence score on lowercased names. A fuzzy match is accepted only at or above
 * the 0.8 ratio. Entries are paired only with entries and non-entries only with non-entries, and
 * the item constructor recurses into entry children. The returned list puts non-entry targets
 * before entry targets.
 */
package kd.isc.iscx.platform.core.res.meta.fm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.platform.core.mapping.stringsimilarity.LongestCommonSubsquence;
import kd.isc.iscb.platform.core.mapping.stringsimilarity.StringSimilarity;
import kd.isc.iscb.util.misc.Pair;

public class PropModelMappingProcess {

    /**
     * Returns the fixed acceptance threshold set in the constructor.
     */
    public double getMatchRatio() {
        return matchRatio;
    }

    private Map<String, PropModel> srcPropModels;

    private Map<String, PropModel> tarPropModels;

    private StringSimilarity algorithm;

    private double matchRatio;

    public PropModelMappingProcess(Map<String, PropModel> srcPropModels, Map<String, PropModel> tarPropModels) {
        this.srcPropModels = srcPropModels;
        this.tarPropModels = tarPropModels;
        algorithm = LongestCommonSubsquence.INSTANCE;
        matchRatio = 0.8;
    }

    /**
     * Each target yields exactly one item, matched or not. A source is never removed after being
     * matched, so several targets can share one source.
     */
    public List<PropModelMappingItem> handle() {
        Map<String, PropModel> srcMapWithNameKey = initMapWithName(srcPropModels);

        List<PropModelMappingItem> list = new ArrayList<>(tarPropModels.size());
        for (Map.Entry<String, PropModel> tarEntry : tarPropModels.entrySet()) {
            addMappingItem(srcMapWithNameKey, list, tarEntry, null);
        }
        sort(list);
        return list;
    }

    /**
     * Collections.sort is stable, so non-entry targets keep their map order and come first,
     * followed by entry targets in their map order.
     */
    private void sort(List<PropModelMappingItem> list) {
        Collections.sort(list, new Comparator<PropModelMappingItem>() {
            @Override
            public int compare(PropModelMappingItem o1, PropModelMappingItem o2) {
                PropModel o1TarPropModel = o1.getTarPropModel();
                PropModel o2TarPropModel = o2.getTarPropModel();
                if (bothAreStruct(o1TarPropModel, o2TarPropModel)) {
                    return 0;
                } else if (bothAreNotStruct(o1TarPropModel, o2TarPropModel)) {
                    return 0;
                }
                // Reached only when exactly one side is an entry, and the entry sorts after the
                // other.
                if (o1TarPropModel.isEntry()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    private void addMappingItem(Map<String, PropModel> srcMapWithNameKey, List<PropModelMappingItem> list,
                                       Map.Entry<String, PropModel> tarEntry, PropModelMappingItem parentItem) {
        PropModel tarPropModel = tarEntry.getValue();

        PropModelMappingItem mappingItem = initMappingItem(tarPropModel,
                srcPropModels, srcMapWithNameKey, parentItem);

        // A missing or weak match becomes an item with no source and a score of 0. For example, a
        // best fuzzy score of 0.75 is rejected, while 0.85 is kept with that score.
        if (!hasFoundMappingItem(mappingItem) || mappingItem.getSimilar() < matchRatio) {
            list.add(new PropModelMappingItem(tarPropModel, null, 0));
            return;
        }
        list.add(mappingItem);
    }

    private boolean hasFoundMappingItem(PropModelMappingItem mappingItem) {
        return mappingItem != null && mappingItem.getSrcPropModel() != null;
    }


    private PropModelMappingItem initMappingItem(PropModel tarPropModel, Map<String, PropModel> srcPropModels,
                                                        Map<String, PropModel> srcMapWithNameKey, PropModelMappingItem parentItem) {
        // With no sources, every target ends up unmatched through addMappingItem.
        if (srcPropModels == null || srcPropModels.size() == 0) {
            return null;
        }

        // The source map is keyed by name when built by PropertyUtil, so this is an exact name
        // match.
        PropModel matchProp = srcPropModels.get(tarPropModel.getName());
        if (matchProp != null) {
            return checkEntryTypeAndMapping(tarPropModel, matchProp, srcPropModels, parentItem);
        }

        // The label key includes the data type and flags, so this hits only when those agree as
        // well.
        matchProp = srcMapWithNameKey.get(tarPropModel.getLabel());
        if (matchProp != null) {
            return checkEntryTypeAndMapping(tarPropModel, matchProp, srcPropModels, parentItem);
        }
        return getPropModelMappingItem(tarPropModel, srcPropModels);
    }

    private PropModelMappingItem getPropModelMappingItem(PropModel tarPropModel, Map<String, PropModel> srcPropModels) {
        Pair<PropModel, Double> pair = findMostSimilarPropFromModels(tarPropModel, srcPropModels.values());
        return new PropModelMappingItem(tarPropModel, pair.getKey(), pair.getValue());
    }

    /**
     * The first argument is the target being matched, and the collection holds the sources.
     * Sources of a different entry kind are skipped, and a score of exactly 1.0 returns at once.
     * Otherwise the first source with the strictly highest score wins ties. If nothing scores
     * above 0, the pair holds a null property and 0.
     */
    private Pair<PropModel, Double> findMostSimilarPropFromModels(PropModel srcPropModel,
                                                                         Collection<PropModel> tarPropModels) {
        PropModel mostSimilarProp = null;
        double mostSimilar = 0;
        for (PropModel tarPropModel : tarPropModels) {
            if (onlyOnePropTypeIsEntry(srcPropModel, tarPropModel)) {
                continue;
            }

            double similar = calcSimilarIgnoreCase(srcPropModel.getName(), tarPropModel.getName());
            int compare = Double.compare(similar, (double) 1.0F);
            if (compare == 0) {
                return new Pair<>(tarPropModel, 1.0);
            } else if (similar > mostSimilar) {
                mostSimilar = similar;
                mostSimilarProp = tarPropModel;
            }
        }
        return new Pair<>(mostSimilarProp, mostSimilar);
    }

    /**
     * Lowercasing with Locale.ENGLISH makes the comparison case-insensitive and independent of the
     * default locale.
     */
    private double calcSimilarIgnoreCase(String srcPropName, String tarPropName) {
        return algorithm.calculate(srcPropName.toLowerCase(Locale.ENGLISH), tarPropName.toLowerCase(Locale.ENGLISH));
    }

    private boolean onlyOnePropTypeIsEntry(PropModel srcPropModel, PropModel tarPropModel) {
        if (srcPropModel.isEntry() && !tarPropModel.isEntry()) {
            return true;
        }
        if (!srcPropModel.isEntry() && tarPropModel.isEntry()) {
            return true;
        }
        return false;
    }

    /**
     * A name or label hit is accepted with score 1 only when both sides have the same entry kind;
     * otherwise the fuzzy search runs over all sources.
     */
    private PropModelMappingItem checkEntryTypeAndMapping(PropModel tarPropModel, PropModel srcPropModel,
                                                          Map<String, PropModel> srcPropModels, PropModelMappingItem parentItem) {
        if (bothAreStruct(tarPropModel, srcPropModel)) {
            return new PropModelMappingItem(tarPropModel, srcPropModel, 1);
        } else if (bothAreNotStruct(tarPropModel, srcPropModel)) {
            return new PropModelMappingItem(tarPropModel, srcPropModel, 1);
        }
        return getPropModelMappingItem(tarPropModel, srcPropModels);
    }

    private boolean bothAreNotStruct(PropModel tarPropModel, PropModel srcPropModel) {
        return !srcPropModel.isEntry() && !tarPropModel.isEntry();
    }

    private boolean bothAreStruct(PropModel tarPropModel, PropModel srcPropModel) {
        return srcPropModel.isEntry() && tarPropModel.isEntry();
    }

    /**
     * Keys sources by decorated label; on a duplicate label, the last source visited wins.
     */
    private Map<String, PropModel> initMapWithName(Map<String, PropModel> srcPropModels) {
        Collection<PropModel> values = srcPropModels.values();
        Map<String, PropModel> map = new HashMap<>(values.size());
        for (PropModel propModel : values) {
            map.put(propModel.getLabel(), propModel);
        }

        return map;
    }
}
