/*
 * Single-method callback invoked when possible staleness has been detected.
 */
package com.wellerix.cmf.service.config;

public interface StalenessEventListener {
  void possibleStalenessDetected();
}
