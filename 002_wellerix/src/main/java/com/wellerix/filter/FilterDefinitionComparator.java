package com.wellerix.filter;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders filter definitions by display name, ignoring case, then by property name.
 */
public class FilterDefinitionComparator implements Comparator<FilterDefinition>, Serializable {
  private static final long serialVersionUID = 1L;

  @Override
  public int compare(FilterDefinition a, FilterDefinition b) {
    int c = String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName());
    return c != 0 ? c : a.getPropertyName().compareTo(b.getPropertyName());
  }
}
