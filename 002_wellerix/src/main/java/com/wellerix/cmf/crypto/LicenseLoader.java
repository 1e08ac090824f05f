package com.wellerix.cmf.crypto;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.LicenseEventListener;

import java.io.InputStream;

/**
 * Loads the licence of the server and reports it and its state.
 */
public interface LicenseLoader extends LicenseData.LicenseDataProvider {
  /**
   * Replaces the installed licence with the one read from the stream; if it can't be read or
   * verified, the state tells why and no licence is installed.
   */
  void loadLicense(InputStream in);

  /** Removes the installed licence. */
  void unloadLicense();

  void addLicenseEventListener(LicenseEventListener listener);
}
