package com.wellerix.cmf.persist;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.VersionData;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the one row of the CM_VERSION table: the version of the server that last
 * upgraded the data, when that happened, and which server host last marked itself active on the
 * database and when.
 */
public class DbVersionDao {
  private static final Logger LOG = LoggerFactory.getLogger(DbVersionDao.class);

  static final String TABLE = "CM_VERSION";

  /**
   * Name of the file in the configuration directory that, when present, holds the UUID (GUID)
   * that this server is to take, e.g. to keep the identity of a server whose database was moved.
   */
  static final String UUID_FILE_NAME = "uuid";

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

  /**
   * Records this build's version in CM_VERSION. A database without a row gets one, with a new
   * GUID; that counts as a change of version unless the database was just created. A row with
   * another version is updated, which is a change.
   *
   * @param newInstall whether the schema was created by this start
   * @return whether the product version changed, i.e. this is the first start after an upgrade
   */
  public boolean productVersionChanged(boolean newInstall) {
    String currentVersion = VersionData.getVersion();
    List<?> results = em.createNativeQuery("select VERSION from " + TABLE).getResultList();
    // The table holds one row at most; the update below rewrites every row.
    Preconditions.checkState(results.size() <= 1);

    if (results.isEmpty()) {
      em.createNativeQuery("INSERT INTO " + TABLE + "(VERSION, GUID, LAST_UPDATE_INSTANT)"
          + " VALUES(?1, ?2, ?3)")
          .setParameter(1, currentVersion)
          .setParameter(2, UUID.randomUUID().toString())
          .setParameter(3, System.currentTimeMillis())
          .executeUpdate();
      return !newInstall;
    }

    // Any difference, in either direction, counts as a change and replaces the stored version.
    String oldVersion = (String) Iterables.getOnlyElement(results);
    if (!currentVersion.equals(oldVersion)) {
      updateVersion(currentVersion);
      return true;
    }
    return false;
  }

  /**
   * The file that may hold a UUID for this server: {@value #UUID_FILE_NAME} in the server's
   * configuration directory.
   */
  public File getUuidFile() {
    return new File(Environment.getConfDir(), UUID_FILE_NAME);
  }

  /**
   * Takes the UUID of the UUID file as this server's GUID, when the file exists and holds another
   * UUID than the one stored. The caller deletes the file once the transaction has committed.
   *
   * @return the UUID stored, or absent when nothing was changed
   * @throws IllegalStateException if the file cannot be read or holds no UUID
   */
  public Optional<String> updateUuidFromFileIfRequired() {
    File file = getUuidFile();
    if (!file.isFile()) {
      return Optional.absent();
    }
    String uuid;
    try {
      uuid = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
      // Only a well-formed UUID is taken.
      UUID.fromString(uuid);
    } catch (IOException | IllegalArgumentException e) {
      throw new IllegalStateException("Cannot read a UUID from " + file, e);
    }
    if (uuid.equals(single("GUID"))) {
      LOG.info("The UUID in {} is already this server's UUID", file);
      return Optional.absent();
    }
    int updated = em.createNativeQuery("UPDATE " + TABLE + " SET GUID = ?1")
        .setParameter(1, uuid)
        .executeUpdate();
    Preconditions.checkState(updated == 1, "Expected one row in %s, found %s", TABLE, updated);
    return Optional.of(uuid);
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
