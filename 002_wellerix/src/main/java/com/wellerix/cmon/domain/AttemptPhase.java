package com.wellerix.cmon.domain;

/**
 * The phase of a MapReduce task attempt.
 */
public enum AttemptPhase {
  STARTING,
  MAP,
  SHUFFLE,
  SORT,
  REDUCE,
  CLEANUP
}
