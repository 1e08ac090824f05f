/*
 * Pairs two maps for metric data, one of values and one of counts, with their map types left to
 * the caller through the type parameters. The nested Metric type is an immutable record of one
 * metric's display name, description, units, aggregate flag and parent names.
 */
package com.wellerix.server.web.cmf;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

/**
 * Class that contains two maps for metrics: the map containing the values and
 * the map that contains the counts.
 */
public class MetricMapsContainer<T1 extends Map<?,?>, T2 extends Map<?,?>> {
  private final T1 values;
  private final T2 counts;

  public MetricMapsContainer(T1 values, T2 counts) {
    this.values = values;
    this.counts = counts;
  }

  public T1 getValues() {
    return values;
  }

  public T2 getCounts() {
    return counts;
  }

  /**
   * One metric entry with every field final and set once in the constructor.
   */
  static class Metric {
    private final String name;
    private final String description;
    private final String units;
    private final boolean isAggregate;
    private final ImmutableSet<String> parents;

    Metric(String name,
        String description,
        String units,
        boolean isAggregate,
        Set<String> parents) {
      this.name = name;
      this.description = description;
      this.units = units;
      this.isAggregate = isAggregate;
      // Copies the caller's set, so later changes to that set do not show through getParents;
      // Guava's copyOf throws on a null set or a null element.
      this.parents = ImmutableSet.copyOf(parents);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getName() {
      return name;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getDescription() {
      return description;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getUnits() {
      return units;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean getIsAggregate() {
      return isAggregate;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public Set<String> getParents() {
      return parents;
    }
  }
}
