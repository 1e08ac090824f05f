/*
 * Checks that the staleness-check trigger runs the checker at once, exactly once, on a hard
 * expiry, and does nothing for a plain expiry or a reduced duration.
 */
package com.wellerix.server.cmf.components;

import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.cmf.crypto.LicenseLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class LicenseEventStalenessCheckTriggerTest {

  @Mock
  private LicenseLoader licenseLoader;

  @Mock
  private StalenessChecker checker;

  @InjectMocks
  private LicenseEventStalenessCheckTrigger listener;

  @Test
  public void testTrialEventStalenessCheckTrigger() {
    // Each call is preceded by a reset, so a count recorded by an earlier event cannot leak into
    // the next verification.
    Mockito.reset(checker);
    listener.licenseHardExpired();
    verify(checker, times(1)).runNow(anyString());
    Mockito.reset(checker);
    listener.licenseExpired();
    verifyZeroInteractions(checker);
    Mockito.reset(checker);
    listener.licenseDurationReduced(1);
    verifyZeroInteractions(checker);
  }
}
