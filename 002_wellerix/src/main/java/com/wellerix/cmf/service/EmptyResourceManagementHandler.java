package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A {@link ResourceManagementHandler} with all resource controls disabled
 * that only reports the memory params it was given.
 */
public final class EmptyResourceManagementHandler implements
    ResourceManagementHandler {
  private final Set<MemoryParamSpec> limits;

  /**
   * @param limits The set of limits that this resource handler should use
   */
  public EmptyResourceManagementHandler(Set<MemoryParamSpec> limits) {
    // Rejects a null set and stores an immutable copy, so later changes to the caller's set are
    // not seen.
    this.limits = ImmutableSet.copyOf(Preconditions.checkNotNull(limits));
  }

  @Override
  public boolean cpuShares() {
    return false;
  }

  @Override
  public boolean memoryHardLimit() {
    return false;
  }

  @Override
  public boolean blkioWeight() {
    return false;
  }

  /**
   * There is no minimum hard limit, matching memoryHardLimit() being false.
   */
  @Override
  public Long getMinMemoryHardLimit() {
    return null;
  }

  @Override
  public Set<MemoryParamSpec> getMemoryParams() {
    return limits;
  }
}
