/*
 * A leaf of the alarm condition tree that holds one non-null tsquery string. Each call returns a
 * new one-element mutable set.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public class AlarmConditionLeaf implements AlarmCondition {

  private final String tsquery;

  public AlarmConditionLeaf(String tsquery) {
    Preconditions.checkNotNull(tsquery);
    this.tsquery = tsquery;
  }

  public String getTsquery() {
    return tsquery;
  }

  @Override
  public Set<String> computeTsQueries() {
    return Sets.newHashSet(tsquery);
  }
}
