package com.wellerix.server.web.common;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Represents a range of hosts in a cluster. A Range is described
 * by a pattern. For example, foo[1-10]bar is described
 * by the pattern foo*bar, with the range 1-10
 */
public class HostRange {
  private final List<HostPart> hostParts;
  private final String pattern;
  private final String min;
  private final String max;
  private final String prefix;
  private final String range;
  private final String suffix;

  /**
   * Create a HostRange. A HostRange must contain at least one HostPart.
   *
   * @param hostParts A list of HostParts contained in the range
   * @param pattern The pattern describing the range
   * @param min The minimum value
   * @param max The maximum value
   */
  HostRange(List<HostPart> hostParts, String pattern, String min, String max) {
    this.hostParts = hostParts;
    this.pattern = pattern;
    this.min = min;
    this.max = max;

    // A pattern without a wildcard means the hosts had no numeric part; the whole name is then the
    // prefix and range and suffix are empty.
    int wildCardPos = pattern.indexOf("*");

    if (wildCardPos != -1) {
      this.prefix = pattern.substring(0,wildCardPos);
      // A single host gives a bare number, e.g. "5"; otherwise the original strings are joined, so
      // zero padding survives, e.g. "01-10".
      this.range = min.equals(max) ? min : min + "-" + max;
      this.suffix = pattern.substring(wildCardPos + 1, pattern.length());
    } else {
      this.prefix = pattern;
      this.range = "";
      this.suffix = "";
    }
  }

  /**
   * The host pattern matched by this host range. For example, for hosts foo1bar
   * through foo10bar, this would be foo*bar.
   *
   * @return A pattern describing this range
   */
  public String getPattern() {
    return pattern;
  }

  /**
   * The host prefix (leading part, before the pattern) matched by this host range.
   * For example, for hosts foo1bar through foo10bar,
   * this would be foo.
   *
   * @return The prefix matched by the range
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * The host range (middle part, matched by the pattern) of this host range.
   * For example, for hosts foo1bar through foo10bar, this
   * would be 1-10.
   *
   * @return The range matched by the pattern
   */
  public String getRange() {
    return range;
  }

  /**
   * The host suffix (trailing part, after the pattern) matched by this host range.
   * For example, for hosts foo1bar through foo10bar,
   * this would be bar.
   *
   * @return The suffix matched by the range
   */
  public String getSuffix() {
    return suffix;
  }

  @Override
  public String toString() {
    if (min.equals(max)) {
      // Only the first wildcard position is ever written as "*" by HostPart.getPattern, but
      // replaceAll would also replace any literal asterisk in a host name.
      return pattern.replaceAll("\\*", min);
    } else {
      return pattern.replaceAll("\\*", "[" + min + "-" + max + "]");
    }
  }

  /**
   * Find the host ranges the collection of host names.
   *
   * @param hostNames the collection of names
   * @return the list of host ranges
   */
  public static List<HostRange> findHostRanges(Collection<String> hostNames) {
    // The names are copied and sorted so grouping by mask sees hosts in lexical order; the
    // caller's collection is not modified.
    List<String> sortedHostNames = Lists.newArrayList(hostNames);
    Collections.sort(sortedHostNames);

    List<HostPart> hostParts = Lists.newArrayList();
    for (String hostName : sortedHostNames) {
      hostParts.add(new HostPart(hostName));
    }

    return findHostRangesFromParts(hostParts);
  }

