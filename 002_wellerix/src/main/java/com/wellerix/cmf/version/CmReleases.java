package com.wellerix.cmf.version;

/**
 * Releases of the manager itself.
 */
public final class CmReleases {
  public static final String PRODUCT = "CM";

  /**
   * The release that the management services (and other services outside any cluster) run at.
   * It is a pseudo-release, CM -1.0.0, outside every CDH range.
   */
  public static final Release MGMT = Release.of(PRODUCT, -1L, 0L, 0L);

  private CmReleases() {
  }
}
