package com.wellerix.cmf.persist;

import javax.persistence.EntityManager;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Measures how long a small read from the database takes: one read of the version row.
 */
public class DbReadLatency {
  private final EntityManager em;

  public DbReadLatency(EntityManager em) {
    this.em = em;
  }

  public Duration getDbReadLatencyMetric() {
    Instant start = new Instant();
    new DbVersionDao(em).getVersion();
    return new Duration(start, new Instant());
  }
}
