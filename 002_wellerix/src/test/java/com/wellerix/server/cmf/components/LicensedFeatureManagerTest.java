package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.FeatureUnavailableException;
import com.wellerix.server.cmf.TrialManager;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Listener tests expect that neither trial expiry nor a hard license expiry fires disabled() on
 * any feature listener, free or paid.
 */
@RunWith(MockitoJUnitRunner.class)
public class LicensedFeatureManagerTest {
  /**
   * The feature used for the tests.
   */
  private Feature feature = Feature.KERBEROS;

  @Mock
  private LicenseLoader ll;

  @Mock
  private TrialManager tm;

  /**
   * The real implementation is needed for test 'testFeatureflagOff'.
   */
  @Spy
  @InjectMocks
  private LicensedFeatureManager fm;

  @Mock
  private FeatureAware someFeature;

  @Before
  public void before() {
    // Make the 'someFeature' use 'feature'
    when(someFeature.getFeature()).thenReturn(feature);
  }

  /**
   * Tests that the check passes when the feature is available.
   */
  @Test
  public void testCheckYes() {
    // Enabled
    when(fm.hasFeature(feature)).thenReturn(true);
    // Passes by not throwing; hasFeature is stubbed on the spy.
    fm.check(someFeature);
  }

  /**
   * Tests that the check fails when the feature is unavailable.
   */
  @Test(expected = FeatureUnavailableException.class)
  public void testCheckNo() {
    // Disabled
    when(fm.hasFeature(feature)).thenReturn(false);
    // A false hasFeature must surface as FeatureUnavailableException.
    fm.check(someFeature);
  }

  /**
   * A 'check' for something not labelled is a no-op.
   */
  @Test
  public void testCheckDunnoFeature() {
    // Not labelled
    when(someFeature.getFeature()).thenReturn(null);
    // A null feature must neither throw nor be looked up.
    fm.check(someFeature);
  }

  /**
   * Tests that no listeners are fired when the trial runs out.
   */
  @Test
  public void testTrialLicenseExpired() {
    // Register listeners for free features
    List<FeatureManager.FeatureEventListener> freeListeners = Lists.newArrayList();
    // Free features are the EXPRESS product set.
    for (Feature f : ProductState.getProductFeatures(VersionData.ProductType.EXPRESS)) {
      FeatureManager.FeatureEventListener listener = mock(FeatureManager.FeatureEventListener.class);
      fm.addListener(f, listener);
      freeListeners.add(listener);
    }

    // Register listeners for paid features
    List<FeatureManager.FeatureEventListener> entListeners = Lists.newArrayList();
    for (Feature f : ProductState.getProductFeatures(VersionData.ProductType.ENTERPRISE)) {
      // Paid listeners cover only ENTERPRISE features not also in EXPRESS, so no feature gets two
      // listeners here.
      if (ProductState.getProductFeatures(VersionData.ProductType.EXPRESS).contains(f)) {
        continue;
      }
      FeatureManager.FeatureEventListener listener = mock(FeatureManager.FeatureEventListener.class);
      fm.addListener(f, listener);
      entListeners.add(listener);
    }

    // Expire the trial license.
    fm.expired();

    // Verify none of the free feature listeners were fired
    for (FeatureManager.FeatureEventListener listener : freeListeners) {
      verify(listener, never()).disabled();
    }

    // Verify none of the paid feature listeners were fired
    for (FeatureManager.FeatureEventListener listener : entListeners) {
      verify(listener, never()).disabled();
    }
  }

  /**
   * Tests that no listeners are fired when the real license hard-expires.
   */
  @Test
  public void testEnterpriseLicenseExpired() {
    // Register listeners for free features
    List<FeatureManager.FeatureEventListener> freeListeners = Lists.newArrayList();
    for (Feature f : ProductState.getProductFeatures(VersionData.ProductType.EXPRESS)) {
      FeatureManager.FeatureEventListener listener = mock(FeatureManager.FeatureEventListener.class);
      fm.addListener(f, listener);
      freeListeners.add(listener);
    }

    // Register listeners for paid features
    List<FeatureManager.FeatureEventListener> entListeners = Lists.newArrayList();
    // KEYTRUSTEE is skipped here and given its own listener below, which is checked by itself
    // after the hard expiry.
    for (Feature f : ProductState.getEnterpriseExclusiveFeatures()) {
      // KEYTRUSTEE gets its own listener below.
      if (f == Feature.KEYTRUSTEE) {
        continue;
      }

      FeatureManager.FeatureEventListener listener = mock(FeatureManager.FeatureEventListener.class);
      fm.addListener(f, listener);
      entListeners.add(listener);
    }

    FeatureManager.FeatureEventListener keytrusteeListener = mock(FeatureManager.FeatureEventListener.class);
    fm.addListener(Feature.KEYTRUSTEE, keytrusteeListener);

    // Expire the actual license.
    fm.licenseHardExpired();

    // Verify none of the free feature listeners were fired
    for (FeatureManager.FeatureEventListener listener : freeListeners) {
      verify(listener, never()).disabled();
    }

    // Verify none of the paid feature listeners were fired
    for (FeatureManager.FeatureEventListener listener : entListeners) {
      verify(listener, never()).disabled();
    }

    verify(keytrusteeListener, never()).disabled();
  }

  /**
   * Tests that use of a feature can be disabled.
   */
  @Test
  public void testFeatureflagOff() {
    // Default is enabled.
    assertTrue(fm.hasFeature(feature));

    // Verify disabling a feature via the feature flags disables it.
    fm.setFeatureFlag(feature, false);
    // The feature flag overrides an otherwise available feature, which is why fm is a spy rather
    // than a mock.
    assertFalse(fm.hasFeature(feature));
  }
}
