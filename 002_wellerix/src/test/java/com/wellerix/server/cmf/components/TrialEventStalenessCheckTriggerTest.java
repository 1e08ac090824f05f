/*
 * Checks that the trigger asks the staleness checker to run at once when a trial begins, expires
 * or is aborted, and that it leaves the checker alone when the trial duration is reduced.
 */
package com.wellerix.server.cmf.components;

import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.server.cmf.TrialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TrialEventStalenessCheckTriggerTest {
  @Mock private TrialManager tm;
  @Mock private StalenessChecker checker;

  @InjectMocks private TrialEventStalenessCheckTrigger listener;

  @Test
  public void testTrialEventStalenessCheckTrigger() {
    listener.began();
    verify(checker, times(1)).runNow(anyString());
    // Clears the recorded calls so each following times(1) counts only the call made by the next
    // event, not a running total.
    reset(checker);

    listener.expired();
    verify(checker, times(1)).runNow(anyString());
    reset(checker);

    listener.aborted();
    verify(checker, times(1)).runNow(anyString());
    reset(checker);

    // verify that durationReduced does nothing
    listener.durationReduced(1);
    // Passes only if no checker method was called since the last reset.
    verifyZeroInteractions(checker);
  }
}
