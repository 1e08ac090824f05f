package com.wellerix.cmf.license;

import com.wellerix.cmf.LicenseData;

/**
 * Stand-in licence data provider for tests and mock environments: it reports the state and
 * licence its caller sets and reads no licence. It is never registered by the server.
 */
public class MockLicenseDataProvider implements LicenseData.LicenseDataProvider {
  private volatile LicenseData.State state;
  private volatile License license;

  public MockLicenseDataProvider(LicenseData.State state) {
    this.state = state;
  }

  @Override
  public License getLicense() {
    return license;
  }

  public void setLicense(License license) {
    this.license = license;
  }

  @Override
  public LicenseData.State getState() {
    return state;
  }

  public void setState(LicenseData.State state) {
    this.state = state;
  }

  @Override
  public boolean isFromFile() {
    return false;
  }
}