  /**
   * Find the list of HostRanges for a list of HostParts which each describe a host.
   *
   * @param hostParts the collection of HostParts
   * @return the list of host ranges
   */
  private static List<HostRange> findHostRangesFromParts(List<HostPart> hostParts) {
    // First, group the hosts based on their masked parts
    Multimap<String, HostPart> hostsByMasks = Multimaps.index(hostParts, new Function<HostPart, String>() {
      @Override
      public String apply(HostPart hostPart) {
        // The key is the host name with every numeric part replaced by "*", so foo1bar2 and
        // foo9bar3 share the key foo*bar*.
        return Joiner.on("").join(hostPart.maskedParts);
      }
    });

    List<HostRange> result = Lists.newArrayList();
    // Next, generate the ranges for each grouping
    for (Map.Entry<String, Collection<HostPart>> entry : hostsByMasks.asMap().entrySet()) {
      List<HostPart> hostPartsByMask = Lists.newArrayList(entry.getValue());

      // All parts in a group share the same mask, so the first one's numeric positions stand for
      // the whole group.
      HostPart hostPart = hostPartsByMask.iterator().next();
      List<Integer> numericPartPositions = hostPart.numericPartPositions;
      if (numericPartPositions.isEmpty()) {
        // No numeric parts, nothing to do
        result.add(new HostRange(hostPartsByMask, hostPart.hostName, "", ""));
      } else if (numericPartPositions.size() == 1) {
        // Simple case, we found the only numeric part
        result.addAll(splitIntoRanges(hostPartsByMask));
      } else {
        // Need to choose the best numeric part first
        chooseBestNumericPart(hostPartsByMask);
        // Recurse using some more (and masked appropiately) parts
        result.addAll(findHostRangesFromParts(hostPartsByMask));
      }
    }

    return result;
  }

  public List<HostPart> getHostParts() {
    return hostParts;
  }

  /**
   * Describes each host and the parts that make it up.
   */
  private static class HostPart {
    private static final String OTHER_REGEX = "[^\\d]+";

    private static final String NUMBER_REGEX = "[\\d]+";

    private final List<String> originalParts;

    private final List<Object> parts;

    private final List<String> maskedParts;

    private final List<Integer> numericPartPositions;

    private final String hostName;

    /**
     * Splits the hostname into parts. Parts are either numeric or non-numeric. For example, the following
     * parts are extracted from foo21bar34.baz56:
     *
     * foo mapped to non-numeric
     * 21 mapped to numeric
     * bar mapped to non-numeric
     * 34 mapped to numeric
     * .baz mapped to non-numeric
     * 56 mapped to numeric
     *
     * The numeric parts are converted to longs to allow differences betwen these parts to be computed.
     */
    public HostPart(String hostName) {
      this.hostName = hostName;
      // oi indexes the non-numeric pieces and ni the numeric ones; splitting on digits yields a
      // leading empty string when the name starts with a digit, which is why ni starts at 1 in the
      // usual case.
      int oi = 0, ni = 1;

      String[] others = hostName.split(NUMBER_REGEX);
      String[] numbers = hostName.split(OTHER_REGEX);

      this.originalParts = Lists.newLinkedList();    // keeps the string version, not modified
      this.parts = Lists.newLinkedList(); // hold both numbers and strings
      boolean fromNumbers = false;
      boolean changed = false;
      // A name starting with a digit makes the first non-numeric piece empty, so extraction starts
      // with the numbers at index 0 and the others at index 1.
      if (others[0].isEmpty()) {
        fromNumbers = true;
        ni = 0;
        oi = 1;
      }

      // Pieces alternate between numeric and non-numeric; the loop stops once neither side can add
      // a piece.
      do {
        changed = false;

        if (fromNumbers && ni < numbers.length && !numbers[ni].isEmpty()) {
          String part = numbers[ni++];
          originalParts.add(part);
          Object partObj;
          try {
            partObj = Long.parseLong(part);
          } catch (NumberFormatException e) {
            // Digit runs too long for a long stay strings, so they are masked as literals rather
            // than treated as numbers.
            partObj = part;
          }
          parts.add(partObj);

          fromNumbers = false;
          changed = true;
        }

        if (!fromNumbers && oi < others.length && !others[oi].isEmpty()) {
          String part = others[oi++];
          originalParts.add(part);
          parts.add(part);

          fromNumbers = true;
          changed = true;
        }
      } while (changed);

      // Compute the "masked" parts, where each numeric part is replaced with a *
      this.maskedParts = mask(parts);

      // Initially, all the numeric parts are available for selection
      this.numericPartPositions = Lists.newArrayList();
      for (int i = 0; i < maskedParts.size(); i++) {
        if (maskedParts.get(i).equals("*")) {
          numericPartPositions.add(i);
        }
      }
    }

