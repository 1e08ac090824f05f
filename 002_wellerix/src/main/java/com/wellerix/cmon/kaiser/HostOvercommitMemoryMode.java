package com.wellerix.cmon.kaiser;

/**
 * The overcommit mode of a host's memory, with the values of the kernel setting
 * vm.overcommit_memory.
 */
public enum HostOvercommitMemoryMode {
  HEURISTIC(0),
  NO_CHECK(1),
  ALWAYS_CHECK(2);

  public final int value;

  HostOvercommitMemoryMode(int value) {
    this.value = value;
  }
}
