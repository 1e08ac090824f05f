/*
 * One table row: a TaskTracker role paired with the number of task attempts counted for its host.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbRole;

public class TaskTrackerTableRowModel {
  private final DbRole role;
  private final int attemptCount;

  public TaskTrackerTableRowModel(DbRole role, int attemptCount) {
    this.role = role;
    this.attemptCount = attemptCount;
  }

  public DbRole getRole() {
    return role;
  }

  public int getAttemptCount() {
    return attemptCount;
  }
}
