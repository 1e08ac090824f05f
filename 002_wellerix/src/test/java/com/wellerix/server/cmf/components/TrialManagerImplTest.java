/*
 * Exercises the trial manager against an in-memory trial state wrapped in a Mockito spy, so real
 * storage runs while calls such as setBeginTime can still be verified. The tests pin down a 60-day
 * trial that can begin only once, counts down by decrement, and stops on end or abort. A new
 * TrialManagerImpl built on the same state reports the same on or off status. Listeners hear every
 * event, and one that throws does not stop the rest. Clock-dependent tests fix Joda's current time
 * and restore the system clock in finally.
 */
package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.TrialState;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TrialManagerImplTest {
  @Mock private TrialManager.TrialEventListener listener;
  @Mock private TrialManager.TrialEventListener badListener;
  @Spy private TrialState state = new MemTrialState();
  @InjectMocks private TrialManagerImpl tm;

  /**
   * Throw RuntimeException from badListener. We don't want any exceptions to break the
   * manager.
   */
  @Before
  public void before() {
    // badListener throws only from expired; its other callbacks stay plain mock no-ops.
    doThrow(new RuntimeException()).when(badListener).expired();
  }

  @After
  public void after() {
    tm.cleanUp();
  }

  @Test
  public void testInitalState() {
    // The manager reads the stored begin time when it is built, so getBeginTime has already been
    // called exactly once before the test body runs.
    verify(state).getBeginTime();
    assertFalse(tm.isOn());
    assertFalse(tm.hasTried());
  }

  @Test
  public void testBeginEnd() {
    // The expected expiration is midnight 60 days after today in the default zone, so the hour at
    // which begin runs does not shift it.
    final DateTime today = new DateTime(DateTimeZone.getDefault()).withTimeAtStartOfDay();
    // Initial state
    tm.begin();
    verify(state).setBeginTime(any(Instant.class));
    assertTrue(tm.isOn());
    assertTrue(tm.hasTried());
    assertEquals(60, tm.getDaysLeft());
    assertEquals(today.plusDays(60), tm.getExpirationDate());

    tm.end();
    assertFalse(tm.isOn());
    assertTrue(tm.hasTried());
    // After end, days left reads 0 while hasTried stays true.
    assertEquals(0, tm.getDaysLeft());
  }

  @Test
  public void testBeginEndPersistence() {
    // Start off
    tm.begin();
    assertTrue(tm.isOn());

    // New TestManagerImpl
    TrialManagerImpl tm2 = new TrialManagerImpl(state);
    // A fresh manager on the same state sees the trial as running, so the begin time is read back
    // from the state rather than held only in tm.
    assertTrue(tm2.isOn());
    assertTrue(tm.hasTried());

    // End now
    tm2.end();
    assertFalse(tm2.isOn());

    // New TrialManagerImpl
    TrialManagerImpl tm3 = new TrialManagerImpl(state);
    assertFalse(tm3.isOn());
    assertTrue(tm.hasTried());
    assertEquals(0, tm3.getDaysLeft());
  }

  /**
   * begin after end throws IllegalStateException, so a state allows only one trial.
   */
  @Test(expected = IllegalStateException.class)
  public void testNoRepeatedBegin() {
    // Start off
    tm.begin();

    // Stop
    tm.end();

    // Start again --- not allowed
    tm.begin();
  }

  @Test
  public void testBeganStillInTrial() {
    // Freezing the clock makes the test's begin time and the manager's own now use the same
    // instant: begun 59 days before it leaves 60 − 59 = 1 day.
    DateTimeUtils.setCurrentMillisFixed(new DateTime(2013, 11, 13, 8, 16).getMillis()); // Not a critical time

    try {
      // Started 59 days ago
      when(state.getBeginTime()).thenReturn(
          new DateTime(DateTimeZone.getDefault()).toInstant()
              .minus(Duration.standardDays(59)));
      // next instance of TrialManager
      TrialManagerImpl tm = new TrialManagerImpl(state);
      assertTrue(tm.isOn());
      assertEquals(1, tm.getDaysLeft());
    } finally {
      // Restored in finally so later tests get the real clock even if an assertion fails.
      DateTimeUtils.setCurrentMillisSystem();
    }
  }

  @Test
  public void testBeganAndExpired() {
    // Started 61 days ago
    when(state.getBeginTime()).thenReturn(
        new DateTime(DateTimeZone.getDefault()).toInstant()
            .minus(Duration.standardDays(61)));
    // next instance of TrialManager
    TrialManagerImpl tm = new TrialManagerImpl(state);
    // 61 days since begin is past the 60-day limit, so the trial is off.
    assertFalse(tm.isOn());
  }

  @Test
  public void testBeganInFuture() {
    // TrialManager thinks it began in the future.
    when(state.getBeginTime()).thenReturn(
        new DateTime(DateTimeZone.getDefault()).toInstant()
            .plus(Duration.standardDays(1)));
    // next instance of TrialManager
    TrialManagerImpl tm = new TrialManagerImpl(state);
    // A begin time one day in the future counts as off; the message shows the days left if it
    // fails.
    assertFalse(tm.getDaysLeft() + " days left", tm.isOn());
  }

  @Test
  public void testExpirationDate() {
    tm.begin();
    DateTime beginDate = new DateTime().withTimeAtStartOfDay();
    assertEquals(beginDate.plusDays(60),
        tm.getExpirationDate());
  }

  @Test
  public void testDecrement() {
    tm.begin();
    int remainingDays = 60;
    // Each pass checks the count before decrementing: 60, 59, down to 1, so after 60 decrements
    // days left is 0 and the trial is off.
    for (int i = 0; i < 60; i++) {
      assertEquals(remainingDays, tm.getDaysLeft());
      assertTrue(tm.isOn());
      tm.decrement();
      remainingDays--;
    }
    assertEquals(0, tm.getDaysLeft());
    assertFalse(tm.isOn());
    tm.decrement();
    // A decrement past zero only has to keep days left at or below 0, not exactly 0.
    assertTrue(tm.getDaysLeft() <= 0);
    assertFalse(tm.isOn());
  }


  @Test
  public void testListener() {
    tm.addListener(listener);

    tm.begin();
    verify(listener).began();
    tm.decrement();
    // durationReduced gets the new remaining count: 60 becomes 59 on the first decrement, then 58.
    verify(listener).durationReduced(59);
    tm.decrement();
    verify(listener).durationReduced(58);
    tm.end();
    verify(listener).expired();
    tm.abort();
    // abort after end still sends aborted.
    verify(listener).aborted();
  }

  /**
   * Test that we can have multiple listeners for the same event.
   */
  @Test
  public void testMultipleListener() {
    tm.begin();
    tm.addListener(listener);
    // Adding the same listener twice keeps both entries, so expired reaches it twice.
    tm.addListener(listener);
    tm.end();
    verify(listener, times(2)).expired();
  }

  /**
   * Test that if one listener throws an exception, the others still get called.
   */
  @Test
  public void testBadListener() {
    tm.begin();
    // badListener is added first, so its exception on expired comes before listener is called, yet
    // listener still gets expired once.
    tm.addListener(badListener);
    tm.addListener(listener);
    tm.end();
    verify(listener, times(1)).expired();
  }

  @Test
  public void testAbortDuringTrial() {
    tm.begin();
    tm.addListener(listener);
    tm.abort();
    // Aborting a running trial sends no expired event, switches it off, and keeps hasTried true;
    // tm2 shows the off state was stored.
    verify(listener, never()).expired();
    assertFalse(tm.isOn());
    assertTrue(tm.hasTried());

    // New TrialManager
    TrialManagerImpl tm2 = new TrialManagerImpl(state);
    assertFalse(tm2.isOn());
  }

  @Test
  public void testAbortAfterTrialExpired() {
    tm.begin();
    assertTrue(tm.isOn());
    tm.addListener(listener);
    tm.end();
    verify(listener).expired();
    tm.abort();
    assertFalse(tm.isOn());
    assertTrue(tm.hasTried());

    // New TestManager
    TrialManagerImpl tm2 = new TrialManagerImpl(state);
    assertFalse(tm2.isOn());
  }

  /**
   * If we call abort without an earlier `begin`, the trial stays off and is not
   * counted as tried.
   */
  @Test
  public void testAbortNeverTrial() {
    // Initalized in FREE mode.
    assertFalse(tm.isOn());

    tm.addListener(listener);

    tm.abort();
    assertFalse(tm.isOn());
    // Aborting without a begin does not count as a tried trial.
    assertFalse(tm.hasTried());

    // New TestManager
    TrialManagerImpl tm2 = new TrialManagerImpl(state);
    assertFalse(tm2.isOn());
  }

  @Test
  public void testCalculateInitialDelay() {
    // One minute before local midnight, so the delay to the next midnight is one minute, which
    // beginTime.plus reads as 60000 ms.
    DateTime beginTime = new DateTime(2000, 12, 30, 23, 59, DateTimeZone.getDefault());
    DateTimeUtils.setCurrentMillisFixed(beginTime.getMillis());
    try {
      long delay = tm.calculateInitialDelay();
      assertEquals(new DateTime(beginTime).withTimeAtStartOfDay().plusDays(1),
          beginTime.plus(delay));
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }
  }
}
