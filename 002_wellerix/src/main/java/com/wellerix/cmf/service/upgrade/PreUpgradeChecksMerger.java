package com.wellerix.cmf.service.upgrade;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Groups flat pre-upgrade check results into a nested tree keyed service, category, state, then
 * message id, and fills in per-category levels and per-service summary counts.
 */
public class PreUpgradeChecksMerger {
  public TreeMap<ServiceInfo, TreeMap<CheckInfo, TreeMap<PreUpgradeCheckResult.State,
      TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>> mergeServiceChecks(
      List<PreUpgradeCheckResult> stagedResults) {

    TreeMap<ServiceInfo, TreeMap<CheckInfo, TreeMap<PreUpgradeCheckResult.State, TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>>
        resultMap = Maps.newTreeMap();

    // A null input list yields an empty map rather than an exception.
    if (stagedResults != null) {
      for (PreUpgradeCheckResult result : stagedResults) {
        mergeServiceCheckHelper(resultMap, result);
      }
    }

    // Now set summary as well as the over-all level at each category line
    for (Map.Entry<ServiceInfo, TreeMap<CheckInfo,
        TreeMap<PreUpgradeCheckResult.State, TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>>
        serviceEntry : resultMap.entrySet()) {
      long ok = 0;
      long warning = 0;
      long error = 0;

      for (Map.Entry<CheckInfo, TreeMap<PreUpgradeCheckResult.State, TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>
          categoryEntry : serviceEntry.getValue().entrySet()) {
        // Find the highest state within this category; it decides the category level
        // and which summary counter is incremented.
        PreUpgradeCheckResult.State overallCategoryState = null;
        // The highest ordinal wins, so the state enum's declaration order defines severity;
        // reordering its constants changes every category level.
        for (PreUpgradeCheckResult.State state : categoryEntry.getValue().keySet()) {
          if (overallCategoryState == null) {
            overallCategoryState = state;
          } else if (state.ordinal() > overallCategoryState.ordinal()) {
            overallCategoryState = state;
          }
        }
        // overallCategoryState is never null here because a category map is only created while
        // adding a result, so every category has at least one state key.
        switch (overallCategoryState) {
          case OK:
            ok++;
            break;
          case WARNING:
            warning++;
            break;
          case ERROR:
            error++;
            break;
          // Any state other than OK, WARNING or ERROR still sets the category level but is not
          // counted in the summary.
          default:
            break;
        }
        // Now set the over-all category level
        categoryEntry.getKey().setLevel(overallCategoryState);
      }
      // Now set the appropriate summary info for each service line
      serviceEntry.getKey().setSummary(SummaryInfo.of(
          new SummaryInfo.Stats(error, warning, ok)
      ));
    }
    return resultMap;
  }

  // Checks the result map if the service entry, category, state and check already exists
  // If it does, add the result to the corresponding set. If not, initialize and add to the
  // corresponding set as well.
  private void mergeServiceCheckHelper(TreeMap<ServiceInfo, TreeMap<CheckInfo,
      TreeMap<PreUpgradeCheckResult.State, TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>>
      resultMap, PreUpgradeCheckResult result) {
    // Let's get the service info corresponding to this result
    ServiceInfo serviceInfo = result.getContext().getServiceInfo();

    // Level 2: Map of Category (CheckInfo) to TreeMap of PreUpgradeCheckResult.State to TreeMap of String to TreeSet of
    // PreUpgradeCheckResult for this service.
    TreeMap<CheckInfo, TreeMap<PreUpgradeCheckResult.State, TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>
        categoryResultMap = getOrInitialize(resultMap, serviceInfo);

    CheckInfo checkInfo = result.getCheckInfo();
    // Level 3: Map of PreUpgradeCheckResult.State to TreeMap of String to TreeSet of PreUpgradeCheckResult.
    // We get this result from the above map for this particular CheckInfo from the current result.
    TreeMap<PreUpgradeCheckResult.State, TreeMap<String, TreeSet<PreUpgradeCheckResult>>>
        stateResultMap = getOrInitialize(categoryResultMap, checkInfo);

    // Next let's get the state of current result so that we can fetch the corresponding map
    // from stateResultMap if present. If there is no pre-existing mapping, we can initialize and add.
    PreUpgradeCheckResult.State state = result.getState();
    // Level 4: Map of String to a TreeSet of PreUpgradeCheckResult.
    // We get this result from the above map if there is a pre-existing mapping for this particular
    // State field of the current result. If not, we initialize it and add to the stateResultMap map
    // which will be then added to the categoryResultMap and further on for each service.
    TreeMap<String, TreeSet<PreUpgradeCheckResult>>
        messageResultMap = getOrInitialize(stateResultMap, state);

    // Results with the same message id under one state share a set; TreeSet ordering also drops
    // results that compare equal.
    String messageId = result.getDescription().messageId;
    TreeSet<PreUpgradeCheckResult> resultSet = messageResultMap.get(messageId);
    if (resultSet == null) {
      resultSet = Sets.newTreeSet();
    }
    // Now just add this result to the set that corresponds to this messageId.
    resultSet.add(result);

    // These puts write back maps already stored by getOrInitialize, so they only re-set existing
    // entries.
    messageResultMap.put(messageId, resultSet);

    // Now let's add all the maps back to the parent map for this service all the way to service-level
    stateResultMap.put(state, messageResultMap);
    categoryResultMap.put(checkInfo, stateResultMap);
    resultMap.put(serviceInfo, categoryResultMap);
  }

  // Convenience method to initialize the key A to the maps from a tree map by generics.
  // Looks to see if the key A already exists in the top level of a map.
  private <A, B extends Comparable<B>, C> TreeMap<B, C> getOrInitialize(TreeMap<A, TreeMap<B, C>> resultMap, A key) {
    TreeMap<B, C> innerMap = resultMap.get(key);
    if (null == innerMap) {
      innerMap = Maps.newTreeMap();
      resultMap.put(key, innerMap);
    }
    return innerMap;
  }
}
