package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Provides a set of common {@link FilterDefinition} and utility methods operating
 * on a set of assorted Filters.
 *
 */
public class FilterDefinitions {
  /**
   * Each shared definition pairs a display label key with the property name that filters are
   * matched on; every entry but ALLOWED compares as a string.
   */
  public static final FilterDefinition USERNAME = new FilterDefinitionImpl(
          "label.filter.username", "username", CompareType.forString());
  public static final FilterDefinition IMPERSONATOR = new FilterDefinitionImpl(
           "label.filter.impersonator", "impersonator", CompareType.forString());
  public static final FilterDefinition COMMAND = new FilterDefinitionImpl(
          "label.filter.command", "command", CompareType.forString());
  public static final FilterDefinition SOURCE = new FilterDefinitionImpl(
          "label.filter.source", "source", CompareType.forString());
  public static final FilterDefinition TABLE = new FilterDefinitionImpl(
          "label.filter.table", "table_name", CompareType.forString());
  public static final FilterDefinition FAMILY = new FilterDefinitionImpl(
          "label.filter.family", "family", CompareType.forString());
  public static final FilterDefinition QUALIFIER = new FilterDefinitionImpl(
          "label.filter.qualifier", "qualifier", CompareType.forString());
  public static final FilterDefinition DATABASE = new FilterDefinitionImpl(
          "label.filter.database", "database_name", CompareType.forString());
  public static final FilterDefinition DESTINATION = new FilterDefinitionImpl(
          "label.filter.destination", "destination", CompareType.forString());
  public static final FilterDefinition SERVICE = new FilterDefinitionImpl(
          "label.filter.service", "service", CompareType.forString());
  public static final FilterDefinition ROLE = new FilterDefinitionImpl(
          "label.filter.role", "role", CompareType.forString());
  public static final FilterDefinition IP_ADDRESS = new FilterDefinitionImpl(
          "label.filter.ip_address", "ip_address", CompareType.forString());
  public static final FilterDefinition HOST_IP_ADDRESS = new FilterDefinitionImpl(
          "label.filter.host_ip_address", "host_ip_address", CompareType.forString());
  public static final FilterDefinition RESOURCE_PATH = new FilterDefinitionImpl(
          "label.filter.resourcePath", "resource_path", CompareType.forString());
  /**
   * ALLOWED is the only shared definition that compares as a boolean.
   */
  public static final FilterDefinition ALLOWED = new FilterDefinitionImpl(
          "label.filter.allowed", "allowed", CompareType.forBoolean());

  /**
   * Finds all the filters that apply to {@code definition}.
   *
   * @param definition the filter definition
   * @param filters the filters to attempt to match to the {@code definition}
   * @return the subset of filters from {@code filters} which apply to {@code definition}
   */
  public static Collection<Filter> findFiltersForDefinition(FilterDefinition definition,
                                                            Collection<Filter> filters) {
    // A null property name fails here with a NullPointerException, before any filter is examined.
    String propertyName = definition.getPropertyName();
    Preconditions.checkNotNull(propertyName);
    // Copies the matches into a new list, so the result does not change when the input collection
    // changes later. An empty input gives an empty list.
    return Lists.newArrayList(Iterators.filter(filters.iterator(),
        new FilterAppliesPredicate(propertyName)));
  }

  /**
   * Checks if all filters in {@code filters} apply to one of the
   * {@code definitions}. If any filter is left unused as a result of this,
   * this method will return {@code false}.
   *
   * @param definitions the set of filter definitions that should apply to all
   *                    filters
   * @param filters the collection of filters to match
   * @return true if all {@code filters} apply to one of {@code definitions}
   */
  public static boolean allFiltersApplyToDefinitions(Collection<FilterDefinition> definitions,
      Collection<Filter> filters) {
    // Works on a copy so the caller's collection is left intact while matched filters are removed.
    List<Filter> applicableFilters = Lists.newArrayList(filters);
    for (FilterDefinition current : definitions) {
      String propertyName = current.getPropertyName();
      Preconditions.checkNotNull(propertyName);
      // Removes every filter this definition covers. After all definitions have run, only filters
      // that match none of them remain.
      Iterators.removeIf(applicableFilters.iterator(),
          new FilterAppliesPredicate(propertyName));
    }

    // An empty filter collection always yields true, even when there are no definitions.
    return applicableFilters.size() == 0;
  }

  /**
   * Use to check if a filter is associated to a property name.
   */
  private static class FilterAppliesPredicate implements Predicate<Filter> {
    private final String propertyName;

    private FilterAppliesPredicate(String propertyName) {
      this.propertyName = propertyName;
    }

    @Override
    public boolean apply(Filter input) {
      // Matching is exact and case sensitive. A filter with a null property name throws here
      // instead of returning false.
      return this.propertyName.contentEquals(input.getPropertyName());
    }
  }
}
