package com.wellerix.cmf.rules;

/**
 * This class is used to provide resource allocation values for tiny nodes.
 */
public class TinyNodeResourceProvider implements NodeResourceProvider {
  public final static int CONTAINER_SIZE_MINIMUM_TINYNODE_MB = 512; // Container allocation unit, for tiny node grouping .5gb.

  @Override
  public int getContainerSizeMinimumMb() {
    return CONTAINER_SIZE_MINIMUM_TINYNODE_MB;
  }

  @Override
  public int getMinSlackMb() {
    // Two tiny containers plus no extra components: 512 * 2 + 0 = 1024 MB.
    return CONTAINER_SIZE_MINIMUM_TINYNODE_MB * 2 + getMemForAdditionalComponentsMb();
  }

  @Override
  public int getMemForAdditionalComponentsMb() {
    return 0;
  }

  @Override
  public int getSlackPerContainerMb() {
    // 0.2 * 512 = 128MB.
    return 128;
  }

  @Override
  public double getSlackFactor() {
    return 0.2;
  }
}
