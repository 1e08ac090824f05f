/*
 * Static helpers around the current CdhContext: reading a URL through the context's Hadoop
 * factory, logging the current user in again from a keytab, checking whether enough time has
 * passed since the last login, and making a uniquely named directory. The URL and login helpers
 * look up the Hadoop factory from CdhContext.getCurrentContext() on every call. The login validity
 * period is one static field shared by all callers, and setTgtLoginValidityPeriodMin changes it
 * for every later hasSufficientTimeElapsed check.
 */
package com.wellerix.cmf.cdhclient.util;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to wrap around a few classes in the CDH libraries.
 */
public class SecurityUtil {
  private static final Logger LOG =
      LoggerFactory.getLogger(SecurityUtil.class);
  /**
   * Wraps LOG so that a warning with the same format text is written at most once per 30 minutes,
   * and the next one written is prefixed with the number skipped.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * The zone is the JVM default as read when the class loads, so later changes to the default zone
   * do not affect this formatter.
   */
  public static final DateTimeFormatter FORMATTER =
      DateTimeFormat.longDateTime().withZone(DateTimeZone.getDefault());

  // Minimum time that must pass after a login before another one is due.
  private static Duration loginValidityPeriod = Duration.standardMinutes(10);

  public static InputStream readSecureUrlWithTimeouts(
      String url,
      Duration connectionTimeout,
      Duration readTimeout,
      HttpConnectionConfigurator connectionConfigurator,
      ImmutableMap<String, String> requestProperties)
      throws IOException {
    // Pure delegation: the URL, both timeouts, the configurator and the request properties go
    // unchanged to the current context factory's secure URL utility.
    return CdhContext.getCurrentContext().getHadoopFactory().getSecureUrlUtil()
        .readSecureUrlWithTimeouts(
            url,
            connectionTimeout,
            readTimeout,
            connectionConfigurator,
            requestProperties);
  }

  /**
   * Relogin using the keytab.
   */
  public static void reloginFromKeytab()
      throws IOException {
    UserGroupInformation ugi = getUgiFromContext();
    // A null user means the current factory supplied none. The warning is throttled, but the
    // exception is thrown on every such call.
    if (null == ugi) {
      UnsupportedOperationException ex = new UnsupportedOperationException(
          "reloginFromKeytab called from a non cdh version specific context.");
      THROTTLING_LOGGER.warn(
          "reloginFromKeytab called from a non cdh version specific context: {}",
          ex.getStackTrace());
      throw ex;
    }
    performLogin(ugi);
  }

  public static UserGroupInformation getUgiFromContext()
      throws IOException {
    return CdhContext.getCurrentContext().getHadoopFactory().getCurrentUser();
  }

  private static void performLogin(UserGroupInformation ugi) {
    try {
      // Failures come back as an unchecked RuntimeException, so callers of reloginFromKeytab never
      // see a relogin failure as its declared IOException.
      ugi.reloginFromKeytab();
    } catch (IOException ioe) {
      LOG.error("Failed to relogin as {} from keytab: {}", ugi.getUserName(),
          ioe);
      throw new RuntimeException(ioe);
    }
  }

  public static void setTgtLoginValidityPeriodMin(Duration validityPeriod) {
    // Replaces the shared static period for all callers, and it takes effect from the next
    // hasSufficientTimeElapsed call.
    loginValidityPeriod = validityPeriod;
  }

  public static boolean hasSufficientTimeElapsed(
      Instant lastLogin) {
    // A null lastLogin counts as never logged in and returns true. For example, with the default
    // 10 minutes and a login 4 minutes ago, lastLogin plus 10 minutes lies 6 minutes ahead, so the
    // result is false. At exactly 10 minutes or later it is true.
    if (null != lastLogin &&
        lastLogin.plus(loginValidityPeriod).isAfterNow()) {
      return false;
    }

    return true;
  }

  /**
   * Create a unique private directory in the given parent directory.
   */
  public static File createTempDir(String parentPath)
      throws IllegalStateException, IOException {
    if (StringUtils.isEmpty(parentPath)) {
      throw new IOException("Parent path string is empty or null.");
    }

    File parentDir = new File(parentPath);
    // The class lock keeps two callers of this method from racing between exists and mkdir. mkdir
    // creates only the last path level, so a missing grandparent makes this throw.
    synchronized (SecurityUtil.class) {
      if (!parentDir.exists() && !parentDir.mkdir()) {
        throw new IOException("Failed to create directory: " + parentPath);
      }
    }
    int TEMP_DIR_ATTEMPTS = 10000;
    // Candidate names are the current millis, a dash and a counter (<millis>-0, <millis>-1, and so
    // on). A false from mkdir, whether the name is taken or cannot be created, moves on to the
    // next counter.
    String baseName = System.currentTimeMillis() + "-";

    for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
      File tempDir = new File(parentPath, baseName + counter);
      if (tempDir.mkdir()) {
        return tempDir;
      }
    }
    // Reached only after all 10000 names under one millisecond prefix have failed.
    throw new IllegalStateException(
        "Failed to create directory within "
            + TEMP_DIR_ATTEMPTS
            + " attempts (tried "
            + baseName
            + "0 to "
            + baseName
            + (TEMP_DIR_ATTEMPTS - 1)
            + ") under " + parentPath);
  }
}
