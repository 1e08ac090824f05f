package com.wellerix.csd.descriptors.cgroups;

/**
 * Which resource controls of a role's cgroup are set by auto-configuration.
 */
public interface CgroupDescriptor {

  interface CgroupResourceDescriptor {

    boolean isAutoConfigured();
  }

  interface MemoryResourceDescriptor extends CgroupResourceDescriptor {

    /** The least memory, in bytes, that auto-configuration gives the role. */
    Long getAutoConfiguredMin();
  }

  CgroupResourceDescriptor getCpu();

  MemoryResourceDescriptor getMemory();

  CgroupResourceDescriptor getBlkio();
}