    /**
     * Sets this host part to be a host part with only one numeric part - the one found
     * at position.
     *
     * @param position the numeric part position
     */
    private void setNumericPartPosition(int position) {
      // Make all the numeric parts literal again except the one at position
      for (int p : numericPartPositions) {
        if (position != p) {
          // Restoring the original text, not the parsed long, keeps leading zeros in the mask, so
          // "01" and "1" fall into different groups.
          maskedParts.set(p, originalParts.get(p));
        }
      }

      numericPartPositions.clear();
      numericPartPositions.add(position);
    }

    /**
     * @return the numeric part for this host. There must only be one at this point - otherwise,
     * why are we calling this method ?
     */
    private long getNumericPart() {
      Preconditions.checkState(!numericPartPositions.isEmpty());
      // The cast holds because numeric positions only ever point at parts that were parsed as
      // Long.
      return (Long) parts.get(numericPartPositions.get(0));
    }

    /**
     * @return the originalPart for the first numeric part.
     */
    private String getOriginalNumericPart() {
      Preconditions.checkState(!numericPartPositions.isEmpty());
      return originalParts.get(numericPartPositions.get(0));
    }

    /**
     * @return the pattern where the first numeric group is replaced by *
     */
    private String getPattern() {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < originalParts.size(); i++) {
        // Only the first remaining numeric position becomes "*"; callers reach this after the list
        // has been cut down to one position.
        if (i == numericPartPositions.get(0)) {
          sb.append("*");
        } else {
          sb.append(originalParts.get(i));
        }
      }

      return sb.toString();
    }

    /**
     * Returns the items of all the numeric parts concantenated together
     * with commas except for the one at the specified position.
     *
     * @param position Where we need to find a number
     * @return the comma separated list of numeric parts
     */
    private String getOtherNumericParts(int position) {
      List<String> numericParts = Lists.newArrayList();

      for (int i = 0; i < numericPartPositions.size(); i++) {
        if (position != numericPartPositions.get(i)) {
          // The parsed value is used, so "01" and "1" give the same key here.
          numericParts.add(parts.get(numericPartPositions.get(i)).toString());
        }
      }

      return Joiner.on(",").join(numericParts);
    }

