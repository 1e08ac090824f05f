package com.wellerix.server.cmf.log;

import java.util.List;
import java.util.Map;

/**
 * The interface exposes the methods for reading the LogEvent information after
 * the logging events have been collected.
 */
public interface LogSearchEventsCollector {

  /**
   * @return the log events in a sorted manner
   */
  public List<LogSearchEvents.LogEvent> getEvents();

  /**
   * Returns error message reported by agents. The return value is an immutable
   * map.
   *
   * @return immutable map of host to list of error messages (warnings)
   */
  public Map<String, List<String>> getMessages();

  /**
   * Returns costs of the queries run to retrieve log messages.
   *
   * @return cost object.
   */
  public LogSearchEvents.Cost getCosts();
}
