/*
 * Pairs one health summary level with the number of issues at that level.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmon.kaiser.HealthTestResult;

public class ClusterHealth {

  public HealthTestResult.Summary health;
  public int count;

  public ClusterHealth(HealthTestResult.Summary health, int count) {
    this.health = health;
    this.count = count;
  }
}
