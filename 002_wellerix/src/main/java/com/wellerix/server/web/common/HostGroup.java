package com.wellerix.server.web.common;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbHost;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds a compact label from host names, e.g. host1, host2 and host3 with a shared pattern become
 * "host[1-3]".
 */
public class HostGroup {
  // Human readable display of a set of hosts.
  private final String description;

  public HostGroup(Collection<String> hostNames) {
    List<HostRange> hostRanges = HostRange.findHostRanges(hostNames);

    description = extractHostNames(hostRanges);
  }

  @Override
  public String toString() {
    return description;
  }

  /**
   * Build a human readable string of host names given a collection of host ranges.
   *
   * @param inHostRanges a collection of host ranges
   * @return a human readable string of host names falling within the input host ranges
   */
  private String extractHostNames(List<HostRange> inHostRanges) {
    // group host ranges by their pattern
    Multimap<String, HostRange> hostRangesByPattern =
        Multimaps.index(inHostRanges, new Function<HostRange, String>() {
          public String apply(HostRange hostRange) {
            return hostRange.getPattern();
          }
        });

    // for each group of host ranges, generate: ${prefix}[${collapsed-host-ranges]${suffix}
    List<String> results = Lists.newArrayList();
    // Each group with one pattern yields one segment, and segments are joined with "; ".
    for (Map.Entry<String, Collection<HostRange>> e : hostRangesByPattern.asMap()
        .entrySet()) {
      List<HostRange> hostRanges = Lists.newArrayList(e.getValue());
      List<String> ranges = Lists.newArrayList();
      for (HostRange r : hostRanges) {
        ranges.add(r.getRange());
      }

      // grab prefix and suffix
      HostRange firstRange = hostRanges.get(0);

      String result;
      if (ranges.size() == 1) {
        // A single range shows brackets only if it spans several hosts ("1-3"); a lone number is
        // inlined, giving "host5".
        if (firstRange.getRange().indexOf("-") != -1) {
          result =
              firstRange.getPrefix() + "[" + firstRange.getRange() + "]"
                  + firstRange.getSuffix();
        } else {
          result = firstRange.getPrefix() + firstRange.getRange() + firstRange.getSuffix();
        }
      } else {
        // Several ranges sharing a pattern are listed inside one bracket, e.g. "host[1-3, 7]".
        // Prefix and suffix come from the first range, since the pattern is the same across the
        // group.
        result =
            firstRange.getPrefix() + "[" + Joiner.on(", ").join(ranges) + "]"
                + firstRange.getSuffix();
      }

      results.add(result);
    }

    return Joiner.on("; ").join(results);
  }

  /**
   * Basic logic that determines if all entities in the input set are hosts
   * and if the number of hosts is more than 3.
   *
   * @param entities a collection hosts and services
   * @return true if all entities are hosts and count above 3
   */
  public static boolean tooManyHosts(Collection<? extends DbBase> entities) {
    // return false if any entity is not a host
    for (DbBase entity : entities) {
      if (!(entity instanceof DbHost)) {
        return false;
      }
    }

    return entities.size() > 3;
  }

  /**
   * Convenience function to convert the name of a collection of hosts into a set of
   * {@link HostRange}s in string form.
   */
  public static String collapse(Collection<? extends DbBase> entities) {
    List<String> hostNames = Lists.newArrayList();
    for (DbBase entity : entities) {
      hostNames.add(((DbHost) entity).getName());
    }

    return new HostGroup(hostNames).toString();
  }
}
