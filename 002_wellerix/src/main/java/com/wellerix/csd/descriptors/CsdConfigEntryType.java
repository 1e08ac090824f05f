package com.wellerix.csd.descriptors;

/**
 * The kind of an additional configuration entry; null means SIMPLE.
 */
public enum CsdConfigEntryType {
  /** A key and an interpolated value. */
  SIMPLE,
  /** The auth-to-local rules of the cluster, written under the entry's key. */
  AUTH_TO_LOCAL
}
