package com.wellerix.cmf.tsquery;

import java.util.Set;

/**
 * A node in an alarm condition tree, either a single tsquery or a logical combination.
 */
public interface AlarmCondition {

  /**
   * @return A collection of tsquery strings for each of the tsquery strings
   *     that create this alarm condition
   */
  Set<String> computeTsQueries();

}
