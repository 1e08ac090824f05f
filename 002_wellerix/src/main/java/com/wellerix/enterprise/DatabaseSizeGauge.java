package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the size of the program's database in the background, once an
 * hour, and keeps the last measurement and its time.
 */
public class DatabaseSizeGauge {
  private static final Logger LOG = LoggerFactory.getLogger(DatabaseSizeGauge.class);
  private static final long PERIOD_MINUTES = 60;

  private final EntityManagerFactory emf;
  private volatile Long lastDatabaseSize;
  private volatile Instant lastContact;

  public DatabaseSizeGauge(EntityManagerFactory emf) {
    this.emf = emf;
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("DatabaseSizeGauge").build());
    executor.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        measure();
      }
    }, 0, PERIOD_MINUTES, TimeUnit.MINUTES);
  }

  /** The query of the database's size in bytes; null where there is none. */
  private static String sizeQuery(DbType type) {
    switch (type) {
      case POSTGRESQL:
        return "SELECT pg_database_size(current_database())";
      case MYSQL:
        return "SELECT SUM(data_length + index_length) FROM information_schema.tables "
            + "WHERE table_schema = DATABASE()";
      case ORACLE:
        return "SELECT SUM(bytes) FROM user_segments";
      default:
        return null;
    }
  }

  void measure() {
    try {
      String sql = sizeQuery(DbType.getDatabaseType(emf));
      if (sql == null) {
        return;
      }
      EntityManager em = emf.createEntityManager();
      try {
        Object size = em.createNativeQuery(sql).getSingleResult();
        lastDatabaseSize = size == null ? null : ((Number) size).longValue();
        lastContact = new Instant();
      } finally {
        em.close();
      }
    } catch (RuntimeException e) {
      LOG.warn("Could not measure the database size", e);
    }
  }

  /** The size in bytes at the last measurement; null before the first. */
  public Long getLastDatabaseSize() {
    return lastDatabaseSize;
  }

  /** When the size was last measured; null before the first measurement. */
  public Instant getLastContact() {
    return lastContact;
  }
}
