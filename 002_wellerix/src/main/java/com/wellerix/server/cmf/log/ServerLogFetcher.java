package com.wellerix.server.cmf.log;

import com.wellerix.server.web.cmf.LogSearchFilters;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface defining methods to collect logs from CM server on a host. 
 */
public interface ServerLogFetcher {

  /**
   * Serves log content around the requested offset. 
   *
   * @param offset       offset in the log file
   * @param logPath      path of the log file
   * @param startTime    start time on log events
   * 
   * @return JSON string of the fragment
   */
  String getLogFileWithContext(Long offset, String logPath, Long startTime);

  /**
   * Writes the log file contents to {@code out}.
   * 
   * @param out           output stream where logfile will be written to
   *
   * @throws IOException in case of any IO error
   */
  void streamLogfile(OutputStream out) throws IOException;
  
  
  /**
   * Searches the log files looking for log events which match the filters, as
   * well as collects any error/warning events that occurs during the search.
   * Error/warning events can include objects such as exceptions, etc. If an
   * error occurs during processing, the collector should be updated with the
   * error.
   *
   * @param filters The filters for searching.
   * @param collector The collector to use for any error/warning/messages
   *                  associated with the search.
   */
  void searchServerLogs(LogSearchFilters filters,
      LogSearchEventsCollectorWriteable collector) throws IOException;
}
