/*
 * Supplies fixed memory sizing values for small nodes. The minimum slack adds the 3072 MB
 * container minimum to the 1024 MB reserved for additional components, giving 4096 MB.
 */
package com.wellerix.cmf.rules;

/**
 * Used to provide resource allocation values for small nodes.
 */
public class SmallNodeResourceProvider implements NodeResourceProvider  {
  private final static int CONTAINER_SIZE_MINIMUM_SMALLNODE_MB = 3 * 1024; // 3G

  @Override
  public int getContainerSizeMinimumMb() {
    return CONTAINER_SIZE_MINIMUM_SMALLNODE_MB;
  }

  @Override
  public int getMinSlackMb() {
    return CONTAINER_SIZE_MINIMUM_SMALLNODE_MB + getMemForAdditionalComponentsMb();
  }

  @Override
  public int getMemForAdditionalComponentsMb() {
    return 1024;
  }

  @Override
  public int getSlackPerContainerMb() {
    return 512;
  }

  @Override
  public double getSlackFactor() {
    return 0.15;
  }
}
