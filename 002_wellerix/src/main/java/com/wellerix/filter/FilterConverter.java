package com.wellerix.filter;

import java.util.Collection;

/**
 * Converts filters to and from another form of query, T.
 */
public interface FilterConverter<T> {
  Collection<Filter> convertFrom(T query);

  T convertTo(Collection<Filter> filters);
}
