/*
 * Tracks a 60-day trial whose begin time is stored in a TrialState, keeping the remaining whole
 * days in an atomic counter. The constructor derives that counter from the stored time and starts
 * one daemon thread that calls decrement() at each local midnight. When the count reaches zero,
 * end() stores an epoch begin time and notifies listeners of expiry. begin(), end() and abort()
 * update state first and then notify each listener, logging its runtime exceptions instead of
 * propagating them.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.license.License;
import com.wellerix.cmf.license.TrialLicense;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.TrialState;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actually keeps track of the trial. A thread will kick in to
 * periodically decrement the time, and shutdown trial when the
 * time runs out.
 */
public class TrialManagerImpl implements TrialManager {

  private static final Logger LOG = LoggerFactory.getLogger(TrialManagerImpl.class);
  private final TrialState state;
  /** Begin time of the trial, as last read from the trial state. */
  private Instant beginTime;
  /**
   * Starts at zero, so isOn() is false unless updateDaysLeft finds a stored begin time inside the
   * trial window.
   */
  private AtomicInteger daysLeft = new AtomicInteger(0);
  // copy-on-write list, replaced on every addListener
  private List<TrialEventListener> listeners = Lists.newArrayList();
  private ScheduledExecutorService execSvc;

  public TrialManagerImpl(TrialState state) {
    this.state = state;

    updateDaysLeft();

    initialize();
  }

  /**
   * Counts local calendar days from today to the trial end. For example, a trial begun on the 1st
   * ends at the start of the 61st, so on the 10th this gives 51. An epoch begin time from stop()
   * yields an end date long past, which gives zero.
   */
  private void updateDaysLeft() {
    this.beginTime = state.getBeginTime();
    if (beginTime != null) {
      DateTime trialBegin = new DateTime(beginTime, DateTimeZone.getDefault()).withTimeAtStartOfDay();
      DateTime trialEnd = getExpirationDate();
      DateTime today = new DateTime(new Instant(), DateTimeZone.getDefault()).withTimeAtStartOfDay();
      if (trialBegin.isAfter(today) || trialEnd.isBefore(today)) {
        daysLeft.set(0);
      } else {
        daysLeft.set(Days.daysBetween(today, trialEnd).getDays());
      }
    }
  }

  private void initialize() {
    Preconditions.checkState(execSvc == null);
    ThreadFactory tf = new ThreadFactoryBuilder().
        setNameFormat("TrialManagerMonitor-%d").
        setDaemon(true).
        build();
    execSvc = Executors.newScheduledThreadPool(1, tf);
    // The first run fires at the next local midnight and later runs follow every 24 hours, so the
    // count drops once per night rather than relative to construction time.
    long initialDelay = calculateInitialDelay();
    long interval = TimeUnit.DAYS.toMillis(1);
    execSvc.scheduleAtFixedRate(new Runnable() {
      public void run() {
        decrement();
      }
    }, initialDelay, interval, TimeUnit.MILLISECONDS);
  }

  /**
   * Milliseconds from now until the next local midnight.
   */
  @VisibleForTesting
  long calculateInitialDelay() {
    // Joda calls midnight "00", so the next day starts at 00 tomorrow.
    long goal = new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis();
    long now = new Instant().getMillis();
    // At 22:30 local time this returns 90 minutes, which is 5,400,000 ms.
    return goal - now;
  }

  @PreDestroy
  public void cleanUp() {
    Preconditions.checkState(execSvc != null);
    execSvc.shutdown();
  }

  @Override
  public boolean isOn() {
    return daysLeft.get() > 0;
  }

  @Override
  public boolean hasTried() {
    // Stays true after end() or abort(), because stop() stores an epoch time instead of clearing
    // it, so begin() succeeds only once.
    return state.getBeginTime() != null;
  }

  @Override
  public void begin() {
    Preconditions.checkState(!hasTried(), "Trial has been used.");
    Instant now = new Instant();
    state.setBeginTime(now);
    updateDaysLeft();
    for (TrialEventListener listener : listeners) {
      try {
        listener.began();
      } catch (RuntimeException e) {
        LOG.warn("Unexpected exception invoking listener", e);
      }
    }
  }

  @Override
  public void end() {
    // Zeroing the count before notifying means listeners already see isOn() as false.
    stop();
    for (TrialEventListener listener : listeners) {
      try {
        listener.expired();
      } catch (RuntimeException e) {
        LOG.warn("Unexpected exception invoking listener", e);
      }
    }
  }

  private void stop() {
    state.setBeginTime(new Instant(0L));
    daysLeft.set(0);
  }

  @Override
  public void abort() {
    // only a running trial needs to be stopped
    if (state.getBeginTime() != null && isOn()) {
      stop();
    }
    for (TrialEventListener listener : listeners) {
      try {
        listener.aborted();
      } catch (RuntimeException e) {
        LOG.warn("Unexpected exception invoking listener", e);
      }
    }
  }

  @Override
  public int getDaysLeft() {
    // the counter can drop below zero when decremented after expiry
    return Math.max(0, daysLeft.get());
  }

  @Override
  public DateTime getExpirationDate() {
    // Uses the beginTime cached by the last updateDaysLeft() call. If that is null, Joda takes the
    // current instant, giving a date 60 days from today.
    return new DateTime(beginTime, DateTimeZone.getDefault()).withTimeAtStartOfDay().plusDays(60);
  }

  @Override
  public License getLicense() {
    Preconditions.checkState(isOn());
    return new TrialLicense(new DateTime(beginTime, DateTimeZone.getDefault()).withTimeAtStartOfDay(), getExpirationDate());
  }

  @VisibleForTesting
  public void decrement() {
    // When the counter is already below zero, each nightly call only lowers it further and
    // notifies no one.
    int days = daysLeft.decrementAndGet();
    if (days < 0) {
      return;
    }

    for (TrialEventListener listener : listeners) {
      try {
        listener.durationReduced(days);
      } catch (RuntimeException e) {
        LOG.warn("Unexpected exception invoking listener", e);
      }
    }
    // At exactly zero, listeners get durationReduced(0) and then expired() through end().
    if (days == 0) {
      end();
    }
  }

  @Override
  public void addListener(TrialEventListener listener) {
    ImmutableList.Builder<TrialEventListener> builder = ImmutableList.builder();
    builder.addAll(listeners);
    builder.add(listener);
    // A loop that is already notifying keeps iterating the old snapshot, and a listener added
    // twice is notified twice.
    listeners = builder.build();
  }
}
