/*
 * Tallies issue counts per health summary level in an array indexed by each level's value, then
 * reports the most severe level that has any issues. The constructor seeds one level, and
 * increment and add raise counts afterwards.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmon.kaiser.HealthTestResult;

public class CompleteClusterHealth {

  /**
   * The array is sized to the number of Summary constants, which assumes every level's value lies
   * between 0 and that count minus one.
   */
  protected static final int NUM_HEALTH_SUMMARY = HealthTestResult.Summary.values().length;

  private int[] count;

  public CompleteClusterHealth(HealthTestResult.Summary health, int numIssues) {
    count = new int[NUM_HEALTH_SUMMARY];
    int index = health.value;
    count[index] = numIssues;
  }

  public void increment(HealthTestResult.Summary health) {
    int index = health.value;
    count[index]++;
  }

  public void add(HealthTestResult.Summary health, int numIssues) {
    int index = health.value;
    count[index] += numIssues;
  }

  public ClusterHealth getMostSevere() {
    // Scans from the highest index down, so a higher value counts as more severe. For example,
    // counts {0:3, 2:1} return level 2 with a count of 1.
    for (int i = count.length - 1; i >= 0; i--) {
      if (count[i] > 0) {
        return new ClusterHealth(HealthTestResult.Summary.fromInt(i), count[i]);
      }
    }
    // If every count is zero, the result is GREEN with zero issues.
    return new ClusterHealth(HealthTestResult.Summary.GREEN, 0);
  }

}
