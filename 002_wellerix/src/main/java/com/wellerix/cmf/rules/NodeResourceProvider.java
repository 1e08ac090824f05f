package com.wellerix.cmf.rules;

/**
 * Provide resources binding for a node
 */
public interface NodeResourceProvider {
  /**
   * Sizes below are in MB, so GB is 1024 MB and the slack floor works out to 3 * 1024 = 3072 MB.
   */
  static final int GB = 1024;
  static final int MIN_SLACK_MB = 3 * GB;
  /**
   * A node running 8 containers would reserve 8 * 512 = 4096 MB of slack by this constant.
   */
  static final int SLACK_PER_CONTAINER_MB = 512;

  /**
   *
   * @return the minimum desired YARN container size, in MBytes
   */
  int getContainerSizeMinimumMb();

  /**
   *
   * @return the hard floor for slack reservation, in MB
   */
  int getMinSlackMb();

  /**
   * 
   * @return the memory needed by additional components, in MBytes
   */
  int getMemForAdditionalComponentsMb();

  /**
   *
   * @return the slack per container, in MBytes.
   * This accommodates OS, daemons overhead and rounding. 
   */
  int getSlackPerContainerMb();

  /**
   *
   * @return the slack factor, i.e. the ratio of memory for this node 
   * reserved for other purposes.
   */
  double getSlackFactor();

}
