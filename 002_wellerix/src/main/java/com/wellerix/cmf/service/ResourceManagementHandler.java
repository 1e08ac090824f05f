package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.MemoryParamSpec;

import java.util.Set;

/**
 * Describes which cgroup controls a role type supports, so that only the matching resource
 * parameters are applied.
 */
public interface ResourceManagementHandler {

  /**
   * true if cpu shares (cpu.shares) is supported by the role, false otherwise.
   */
  boolean cpuShares();

  /**
   * true if memory hard limits (memory.limit_in_bytes) is supported by the
   * role, false otherwise.
   */
  boolean memoryHardLimit();

  /**
   * true if IO weight (blkio.weight) is supported by the role, false otherwise.
   */
  boolean blkioWeight();

  /**
   * Return the minimum value for memory limits on this type of role.
   */
  Long getMinMemoryHardLimit();

  /**
   * Set of memory params supported by the role.
   */
  Set<MemoryParamSpec> getMemoryParams();

}
