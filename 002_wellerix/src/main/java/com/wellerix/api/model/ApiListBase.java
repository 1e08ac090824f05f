/*
 * Gives each typed list wrapper one backing list, values, with size, indexed get, add and
 * iteration all delegating to it. Subclasses expose values through their own getter and setter,
 * which carry the serialized property name.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Base of the API's list wrappers: the values of a list are serialized inside an "items"
 * element (JSON: an "items" array).
 */
public abstract class ApiListBase<T> implements Iterable<T> {
  public static final String ITEMS_ATTR = "items";

  /**
   * Subclass setters replace this reference; once it is null, size, get, add and iterator throw
   * NullPointerException, while equals and hashCode still handle it.
   */
  protected List<T> values;

  public ApiListBase() {
    values = Lists.newArrayList();
  }

  public ApiListBase(List<T> values) {
    this.values = values;
  }

  public int size() {
    return values.size();
  }

  public T get(int index) {
    return values.get(index);
  }

  public void add(T value) {
    values.add(value);
  }

  @Override
  public Iterator<T> iterator() {
    return values.iterator();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes, so an ApiMetricList and an ApiNameserviceList holding equal lists
    // are not equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return values == null ? ((ApiListBase<?>) o).values == null
        : values.equals(((ApiListBase<?>) o).values);
  }

  @Override
  public int hashCode() {
    return values == null ? 0 : values.hashCode();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("values", values).toString();
  }
}
