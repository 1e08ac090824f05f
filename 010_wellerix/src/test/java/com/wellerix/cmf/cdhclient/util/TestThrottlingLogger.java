/*
 * Checks that ThrottlingLogger drops repeated messages within its time window and reports how many
 * it skipped, and that it stops tracking old messages once it has seen too many distinct ones.
 * Output is read back through LogStreamCapture on the same logger name, whose SimpleLayout writes
 * each event as the level, a dash and the message.
 */
package com.wellerix.cmf.cdhclient.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests for the ThrottlingLogger.
 *
 * These require "configuring" the log4j logger in order to extract out the
 * emitted values.
 */
public class TestThrottlingLogger {
  @Test
  public void testThrottlingLogger() {
    Logger normal = LoggerFactory.getLogger(TestThrottlingLogger.class.getName());
    // A one-element array lets the anonymous subclass read a clock the test can move, because the
    // local reference itself must stay effectively final.
    final Instant[] currentTimeHolder = new Instant[1];
    Logger throttled = new ThrottlingLogger(normal, Duration.standardMinutes(1)) {
      Instant getCurrentTime() {
        return currentTimeHolder[0];
      }
    };
    currentTimeHolder[0] = new Instant();

    LogStreamCapture capture = LogStreamCapture.create(TestThrottlingLogger.class.getName());

    normal.info("X");
    // The first Y prints, and the next two fall inside the one-minute window and are dropped.
    // Moving the clock forward 61 seconds ends the window, so the fourth Y prints with a count of
    // the two skipped.
    throttled.info("Y");
    throttled.info("Y");
    throttled.info("Y");
    currentTimeHolder[0] = currentTimeHolder[0].plus(Duration.standardSeconds(61));
    throttled.info("Y");
    String output = capture.read();
    Assert.assertEquals("INFO - X\n" +
            "INFO - Y\n" +
            "INFO - (2 skipped) Y\n",
        output);
    capture.close();
  }

  /**
   * Make sure we don't track more than the max number of values.
   */
  @Test
  public void testMaxSize() {
    Logger normal = LoggerFactory.getLogger(TestThrottlingLogger.class.getName());
    // A ten-day window means no message leaves the window during the test, so a repeat of x0y can
    // print only if its entry was dropped.
    Logger throttled = new ThrottlingLogger(normal, Duration.standardDays(10));

    LogStreamCapture capture = LogStreamCapture.create(TestThrottlingLogger.class.getName());

    for (int i = 0; i<1001; i++) {
      throttled.info("x" + i + "y");
    }
    throttled.info("x0y");

    String output = capture.read();
    // The literal x0y matches only the message built with i equal to 0, because every other
    // message has a nonzero digit right after the x.
    Matcher m = Pattern.compile("x0y").matcher(output);
    int count = 0;
    while (m.find())
      count++;

    // The two matches are the first logged message and the final repeat, which prints after 1001
    // distinct messages push x0y out of tracking.
    Assert.assertEquals(2, count);
    capture.close();
  }
}