    /**
     * Replace all the parts that are Numbers with *
     *
     * @param parts the parts to mask
     * @return the masked parts
     */
    private List<String> mask(Iterable<Object> parts) {
      List<String> result = Lists.newArrayList();

      for (Object part : parts) {
        if (part instanceof Number) {
          result.add("*");
        } else {
          result.add(part.toString());
        }
      }

      return result;
    }
  }

  /**
   * Creates a host range from a list of HostParts
   *
   * @param hostParts the list of HostParts
   * @return the HostRange
   */
  private static HostRange createRange(List<HostPart> hostParts) {
    HostPart firstPart = hostParts.get(0);
    HostPart lastPart = hostParts.get(hostParts.size() - 1);

    return new HostRange(hostParts, firstPart.getPattern(),
        firstPart.getOriginalNumericPart(), lastPart.getOriginalNumericPart());
  }

  /**
   * Comparator for comparing the numeric part of HostParts. To be used in
   * sort() calls.
   */
  private static Comparator<HostPart> HOST_PART_COMPARATOR = new Comparator<HostPart>() {
    @Override
    public int compare(HostPart hp1, HostPart hp2) {

      long np1 = hp1.getNumericPart();
      long np2 = hp2.getNumericPart();
      if (np1 > np2) {
        // Long values are compared directly rather than subtracted, which avoids overflow for
        // large numbers.
        return 1;
      } else if (np1 < np2) {
        return -1;
      } else {
        return 0;
      }
    }
  };

  /**
   * Returns a list of HostRanges based on the HostParts passed in, which are assumed to be consistent.
   * The result is a list of so-called monotonic ranges (ie groups in which the numeric part increases
   * by exactly 1 from group to group)
   *
   * Assumes the numericPartPositions of each part are already set (they are equal across hostParts)
   *
   * @param hostParts the collections of HostParts
   * @return the list of host ranges
   */
  private static List<HostRange> splitIntoRanges(List<HostPart> hostParts) {
    List<HostRange> results = Lists.newArrayList();
    List<HostPart> current = Lists.newArrayList();
    int len = hostParts.size();
    int prevIndex = 0;

    // nothing to do
    if (len == 0) {
      return results;
    }

    List<HostPart> sortedHostParts = Lists.newArrayList(hostParts);
    // Sorting numerically puts 2 before 10, which a lexical order would not.
    Collections.sort(sortedHostParts, HOST_PART_COMPARATOR);

    current.clear();
    current.add(sortedHostParts.get(0));
    for (int i = 1; i < len; i++) {
      long curr = sortedHostParts.get(i).getNumericPart();
      // A run continues only when the value is exactly one more than the last kept one; duplicates
      // or gaps start a new range, e.g. 1,2,3,5 gives 1-3 and 5.
      if (curr == 1 + sortedHostParts.get(prevIndex).getNumericPart()) {
        current.add(sortedHostParts.get(i));
        prevIndex = i;
      } else {
        results.add(createRange(current));
        prevIndex = i;
        current = Lists.newArrayList();
        current.add(sortedHostParts.get(i));
      }
    }

    // create an add the last one.
    results.add(createRange(current));
    return results;
  }

  private static class PositionAndCount {
    private final int position;
    private final int count;

    PositionAndCount(int position, int count) {
      this.position = position;
      this.count = count;
    }
  };

  /**
   * Modifies the HostPart instances by choosing the "best" numeric position to be the only
   * one available. The best one is described as the one that results in the fewest number of
   * ranges.
   *
   * Assumes that, in the set of HostParts passed in, all have the same maskedParts.
   * @param hostParts the HostParts to modify
   */
  private static void chooseBestNumericPart(List<HostPart> hostParts) {
    // store the list of position and counts
    List<PositionAndCount> positionAndCounts = Lists.newArrayList();

    // pick each numeric part position and for each one of them, see how many ranges
    // we would end up with. To do that, group together all the parts that are the same
    // except for the current position we're considering.
    for (final int position : hostParts.get(0).numericPartPositions) {
      // Index the hosts by each position. For each value of the position, there may be multiple
      // hosts, because all the other numeric parts can vary.
      Multimap<String, HostPart> hostsByOtherParts = Multimaps.index(hostParts, new Function<HostPart, String>() {
        @Override
        public String apply(HostPart hostPart) {
          return hostPart.getOtherNumericParts(position);
        }
      });

      // The count is the number of distinct combinations of the other numeric parts, which bounds
      // how many ranges that position would yield at least.
      positionAndCounts.add(new PositionAndCount(position, hostsByOtherParts.keySet().size()));
    }

    // sort the positionAndCounts by increasing counts so we end up with a nice result
    Collections.sort(positionAndCounts, new Comparator<PositionAndCount>() {
      @Override
      public int compare(PositionAndCount pc1, PositionAndCount pc2) {
        // Counts are bounded by the number of hosts, so subtraction cannot overflow.
        return pc1.count - pc2.count;
      }
    });

    // positionAndCounts has at least one element - the position we want.
    int bestNumericPartPos = positionAndCounts.get(0).position;
    for (HostPart hostPart : hostParts) {
      hostPart.setNumericPartPosition(bestNumericPartPos);
    }
  }
}
