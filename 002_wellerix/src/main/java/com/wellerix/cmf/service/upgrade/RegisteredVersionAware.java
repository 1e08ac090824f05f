package com.wellerix.cmf.service.upgrade;

/**
 * An upgrade handler that reports the version it is registered for via
 * {@link #getRegisteredVersion}.
 */
public interface RegisteredVersionAware<T extends Comparable<T>> {
  /**
   * Ordering comes from the Comparable bound, so handlers can be sorted by the version they apply
   * to.
   */
  T getRegisteredVersion();

  String getHandlerId();
}
