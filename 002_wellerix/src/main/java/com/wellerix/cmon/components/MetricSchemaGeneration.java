/*
 * A Spring component holding one shared counter. increment logs and bumps it, and get reads it, so
 * callers can compare readings to detect that the metric schema was marked for update.
 */
package com.wellerix.cmon.components;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Thread-safe update counter that serves as a signal for metric schema changes.
 */
@Component
public class MetricSchemaGeneration {

  private static final Logger LOG = LoggerFactory.getLogger(MetricSchemaGeneration.class);

  /**
   * Starts at zero, and only increment changes it.
   */
  private final AtomicLong updateCounter = new AtomicLong(0L);

  public long get() {
    return updateCounter.get();
  }

  public void increment() {
    LOG.info("Marking metric schema for update");
    updateCounter.incrementAndGet();
  }

}
