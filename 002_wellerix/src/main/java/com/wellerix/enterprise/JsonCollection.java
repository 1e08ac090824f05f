package com.wellerix.enterprise;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A list of items that is written to JSON as {"data": [...]}, the form the
 * web pages' scripts read.
 */
public class JsonCollection<T> {
  private final List<T> data = Lists.newArrayList();

  public void add(T item) {
    data.add(item);
  }

  public List<T> getData() {
    return data;
  }
}
