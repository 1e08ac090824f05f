package com.wellerix.api.fiql;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A parsed FIQL query. An AND tree holds the constraints joined by ";"; an OR tree holds the
 * groups joined by ",", each an AND tree.
 */
public class SearchTree {
  public enum LogicalOperator {
    AND,
    OR
  }

  private final LogicalOperator operator;
  private final List<SearchConstraint> constraints;
  private final List<SearchTree> children;

  SearchTree(List<SearchConstraint> constraints) {
    this.operator = LogicalOperator.AND;
    this.constraints = ImmutableList.copyOf(constraints);
    this.children = ImmutableList.of();
  }

  SearchTree(LogicalOperator operator, List<SearchTree> children) {
    this.operator = operator;
    this.constraints = ImmutableList.of();
    this.children = ImmutableList.copyOf(children);
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  /**
   * All constraints of the query, in the order they are written, whatever group holds them.
   */
  public List<SearchConstraint> getConstraints() {
    if (children.isEmpty()) {
      return constraints;
    }
    ImmutableList.Builder<SearchConstraint> all = ImmutableList.builder();
    for (SearchTree child : children) {
      all.addAll(child.getConstraints());
    }
    return all.build();
  }
}
