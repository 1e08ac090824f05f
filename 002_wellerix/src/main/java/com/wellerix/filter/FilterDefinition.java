package com.wellerix.filter;

import java.util.List;

/**
 * A property that users may filter on, with the comparisons it allows.
 */
public interface FilterDefinition {
  /** The name shown to users. */
  String getDisplayName();

  /** The property that filters of this definition name. */
  String getPropertyName();

  /** The comparisons allowed, in the order offered. */
  List<CompareType> getCompareTypes();
}
