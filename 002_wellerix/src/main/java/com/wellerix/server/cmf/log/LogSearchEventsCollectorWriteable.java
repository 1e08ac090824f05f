package com.wellerix.server.cmf.log;

import javax.annotation.concurrent.ThreadSafe;

/**
 * The mutable interface of the collector which can be used to add messages and
 * events. An object of this class is thread safe as long as
 * LogSearchEventsCollector is thread safe.
 */
@ThreadSafe
public interface LogSearchEventsCollectorWriteable
    extends LogSearchEventsCollector {

  /**
   * Adds new list of log search events.
   *
   * @param events list of found events
   * @param hostname the name of the host from which search was done
   */
  public void addLogEvents(LogSearchEvents events,
      String hostname);

  /**
   * Adds an error message for a host.
   *
   * @param host the host for which the error is being reported
   * @param errorMessage the error message
   */
  public void addErrorMessage(String host, String errorMessage);
}
