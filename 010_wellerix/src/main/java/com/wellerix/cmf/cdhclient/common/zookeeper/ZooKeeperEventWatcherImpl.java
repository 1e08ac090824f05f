/*
 * Implements a ZooKeeper event watcher on a count-down latch. The constructor sizes the latch to
 * the number of expected events, and subclasses or same-package code count it down through the
 * protected field. await blocks until the count reaches zero or the timeout expires.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base implementation of the ZooKeeperEventWatcher
 * interface. Designed to reduce some of the duplication found in concrete
 * implementations
 */
public class ZooKeeperEventWatcherImpl
    implements ZooKeeperEventWatcher {
  protected final CountDownLatch latch;
  private final Event event;
  private final long timeoutMillis;
  private final String target;

  public ZooKeeperEventWatcherImpl(
    String target, Event event,
    long timeoutMillis, int numEvents) {
    latch = new CountDownLatch(numEvents);
    this.event = event;
    this.timeoutMillis = timeoutMillis;
    this.target = target;
  }

  @Override
  public Event getEvent() {
    return event;
  }

  @Override
  public long getTimeoutMillis() {
    return timeoutMillis;
  }

  @Override
  public void await() throws InterruptedException,
    ZooKeeperEventWatcherTimeoutException {
    // With numEvents of 2, two countDown calls must happen before timeoutMillis passes. A latch
    // built with zero returns at once.
    boolean completed = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
    if (!completed) {
      throw new ZooKeeperEventWatcherTimeoutException(
        "Timed out waiting for " + getEvent() + " on " + getTarget());
    }
  }

  @Override
  public String getTarget() {
    return target;
  }
}
