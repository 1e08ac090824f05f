package com.wellerix.cmf.tsquery;

import java.util.List;

/**
 * The top-level filtering interface. These are the high level types, AND and OR, as well
 * as the leaf types ENTITY and NON_ENTITY. Leaf types require predicates, but that
 * data is in the <code>FilterEntityAttribute</code> and <code>FilterMetricAttribute</code>
 * classes.
 */
public interface Filter {

  /**
   * AND and OR are the composite types handled by FilterOperator; the others are leaves.
   */
  public enum FilterType {
    // An AND filter
    AND,
    // An OR filter
    OR,
    // An entity attribute
    ENTITY,
    // A metric attribute
    NON_ENTITY,
    // An is null filter
    IS_NULL;

    public boolean isAndFilterType() {
      return equals(AND);
    }

    public boolean isOrFilterType() {
      return equals(OR);
    }

    public boolean isEntityFilterType() {
      return equals(ENTITY);
    }

    public boolean isNonEntityFilterType() {
      return equals(NON_ENTITY);
    }

    public boolean isIsNullFilterType() {
      return equals(IS_NULL);
    }
  }

  /**
   * The child filters within this filter. This is only non-empty for AND / OR filters.
   */
  List<Filter> getFilters();

  FilterType getType();

  /**
   * @return The full string that represents the filter expression.
   */
  String getFilterExpression();

  /**
   * Collects leaf filters whose predicate matches, descending through AND/OR nodes.
   */
  List<Filter> computeFiltersWithPredicate(String predicate);

  /**
   * Only ENTITY and NON_ENTITY are accepted as the type by the shown implementations.
   */
  List<Filter> computeLeafFiltersWithType(FilterType type);

  StringBuilder getStringBuilder();
}
