package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A resource handler with a configurable set of memory parameters. CPU shares
 * and block I/O weight are enabled; the memory hard limit is not.
 */
public final class BasicResourceManagementHandler
  implements ResourceManagementHandler {
  private final Set<MemoryParamSpec> limits;

  public BasicResourceManagementHandler(Set<MemoryParamSpec> limits) {
    // The set is copied into an immutable set, so later changes to the caller's set do not affect
    // this handler; a null set fails here.
    this.limits =
            ImmutableSet.copyOf(Preconditions.checkNotNull(limits));
  }

  @Override
  public boolean cpuShares() {
    return true;
  }

  @Override
  public boolean memoryHardLimit() {
    return false;
  }

  @Override
  public boolean blkioWeight() {
    return true;
  }

  @Override
  public Long getMinMemoryHardLimit() {
    // No minimum is given because the memory hard limit is disabled.
    return null;
  }

  @Override
  public Set<MemoryParamSpec> getMemoryParams() {
    return limits;
  }
}
