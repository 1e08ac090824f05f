/*
 * Merges two ConfigDocs level by level: releases, services, groups, categories and params are
 * matched by their KeyedComparable key, and each matched pair is combined by that level's
 * MergeFunction, which recurses into the level below. At the param level the first document's
 * entry wins. The single management, host and server sections take whichever side is non-null and
 * are merged only when both exist. Each result is rebuilt through ConfigDoc's package
 * constructors, which copy and re-sort every list.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * ConfigDocMerger can be used to merge two {@link ConfigDoc}s into one.
 *
 * Elements with the same key are merged recursively; if two config params have the same
 * key, the one from the first doc is kept.
 */
public class ConfigDocMerger {

  private static interface MergeFunction<T> {
    T merge(T o1, T o2);
  }

  /**
   * The merged release keeps v1's Release object; only the service lists are combined.
   */
  private static final MergeFunction<ConfigDoc.VersionConfig> VERSION_MERGE_FUNC = new MergeFunction<ConfigDoc.VersionConfig>() {
    @Override
    public ConfigDoc.VersionConfig merge(ConfigDoc.VersionConfig v1, ConfigDoc.VersionConfig v2) {
      return new ConfigDoc.VersionConfig(v1.getRelease(), mergeLists(
          v1.getServices(), v2.getServices(), SERVICE_MERGE_FUNC));
    }
  };

  private static final MergeFunction<ConfigDoc.ServiceConfig> SERVICE_MERGE_FUNC = new MergeFunction<ConfigDoc.ServiceConfig>() {
    @Override
    public ConfigDoc.ServiceConfig merge(ConfigDoc.ServiceConfig s1, ConfigDoc.ServiceConfig s2) {
      return new ConfigDoc.ServiceConfig(s1.getServiceType(), mergeLists(
          s1.getRoleTypes(), s2.getRoleTypes(), GROUP_MERGE_FUNC));
    }
  };

  private static final MergeFunction<ConfigDoc.ConfigGroup> GROUP_MERGE_FUNC = new MergeFunction<ConfigDoc.ConfigGroup>() {
    @Override
    public ConfigDoc.ConfigGroup merge(ConfigDoc.ConfigGroup g1, ConfigDoc.ConfigGroup g2) {
      return new ConfigDoc.ConfigGroup(g1.getName(), mergeLists(
          g1.getCategories(), g2.getCategories(), CATEGORY_MERGE_FUNC));
    }
  };

  private static final MergeFunction<ConfigDoc.ConfigCategory> CATEGORY_MERGE_FUNC = new MergeFunction<ConfigDoc.ConfigCategory>() {
    @Override
    public ConfigDoc.ConfigCategory merge(ConfigDoc.ConfigCategory c1, ConfigDoc.ConfigCategory c2) {
      return new ConfigDoc.ConfigCategory(c1.getName(), mergeLists(
          c1.getConfigs(), c2.getConfigs(), PARAM_MERGE_FUNC));
    }
  };

  // On a conflict, p1's values are taken wholesale.
  private static final MergeFunction<ConfigDoc.ConfigParam> PARAM_MERGE_FUNC = new MergeFunction<ConfigDoc.ConfigParam>() {
    @Override
    public ConfigDoc.ConfigParam merge(ConfigDoc.ConfigParam p1, ConfigDoc.ConfigParam p2) {
      return p1;
    }
  };

  public static ConfigDoc merge(ConfigDoc doc1, ConfigDoc doc2) {
    Preconditions.checkNotNull(doc1);
    Preconditions.checkNotNull(doc2);

    List<ConfigDoc.VersionConfig> mergedCdhProps = mergeLists(
        doc1.getCdhPropertiesByVersion(), doc2.getCdhPropertiesByVersion(), VERSION_MERGE_FUNC);

    ConfigDoc.ServiceConfig mergedMgmt =
        takeNonNullOrMerge(doc1.getMgmtService(), doc2.getMgmtService(), SERVICE_MERGE_FUNC);
    ConfigDoc.ConfigGroup mergedHosts =
        takeNonNullOrMerge(doc1.getHosts(), doc2.getHosts(), GROUP_MERGE_FUNC);
    ConfigDoc.ConfigGroup mergedCm =
        takeNonNullOrMerge(doc1.getCm(), doc2.getCm(), GROUP_MERGE_FUNC);

    return new ConfigDoc(mergedCdhProps, mergedMgmt, mergedHosts, mergedCm);
  }

  /**
   * Returns null only when both inputs are null.
   */
  private static <T> T takeNonNullOrMerge(T o1, T o2, MergeFunction<T> mergeFunc) {
    if (o1 == null || o2 == null) {
      return o1 == null ? o2 : o1;
    } else {
      return mergeFunc.merge(o1, o2);
    }
  }

  /**
   * Elements of list2 come first, each merged with any list1 element of the same key, then the
   * unmatched list1 elements follow. For example, keys [a, b] and [b, c] yield b (merged), c, then
   * a; order does not matter because the receiving constructor re-sorts. Within list1, a repeated
   * key keeps only its last element.
   */
  private static <K extends Comparable<K>, T extends ConfigDoc.KeyedComparable<K>> List<T> mergeLists(
      List<T> list1, List<T> list2, MergeFunction<T> mergeFunc) {
    Map<K, T> map1 = Maps.newHashMap();
    for (T value : list1) {
      map1.put(value.getKey(), value);
    }

    List<T> merged = Lists.newArrayList();
    for (T l2Elem : list2) {
      // Removing the match leaves map1 holding only the list1 elements that have no partner, which
      // are appended afterwards.
      T l1Elem = map1.remove(l2Elem.getKey());
      merged.add(l1Elem == null ? l2Elem : mergeFunc.merge(l1Elem, l2Elem));
    }
    merged.addAll(map1.values());
    return merged;
  }
}
