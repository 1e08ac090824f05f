package com.wellerix.cmf.model;

import java.util.Set;

/**
 * An entity that processes belong to: a role or a host.
 */
public interface ProcessOwner {
  public boolean addProcess(DbProcess process);

  /**
   * Removes the processes of the name that should not run any more; returns them.
   */
  public Set<DbProcess> clearStoppedProcesses(String name);
}
