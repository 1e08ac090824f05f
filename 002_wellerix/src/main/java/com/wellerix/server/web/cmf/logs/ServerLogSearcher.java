package com.wellerix.server.web.cmf.logs;

public interface ServerLogSearcher {
  /**
   * Name of the Python module that backs this searcher.
   */
  public static final String PYTHON_MODULE = "ServerLogSearcher";

  /**
   * Searches the server logs.
   *
   * @param startTime Time for log messages to be searched from.
   * @param endTime Time for log messages to be searched to.
   * @param filteringString String filtering log message returned.
   * @param logLevel Level for log messages to search.
   * @param maxLogSize Maximum size of log line to return.
   * @param hasMatching Matching mode flag passed to the search.
   * @return Returns log lines of server logs
   */
  public String searchServerLog(long startTime, long endTime, String filteringString,
      String logLevel, long maxLogSize, boolean hasMatching);

  /**
   * Unlike searchServerLog, the start time is a boxed Long, so callers may pass null.
   */
  public String getServerLog(Long startTime, String logLevel,
      long linesExpected);
}
