/*
 * Turns a YARN scheduler JSON response into a SchedulerType. create parses the stream into a
 * SchedulerTypeInfo and wraps it, or returns null on any parse failure. getSchedulerType then
 * walks scheduler.schedulerInfo.type and maps the three known names to enum values. It returns
 * null when a level is missing or the name is not recognized.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper around a deserialized SchedulerTypeInfo.
 *
 */
public class SchedulerTypeInfoWrapper {
  private final static Logger THROTTLED_LOG =
  new ThrottlingLogger(LoggerFactory.getLogger(SchedulerTypeInfoWrapper.class),
                       Duration.standardMinutes(15));


  @VisibleForTesting
  final SchedulerTypeInfo schedulerTypeInfo;

  public SchedulerTypeInfoWrapper(SchedulerTypeInfo schedulerTypeInfo) {
    Preconditions.checkNotNull(schedulerTypeInfo);

    this.schedulerTypeInfo = schedulerTypeInfo;
  }

  public static SchedulerTypeInfoWrapper create(InputStream is) {
    Preconditions.checkNotNull(is);

    ObjectMapper mapper = new ObjectMapper();
    try {
      return new SchedulerTypeInfoWrapper(mapper.readValue(is, SchedulerTypeInfo.class));
    } catch (Exception e) {
      // On failure, whatever can still be read from the stream is captured for the warning. An
      // IOException while reading it is ignored, and the message then shows null.
      String inputStreamContents = null;
      try {
        inputStreamContents = IOUtils.toString(is);
      } catch (IOException ioe) {
      }
      THROTTLED_LOG.warn("Failed to parse scheduler type from InputStream: {}", inputStreamContents, e);
      return null;
    }
  }

  public SchedulerType getSchedulerType() {
    if (schedulerTypeInfo.scheduler == null) {
      return null;
    }

    if (schedulerTypeInfo.scheduler.schedulerInfo == null) {
      return null;
    }

    String schedulerType = schedulerTypeInfo.scheduler.schedulerInfo.type;

    // Matching ignores case, so "FairScheduler" also maps to FAIR. A null type fails all three
    // checks and falls through to the error log.
    if ("fairScheduler".equalsIgnoreCase(schedulerType)) {
      return SchedulerType.FAIR;
    }
    if ("capacityScheduler".equalsIgnoreCase(schedulerType)) {
      return SchedulerType.CAPACITY;
    }
    if ("fifoScheduler".equalsIgnoreCase(schedulerType)) {
      return SchedulerType.FIFO;
    }

    THROTTLED_LOG.error("Received unknown scheduler type: " + schedulerType);
    return null;
  }
}
