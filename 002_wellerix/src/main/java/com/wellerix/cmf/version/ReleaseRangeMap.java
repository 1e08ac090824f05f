package com.wellerix.cmf.version;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.Map;
import java.util.Map.Entry;

/**
 * A map from ranges of releases to values, e.g. the handler or the metric source that applies
 * to each range of CDH releases.
 */
public final class ReleaseRangeMap<V> implements RangeMap<Release, V> {
  private final RangeMap<Release, V> delegate;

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
    delegate.put(range, value);
  }

  @Override
  public void putAll(RangeMap<Release, V> rangeMap) {
    delegate.putAll(rangeMap);
  }

  @Override
  public void clear() {
    delegate.clear();
  }

  @Override
  public void remove(Range<Release> range) {
    delegate.remove(range);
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
