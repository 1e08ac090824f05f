/*
 * Value object for one property filter: a property name, a CompareType and a list of string
 * values. Equality, hashing and the text form cover all three. The constructors copy the given
 * values into a new list, while setValues keeps the caller's list itself.
 */
package com.wellerix.filter;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * A filter on one property: the property's value compared with the filter's values, e.g.
 * SEVERITY EQ CRITICAL. Serialised as JSON with the properties compareType, propertyName and
 * values.
 */
public class Filter {
  private String propertyName;
  private CompareType compareType;
  private List<String> values = Lists.newArrayList();

  public Filter() {
  }

  public Filter(String propertyName, CompareType compareType, String value) {
    this(propertyName, compareType, Lists.newArrayList(value));
  }

  public Filter(String propertyName, CompareType compareType, Collection<String> values) {
    this.propertyName = propertyName;
    this.compareType = compareType;
    // The values are copied, so later changes to the caller's collection do not reach the filter.
    this.values = Lists.newArrayList(values);
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public CompareType getCompareType() {
    return compareType;
  }

  public void setCompareType(CompareType compareType) {
    this.compareType = compareType;
  }

  public List<String> getValues() {
    return values;
  }

  public void setValues(List<String> values) {
    this.values = values;
  }

  /** Makes the given value the only one. */
  public void setValue(String value) {
    this.values = Lists.newArrayList(value);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Filter)) {
      return false;
    }
    Filter other = (Filter) o;
    // Values are compared in order, so [A, B] and [B, A] make different filters.
    return Objects.equal(propertyName, other.propertyName)
        && compareType == other.compareType
        && Objects.equal(values, other.values);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(propertyName, compareType, values);
  }

  @Override
  public String toString() {
    // For example, this gives SEVERITY EQ [CRITICAL].
    return propertyName + " " + compareType + " " + values;
  }
}
