package com.wellerix.cmf.service.upgrade;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Layer for upgrade registry initialization, shared by both Command and ApiAware Handlers
 */
public class AbstractUpgradeRegistry<H extends RegisteredVersionAware<V>,
                                     V extends Comparable<V>> {

  /**
   * Comparator ordering handlers by their registered version.
   */
  protected Comparator<H> getVersionComparator() {
    return new Comparator<H>() {
      @Override
      public int compare(H left, H right) {
        // Registered versions must be mutually comparable and non-null.
        return left.getRegisteredVersion().compareTo(
          right.getRegisteredVersion());
      }
    };
  }

  /**
   * Simple comparator for ordering the upgrade handlers. Handlers are ordered
   * by their handler id.
   */
  protected Comparator<H> getHandlerComparator() {
    return new Comparator<H>() {
      @Override
      public int compare(H left, H right) {
        // Handlers with equal ids count as equal, so an ImmutableSortedSet built with this
        // comparator keeps only one of them.
        return left.getHandlerId().compareTo(right.getHandlerId());
      }
    };
  }

  /**
   * Creates a map that maps a version to all of the upgrade handlers that apply
   * when an upgrade is going to that version.
   */
  protected SortedMap<V, SortedSet<H>> buildHandlersMap(List<? extends H> handlers) {
    // Flatten and sort all the handlers by version
    List<H> flatHandlers = Lists.newArrayList(handlers);
    // Sorting by version makes handlers of equal version adjacent, so each group can be closed
    // when the version changes.
    Collections.sort(flatHandlers, getVersionComparator());

    // To each version, add all the handlers at that version
    ImmutableSortedMap.Builder<V, SortedSet<H>> b =
        ImmutableSortedMap.naturalOrder();
    V prevVersion = null;
    ImmutableSortedSet.Builder<H> setBuilder = null;
    int expectedSetSize = 0;
    for (H h : flatHandlers) {
      V version = h.getRegisteredVersion();
      // The first handler always starts a new group, because prevVersion is null. Grouping relies
      // on equals agreeing with compareTo.
      if (!version.equals(prevVersion)) {
        if (setBuilder != null) {
          SortedSet<H> set = setBuilder.build();
          // Check to ensure ImmutableSortedSet didn't silently drop duplicates.
          // This requires H to have distinct handler ids.
          Preconditions.checkArgument(set.size() == expectedSetSize,
              "Two handlers have the same toString(). Expected " +
              expectedSetSize + " distinct elements in " + set.toString());
          // Closes the previous version's group before starting the next.
          b.put(prevVersion, set);
        }
        setBuilder = ImmutableSortedSet.orderedBy(getHandlerComparator());
        expectedSetSize = 0;
      }
      setBuilder.add(h);
      expectedSetSize += 1;
      prevVersion = version;
    }

    // Handle the last set, if necessary
    if (setBuilder != null) {
      SortedSet<H> set = setBuilder.build();
      // Check to ensure ImmutableSortedSet didn't silently drop duplicates.
      // This requires H to have distinct handler ids.
      Preconditions.checkArgument(set.size() == expectedSetSize,
          "Two handlers have the same toString(). Expected " +
          expectedSetSize + " distinct elements in " + set.toString());
      b.put(prevVersion, set);
    }

    ImmutableSortedMap<V, SortedSet<H>> handlerMap = b.build();
    return handlerMap;
  }

}
