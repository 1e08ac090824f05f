package com.wellerix.enterprise;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A map written to JSON as two lists, keys and values, so that its keys can
 * be objects (JSON objects only have string keys).
 */
public class SerializableMap<K, V> {
  private List<K> keys = Lists.newArrayList();
  private List<V> values = Lists.newArrayList();

  public void put(K key, V value) {
    keys.add(key);
    values.add(value);
  }

  public List<K> getKeys() {
    return keys;
  }

  public void setKeys(List<K> keys) {
    this.keys = keys;
  }

  public List<V> getValues() {
    return values;
  }

  public void setValues(List<V> values) {
    this.values = values;
  }

  /** The value of the i-th key. */
  V valueAt(int i) {
    Preconditions.checkState(keys.size() == values.size(), "As many keys as values needed");
    return values.get(i);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SerializableMap)) {
      return false;
    }
    SerializableMap<?, ?> other = (SerializableMap<?, ?>) o;
    return Objects.equal(keys, other.keys) && Objects.equal(values, other.values);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(keys, values);
  }
}
