package com.wellerix.cmf;

import com.wellerix.cmf.license.MockLicenseDataProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Provides license handling for tests.
 */
public class LicenseBaseTest {

  /**
   * A single shared provider for all subclasses, set up as LICENSED.
   */
  protected static final MockLicenseDataProvider mockLicenseDataProvider = new
      MockLicenseDataProvider(LicenseData.State.LICENSED);

  /**
   * Resets the license state of the server to LICENSED.
   */
  @BeforeClass
  public static void licenseSetup() {
    // The state is reset on each class setup because a test before this one may have changed the
    // shared provider's state.
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    LicenseData.setLicenseDataProvider(mockLicenseDataProvider, "licenseBaseTest");
  }

  @AfterClass
  public static void licenseTeardown() {
    // Removes the provider so license state does not leak into later test classes.
    LicenseData.clearLicenseDataProvider();
  }
}
