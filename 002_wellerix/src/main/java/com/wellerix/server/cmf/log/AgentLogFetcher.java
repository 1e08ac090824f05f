package com.wellerix.server.cmf.log;

import com.wellerix.server.web.cmf.LogSearchFilters;

/**
 * Interface defining methods to collect logs from CM agent on a host. 
 */
public interface AgentLogFetcher {

  /**
   * Requests log events from the agent running on the requested host.
   * @param filters The filters to search with.
   * @param collector The collector which collects all the events from
   *                  the agent on a host. If an error occurs during
   *                  processing, we should add a new error message to this
   *                  respective collector.
   */
  void searchAgentLogs(LogSearchFilters filters,
      LogSearchEventsCollectorWriteable collector);
}
