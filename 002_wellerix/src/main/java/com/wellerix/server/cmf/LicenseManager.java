package com.wellerix.server.cmf;

import com.wellerix.cmf.license.License;

/**
 * Interface for managing Cloudera Manager licenses.
 */
public interface LicenseManager {

  /**
   * This class represents the result from installing a new license.
   */
  static class InstallResult {
    /**
     * The License object for the new installed license, or null if the new license has problems.
     */
    public License license;

    /**
     * True if the license installation caused an error.
     */
    public boolean error;

    /**
     * The user visible message.
     */
    public String msg;

    /**
     * Constructor for InstallResult
     */
    public InstallResult(License license, boolean error, String msg) {
      // Fields are public and mutable, and callers read them directly. A null license goes
      // together with a problem in the installed contents.
      this.license = license;
      this.error = error;
      this.msg = msg;
    }
  }

  /**
   * Installs a new license from the given contents.
   */
  public InstallResult installLicense(byte[] contents, boolean isFreeEdition);

  /**
   * Removes the installed license.
   */
  public void removeLicense();

  /**
   * Returns usage of licensed features for the clusters.
   */
  public ClusterUsageCollection getLicensedFeatureUsage();
}
