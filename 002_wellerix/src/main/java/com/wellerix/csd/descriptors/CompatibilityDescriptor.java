package com.wellerix.csd.descriptors;

/**
 * Which server and platform versions a CSD works with.
 */
public interface CompatibilityDescriptor {

  /** The platform a CSD is meant for. */
  enum PlatformType {
    DATA_CENTER,
    PUBLIC_CLOUD
  }

  /** A range of versions; either end may be open (null). */
  interface VersionRange {

    String getMin();

    String getMax();
  }

  /** The generation of the CSD; a higher generation replaces a lower one. */
  Long getGeneration();

  PlatformType getPlatform();

  VersionRange getCdhVersion();

  VersionRange getCmVersion();
}
