/*
 * Searches and serves the server's own log file through a ServerLogSearcher built by the Jython
 * object factory. The constructor resolves the local canonical hostname, falling back to
 * "localhost", then builds the searcher bound to the log path and that hostname. searchServerLogs
 * runs the searcher only when server logs are requested, parses its JSON reply into
 * LogSearchEvents and adds them to the collector under the same hostname. getLogFileWithContext
 * pages through the file via the searcher, and streamLogfile copies the raw file.
 */
package com.wellerix.server.cmf.log.components;

import com.wellerix.server.cmf.jython.JythonObjectFactory;
import com.wellerix.server.cmf.log.LogSearchEvents;
import com.wellerix.server.cmf.log.LogSearchEventsCollectorWriteable;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.cmf.log.ServerLogFetcher;
import com.wellerix.server.web.cmf.LogSearchFilters;
import com.wellerix.server.web.cmf.logs.LogUtil;
import com.wellerix.server.web.cmf.logs.ServerLogSearcher;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.UnknownHostException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerLogFetcherImpl implements ServerLogFetcher {
  private static final Logger LOG = LoggerFactory
      .getLogger(LogSearcher.class);

  private final File logFile;
  private final String hostname;
  private final ServerLogSearcher retrieverBridge;
  private final JythonObjectFactory objectFactory;
  private final ObjectMapper mapper;

  @VisibleForTesting
  static final String DEFAULT_HOSTNAME = "localhost";

  /**
   * The hostname has to be resolved before the searcher is created because it is passed to the
   * searcher. The file is taken as given, so tests can point it elsewhere.
   */
  @VisibleForTesting
  ServerLogFetcherImpl(File logFile,
                       JythonObjectFactory objectFactory,
                       ObjectMapper mapper)
  throws FileNotFoundException {
    this.logFile = logFile;
    this.objectFactory = objectFactory;
    this.mapper = mapper;
    this.hostname = getHostname();
    String roleId = String.valueOf(-2L);
    String logpath = logFile.getPath();
    this.retrieverBridge = this.objectFactory.createObject(
        ServerLogSearcher.class,
        "ServerLogSearcher",
        logpath, roleId, this.hostname,
        "0");
  }

  @Autowired
  public ServerLogFetcherImpl(JythonObjectFactory objectFactory,
                              ObjectMapper mapper)
  throws UnknownHostException, FileNotFoundException {
    // Production path: the log file comes from LogUtil.getServerLogfile, and everything else is
    // delegated to the test-visible constructor.
    this(LogUtil.getServerLogfile(), objectFactory, mapper);
  }

  /**
   * Discover the hostname of the current host
   * @return the discovered hostname, if not found, DEFAULT_HOSTNAME is
   * returned.
   */
  @VisibleForTesting
  String getHostname() {
    // Resolution failures only log a warning, so construction never fails on name lookup and
    // events fall back to the "localhost" label.
    String hostname = DEFAULT_HOSTNAME;
    try {
      hostname = getLocalHostCannonicalHostName();
    } catch (UnknownHostException e) {
      LOG.warn("Hostname of localhost could not be resolved: {}",
        e.getMessage());
    }
    LOG.debug("Hostname is set to {}", hostname);
    return hostname;
  }

  /**
   * Kept separate so the network lookup can be replaced; it resolves the local address and then
   * its canonical name.
   */
  @VisibleForTesting
  String getLocalHostCannonicalHostName()
      throws UnknownHostException {
    return Inet4Address.getLocalHost().getCanonicalHostName();
  }

  @Override
  public String getLogFileWithContext(
    Long offset, String direction, Long numEvents) {
    // A null count defaults to 100 events; offset and direction are passed through unchanged.
    if (numEvents == null) {
      numEvents = 100L;
    }
    return retrieverBridge.getServerLog(offset, direction, numEvents);
  }

  @Override
  public void searchServerLogs(LogSearchFilters filters,
      LogSearchEventsCollectorWriteable collector) throws IOException {
    // When server logs are not requested the collector is left untouched. Otherwise the start
    // time, end time and log level must be non-null, since they are dereferenced directly.
    if (filters.isIncludeServerLogs()) {
      String result = retrieverBridge.searchServerLog(
          filters.getStartTime().getMillis(),
          filters.getEndTime().getMillis(),
          filters.getLogLevel().toString(),
          filters.getQuery(), filters.getNumResults(), false);
      // A reply that does not map onto LogSearchEvents makes the Jackson mapper throw an
      // IOException, and it propagates to the caller before anything is added.
      LogSearchEvents events = mapper.readValue(result, LogSearchEvents.class);
      collector.addLogEvents(events, hostname);
    }
  }

  /**
   * Stream the raw log file to the output stream provided.
   */
  @Override
  public void streamLogfile(OutputStream out) throws IOException {
    // closeQuietly also accepts the null left when opening fails. The output stream is never
    // closed here; the caller owns it.
    InputStream is = null;
    try {
      is = FileUtils.openInputStream(logFile);
      ByteStreams.copy(is, out);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }
}
