package com.wellerix.cmf.version;

import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeMap;
import com.google.common.collect.TreeRangeSet;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A map from ranges of releases to values, e.g. the handler or the metric source that applies
 * to each range of CDH releases. Where ranges overlap, the one that starts later (the one for the
 * newer releases) keeps them, whatever the order in which they were put.
 */
public final class ReleaseRangeMap<V> implements RangeMap<Release, V> {
  private final RangeMap<Release, V> delegate;
  /** The ranges put, ordered by their lower bounds (in the order put where these are equal). */
  private final List<Map.Entry<Range<Release>, V>> puts = Lists.newArrayList();
  /** The releases that each entry of {@code puts} still holds, at the same index. */
  private final List<RangeSet<Release>> held = Lists.newArrayList();

  private ReleaseRangeMap(RangeMap<Release, V> delegate) {
    this.delegate = delegate;
  }

  public static <V> ReleaseRangeMap<V> create() {
    return new ReleaseRangeMap<V>(TreeRangeMap.<Release, V>create());
  }

  public static <V> ReleaseRangeMap<V> of(Range<Release> range, V value) {
    ReleaseRangeMap<V> map = create();
    map.put(range, value);
    return map;
  }

  /**
   * Whether every release in the range has a value, i.e. the ranges of this map, joined, enclose
   * it.
   */
  public boolean covers(Range<Release> range) {
    Range<Release> joined = null;
    for (Range<Release> r : delegate.subRangeMap(range).asMapOfRanges().keySet()) {
      if (joined == null) {
        joined = r;
      } else if (joined.isConnected(r)) {
        joined = joined.span(r);
      } else {
        return false;
      }
    }
    if (joined == null) {
      return range.isEmpty();
    }
    return joined.encloses(range);
  }

  @Override
  public V get(Release key) {
    return delegate.get(key);
  }

  @Override
  public Entry<Range<Release>, V> getEntry(Release key) {
    return delegate.getEntry(key);
  }

  @Override
  public Range<Release> span() {
    return delegate.span();
  }

  @Override
  public void put(Range<Release> range, V value) {
    int i = puts.size();
    while (i > 0 && startsAfter(puts.get(i - 1).getKey(), range)) {
      i--;
    }
    // The ranges that start later keep their releases: the new one takes the rest.
    RangeSet<Release> rest = TreeRangeSet.create();
    rest.add(range);
    for (RangeSet<Release> later : held.subList(i, held.size())) {
      rest.removeAll(later);
    }
    for (Range<Release> r : rest.asRanges()) {
      delegate.put(r, value);
    }
    puts.add(i, Maps.immutableEntry(range, value));
    RangeSet<Release> kept = TreeRangeSet.create();
    kept.add(range);
    held.add(i, kept);
  }

  private static boolean startsAfter(Range<Release> a, Range<Release> b) {
    if (!a.hasLowerBound() || !b.hasLowerBound()) {
      return a.hasLowerBound();
    }
    int c = a.lowerEndpoint().compareTo(b.lowerEndpoint());
    return c > 0 || (c == 0 && a.lowerBoundType() == BoundType.OPEN
        && b.lowerBoundType() == BoundType.CLOSED);
  }

  @Override
  public void putAll(RangeMap<Release, V> rangeMap) {
    for (Map.Entry<Range<Release>, V> e : rangeMap.asMapOfRanges().entrySet()) {
      put(e.getKey(), e.getValue());
    }
  }

  @Override
  public void clear() {
    delegate.clear();
    puts.clear();
    held.clear();
  }

  @Override
  public void remove(Range<Release> range) {
    delegate.remove(range);
    for (RangeSet<Release> kept : held) {
      kept.remove(range);
    }
  }

  @Override
  public Map<Range<Release>, V> asMapOfRanges() {
    return delegate.asMapOfRanges();
  }

  @Override
  public Map<Range<Release>, V> asDescendingMapOfRanges() {
    return delegate.asDescendingMapOfRanges();
  }

  @Override
  public RangeMap<Release, V> subRangeMap(Range<Release> range) {
    return new ReleaseRangeMap<V>(delegate.subRangeMap(range));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ReleaseRangeMap && delegate.equals(((ReleaseRangeMap<?>) o).delegate);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  @Override
  public String toString() {
    return delegate.toString();
  }
}
