package com.wellerix.api.dao;

import com.wellerix.api.model.ApiLicense;

/**
 * Functions to operate against Cloudera Management Daemon controller.
 */
public interface LicenseManager {

  /**
   * Reads existing license.
   *
   * @return the license if it exists. Throws an exception otherwise.
   */
  ApiLicense readLicense();

  /**
   * Installs new license.
   *
   * @param licenseData the bytes for the new license.
   * @return the license in the system after the install is finished.
   */
  ApiLicense updateLicense(byte[] licenseData);

  /**
   * Begins a trial.
   */
  void beginTrial();

  /**
   * Ends a trial.
   */
  void endTrial();
}
