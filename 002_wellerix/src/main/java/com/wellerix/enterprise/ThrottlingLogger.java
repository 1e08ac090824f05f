package com.wellerix.enterprise;

import org.joda.time.Duration;
import org.slf4j.Logger;

/**
 * The throttling logger of the client library
 * ({@link com.wellerix.cmf.cdhclient.util.ThrottlingLogger}) under the name
 * that the server code uses: messages that repeat within the period are
 * skipped, and the next one that is logged tells how many were.
 */
public class ThrottlingLogger extends com.wellerix.cmf.cdhclient.util.ThrottlingLogger {

  /**
   * Wraps the logger; from now on log through this one only.
   */
  public ThrottlingLogger(Logger wrapped, Duration period) {
    super(wrapped, period);
  }
}
