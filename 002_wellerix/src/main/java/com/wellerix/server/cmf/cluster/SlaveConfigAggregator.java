package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Groups slave hosts by a config value. The distinct values can be retrieved ranked in
 * descending order of the number of hosts that share them.
 *
 * @param <T> type of the config value
 */
public class SlaveConfigAggregator<T> {

  // Maps each config value to a list of hosts that use that value
  private Map<T, List<DbHost>> configListOfHosts;
  // After <code>sort</code> is called, sortedValues gets initialized to a descending order
  // list of config settings.
  private List<T> sortedValues;

  public SlaveConfigAggregator() {
    this.configListOfHosts = Maps.newLinkedHashMap();
  }

  /**
   * Different hosts of a service have different config groups and
   * hence different configs. Build a map from config to list of affected hosts.
   */
  public void put(T value, DbHost h) {
    // Values are map keys, so T needs consistent equals and hashCode; a repeated host is added
    // again.
    if (configListOfHosts.containsKey(value)) {
      configListOfHosts.get(value).add(h);
    } else {
      configListOfHosts.put(value, Lists.newArrayList(h));
    }
    // Once sorted, every put re-sorts so ranked lookups stay current.
    if (sortedValues != null) {
      // Sort fresh if sort had been called
      sort();
    }
  }

  /**
   * Compares by host count only, so values with equal counts fall back to the stable order of the
   * sort input.
   */
  private static Comparator<List<DbHost>> HOST_LIST_COMPARATOR = new Comparator<List<DbHost>>() {

    @Override
    public int compare(List<DbHost> l1, List<DbHost> l2) {
      return Ints.compare(l1.size(), l2.size());
    }

  };

  /**
   * Sort the aggregated data by host list size, largest first
   */
  private void sort() {
    // Values ranked by how many hosts share them, most first; ties keep insertion order from the
    // linked map.
    sortedValues =
        Ordering.from(HOST_LIST_COMPARATOR).reverse().onResultOf(Functions.forMap(configListOfHosts))
            .immutableSortedCopy(configListOfHosts.keySet());
    Preconditions.checkState(sortedValues.size() == configListOfHosts.size());
  }

  /**
   * Get the <code>rank</code>-th config value
   */
  public T getRankedValue(int rank) {
    if (sortedValues == null) {
      sort();
    }
    // Rank 0 is the most common value; a rank outside 0 to getSize() - 1 throws.
    return sortedValues.get(rank);
  }

  /**
   * Get the host list with <code>rank</code>-th "common" config value
   */
  public List<DbHost> getSimilarHostList(int rank) {
    if (sortedValues == null) {
      sort();
    }
    return configListOfHosts.get(sortedValues.get(rank));
  }

  /**
   * Get the size of the map, count of different unique config values.
   */
  public int getSize() {
    return configListOfHosts.size();
  }

  public boolean isEmpty() {
    return configListOfHosts.isEmpty();
  }
}
