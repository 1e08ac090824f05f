/*
 * Declares reading the license, replacing it from raw file bytes, starting and ending a trial, and
 * reporting licensed feature usage.
 */
package com.wellerix.api.dao;

import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.model.ApiLicensedFeatureUsage;

public interface LicenseManagerDao {

  ApiLicense readLicense();

  ApiLicense updateLicense(byte[] fileData);

  void beginTrial();

  void endTrial();

  ApiLicensedFeatureUsage getLicensedFeatureUsage();

}
