package com.wellerix.cmf.persist;

import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.joda.time.Instant;

/**
 * Reads and writes the one row of the CM_VERSION table: the version of the server that last
 * upgraded the data, when that happened, and which server host last marked itself active on the
 * database and when.
 */
public class DbVersionDao {
  static final String TABLE = "CM_VERSION";

  protected final EntityManager em;

  public DbVersionDao(EntityManager em) {
    this.em = em;
  }

  /**
   * The version stored, or null when the table has no row.
   */
  public String getVersion() {
    return (String) single("VERSION");
  }

  /**
   * Stores the version and the time of the update.
   */
  public void updateVersion(String version) {
    // The instant is kept as epoch milliseconds, as the server writes it at start-up.
    em.createNativeQuery("UPDATE " + TABLE + " SET VERSION = ?1, LAST_UPDATE_INSTANT = ?2")
        .setParameter(1, version)
        .setParameter(2, System.currentTimeMillis())
        .executeUpdate();
  }

  /**
   * When the version was last updated, or null.
   */
  public Instant getLastUpdated() {
    Object millis = single("LAST_UPDATE_INSTANT");
    return millis == null ? null : new Instant(((Number) millis).longValue());
  }

  /**
   * The host of the server that last marked itself active, or null.
   */
  public String getHostname() {
    return (String) single("HOSTNAME");
  }

  /**
   * When a server last marked itself active, or null.
   */
  public Instant getLastActiveTime() {
    return toInstant(single("LAST_ACTIVE_TIMESTAMP"));
  }

  /**
   * Records the host as the active server, now.
   */
  public void markCmActive(String hostname) {
    em.createNativeQuery("UPDATE " + TABLE + " SET HOSTNAME = ?1, LAST_ACTIVE_TIMESTAMP = ?2")
        .setParameter(1, hostname)
        .setParameter(2, new Date())
        .executeUpdate();
  }

  private Object single(String column) {
    List<?> rows = em.createNativeQuery("SELECT " + column + " FROM " + TABLE).getResultList();
    return Iterables.getFirst(rows, null);
  }

  private static Instant toInstant(Object value) {
    if (value == null) {
      return null;
    }
    return new Instant(((Date) value).getTime());
  }
}
