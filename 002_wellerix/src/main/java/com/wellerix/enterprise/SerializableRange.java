/*
 * Converts Guava ranges, and range maps of them, to and from a bean of four plain fields, so JSON
 * mappers can handle them. A range becomes its endpoints plus bound types, with both fields of an
 * unbounded side left null. A range map becomes a SerializableMap of such beans and their values.
 * convertToRangeMap turns that map back, rebuilding each range with toRange.
 */
package com.wellerix.enterprise;

import com.google.common.base.Objects;
import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.Map;

/**
 * A range as a bean, for JSON: its bounds and whether each is open or
 * closed; a missing bound (null) is unbounded.
 */
public class SerializableRange<C extends Comparable<?>> {
  /**
   * When a range is rebuilt, the bound types decide whether a side is bounded; the endpoints do
   * not.
   */
  private C lower;
  private BoundType lowerBoundType;
  private C upper;
  private BoundType upperBoundType;

  public SerializableRange() {
  }

  public SerializableRange(Range<C> range) {
    if (range.hasLowerBound()) {
      lower = range.lowerEndpoint();
      lowerBoundType = range.lowerBoundType();
    }
    if (range.hasUpperBound()) {
      upper = range.upperEndpoint();
      upperBoundType = range.upperBoundType();
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Range<C> toRange() {
    // Example: a bean from Range.closedOpen(1, 5) holds 1 CLOSED and 5 OPEN and yields [1..5)
    // again. A bean from Range.atLeast(3) has null upper fields and yields downTo(3, CLOSED).
    if (lowerBoundType == null && upperBoundType == null) {
      return Range.all();
    } else if (lowerBoundType == null) {
      // Raw casts are needed because C is only bounded by Comparable<?>, which the Range factories
      // do not accept.
      return (Range) Range.upTo((Comparable) upper, upperBoundType);
    } else if (upperBoundType == null) {
      return (Range) Range.downTo((Comparable) lower, lowerBoundType);
    }
    return (Range) Range.range((Comparable) lower, lowerBoundType, (Comparable) upper,
        upperBoundType);
  }

  /** The range map as a map of serializable ranges, in the order of the ranges. */
  public static <C extends Comparable<?>, V> SerializableMap<SerializableRange<C>, V>
      convertFromRangeMap(RangeMap<C, V> rangeMap) {
    SerializableMap<SerializableRange<C>, V> ret = new SerializableMap<SerializableRange<C>, V>();
    // asMapOfRanges lists the ranges in ascending order of lower bound, so the keys come out
    // sorted.
    for (Map.Entry<Range<C>, V> e : rangeMap.asMapOfRanges().entrySet()) {
      ret.put(new SerializableRange<C>(e.getKey()), e.getValue());
    }
    return ret;
  }

  /** The range map of a map of serializable ranges. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <C extends Comparable<?>, V> RangeMap<C, V> convertToRangeMap(
      SerializableMap<SerializableRange<C>, V> map) {
    RangeMap ret = TreeRangeMap.create();
    for (int i = 0; i < map.getKeys().size(); i++) {
      // valueAt throws IllegalStateException when the key and value lists differ in length. A
      // later range that overlaps an earlier one takes over the overlapping part, as
      // TreeRangeMap.put does.
      ret.put(map.getKeys().get(i).toRange(), map.valueAt(i));
    }
    return ret;
  }

  public C getLower() {
    return lower;
  }

  public void setLower(C lower) {
    this.lower = lower;
  }

  public BoundType getLowerBoundType() {
    return lowerBoundType;
  }

  public void setLowerBoundType(BoundType lowerBoundType) {
    this.lowerBoundType = lowerBoundType;
  }

  public C getUpper() {
    return upper;
  }

  public void setUpper(C upper) {
    this.upper = upper;
  }

  public BoundType getUpperBoundType() {
    return upperBoundType;
  }

  public void setUpperBoundType(BoundType upperBoundType) {
    this.upperBoundType = upperBoundType;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SerializableRange)) {
      return false;
    }
    SerializableRange<?> other = (SerializableRange<?>) o;
    return Objects.equal(lower, other.lower) && lowerBoundType == other.lowerBoundType
        && Objects.equal(upper, other.upper) && upperBoundType == other.upperBoundType;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(lower, lowerBoundType, upper, upperBoundType);
  }
}
