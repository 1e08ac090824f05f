package com.wellerix.server.cmf.cluster;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Factory helpers that filter AutoConfigs before building an AutoConfigCollection; the input lists
 * are never modified.
 */
public class AutoConfigCollectionUtils {

  /**
   * Builds an auto-config collection with only editable configs.
   */
  public static AutoConfigCollection
    buildEditableACC(List<AutoConfig> autoConfigs, AutoConfigComparator acComp) {
    List<AutoConfig> editableACs = Lists.newArrayList();
    for (AutoConfig ac : autoConfigs) {
      if (ac.isEditable()) {
        editableACs.add(ac);
      }
    }

    return new AutoConfigCollection(editableACs, acComp);
  }

  /**
   * Builds an auto-config collection to be displayed to the user.
   */
  public static AutoConfigCollection
    buildDisplayACC(List<AutoConfig> autoConfigs, AutoConfigComparator acComp) {
    List<AutoConfig> displayACs = Lists.newArrayList();
    for (AutoConfig ac : autoConfigs) {
      // CREATED ones are shown even when not editable, so the user can see changes to existing
      // roles; others appear only if the user can edit them.
      if (ac.getResourceStatus() == AutoConfig.ResourceStatus.CREATED || ac.isEditable()) {
        displayACs.add(ac);
      }
    }

    return new AutoConfigCollection(displayACs, acComp);
  }

  /**
   * Returns a new list of the AutoConfigs, sorted with the given comparator.
   */
  public static List<AutoConfig> getOrderedAutoConfigs(Collection<AutoConfig> autoConfigs,
      final AutoConfigComparator cmp) {
    // Sorts a copy, so the caller's collection keeps its order.
    List<AutoConfig> autoConfigList = Lists.newArrayList(autoConfigs);
    Collections.sort(autoConfigList, cmp);
    return autoConfigList;
  }
}
