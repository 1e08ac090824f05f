/*
 * Checks how a boolean param spec reports its disabled state while the license is expired. Before
 * any test, the class installs a mock license provider in the EXPIRED state and sets up an
 * application context with feature and user managers. Teardown removes both. The two tests differ
 * only in the disabledIfLicenseExpires flag.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.MockLicenseDataProvider;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.AppContextTestUtil;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ParamSpecLicenseExpirationTest {

  protected final static MockLicenseDataProvider mockLicenseDataProvider = new MockLicenseDataProvider(
    LicenseData.State.EXPIRED);

  private static AppContextTestUtil util = new AppContextTestUtil(true);

  @BeforeClass
  public static void licenseSetup() {
    mockLicenseDataProvider.setState(LicenseData.State.EXPIRED);
    // The provider is set globally and cleared in teardown, so later test classes do not inherit
    // the expired license.
    LicenseData.setLicenseDataProvider(mockLicenseDataProvider, "licenseBaseTest");

    util.before();
    util.addFeatureManager();
    util.addUserManager();
  }

  @AfterClass
  public static void licenseTeardown() {
    LicenseData.clearLicenseDataProvider();
    util.after();
  }

  @Test
  public void testDisableParameterWhenLicenseExpires() {
    ParamSpec<Boolean> disabledParam = BooleanParamSpec.builder().templateName("name")
        .displayNameKey("hmm").descriptionKey("umm").disabledIfLicenseExpires(true)
        .build();
    // With the flag set and the license expired, the spec reports FEATURE as its reason.
    Assert.assertEquals(ParamSpec.DisabledReason.FEATURE, disabledParam.getDisabledReason());
  }

  @Test
  public void testNotDisableParamWhenLicenseExpires() {
    ParamSpec<Boolean> undisabledParam = BooleanParamSpec.builder().templateName("name")
        .displayNameKey("hmm").descriptionKey("umm").disabledIfLicenseExpires(false)
        .build();
    // With the flag off, an expired license leaves no disabled reason at all.
    Assert.assertNull(undisabledParam.getDisabledReason());
  }
}
