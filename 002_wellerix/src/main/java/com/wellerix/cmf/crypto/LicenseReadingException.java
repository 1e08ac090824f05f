/*
 * Checked exception that carries the license State to adopt when reading a license fails; its
 * message is fixed.
 */
package com.wellerix.cmf.crypto;

import com.wellerix.cmf.LicenseData;

public class LicenseReadingException extends Exception {
  private final LicenseData.State state;

  public LicenseReadingException(LicenseData.State state) {
    super ("Error reading license.");
    this.state = state;
  }

  public LicenseData.State getErrorState() {
    return state;
  }
}
