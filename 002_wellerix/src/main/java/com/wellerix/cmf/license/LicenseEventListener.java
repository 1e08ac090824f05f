package com.wellerix.cmf.license;

/**
 * Callbacks for the dates of the installed licence, fired by the {@link LicenseExpirationWatcher}.
 */
public interface LicenseEventListener {
  /** The licence expires in the given number of days. */
  void licenseDurationReduced(int remainingDays);

  /** The expiration date has passed; the grace period up to the deactivation date runs. */
  void licenseExpired();

  /** The deactivation date has passed: the licence is no longer in effect. */
  void licenseHardExpired();
}
