/*
 * Checks the trial countdown rule of CmServerState. showTrialCountDown is false at first, stays
 * false after durationReduced(8), and turns true after durationReduced(6), which matches the
 * existing comments about a seven-day threshold.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.server.cmf.TrialManager;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CmServerStateTest {
  @Mock
  private TrialManager tm;
  @Mock
  private LicenseLoader loader;
  /**
   * Mockito builds a real CmServerState wrapped as a spy, with the TrialManager and LicenseLoader
   * mocks injected into it.
   */
  @Spy
  @InjectMocks
  private CmServerState state;

  @Test
  public void testCountDown() {
    Assert.assertFalse(state.showTrialCountDown());

    // Days left is large (> 7), so don't show
    state.durationReduced(8);
    Assert.assertFalse(state.showTrialCountDown());

    // Days left is 7 or less, so show
    int daysLeft = 6;
    state.durationReduced(daysLeft);
    Assert.assertTrue(state.showTrialCountDown());
  }
}
