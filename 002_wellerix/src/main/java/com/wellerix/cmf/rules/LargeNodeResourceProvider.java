/*
 * Subclass of SmallNodeResourceProvider that overrides two values: the minimum container size, set
 * to 4096 MB, and the slack factor, set to 0.10.
 */
package com.wellerix.cmf.rules;

public class LargeNodeResourceProvider extends SmallNodeResourceProvider {

  private static final int CONTAINER_SIZE_MINIMUM_LARGENODE_MB = 4096;

  @Override
  public int getContainerSizeMinimumMb() {
    return CONTAINER_SIZE_MINIMUM_LARGENODE_MB;
  }

  @Override
  public double getSlackFactor() {
    return 0.10;
  }
}
