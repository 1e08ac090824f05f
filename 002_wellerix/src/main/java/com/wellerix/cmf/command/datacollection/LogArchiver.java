package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives relevant Agent logs from a host, to support a Log query. Archives
 * all matching log messages, by doing a log search at a given time. Each
 * instance of LogArchiver corresponds to one host whose logs it is archiving.
 * The archive for one host may contain multiple logs. Each log is represented
 * by one file inside the archive, with a zip archive name that contains the
 * log's source included.
 */
public class LogArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(LogArchiver.class);

  /**
   * 5 minutes, which is 300000 ms, given as an int because the search call takes one.
   */
  @VisibleForTesting
  static final Integer SEARCH_TIMEOUT_IN_MILLIS =
      (int) Duration.standardMinutes(5).getMillis();

  /**
   * Host whose logs these are.
   */
  private DbHost host;

  /**
   * Set of log files to search.
   */
  private Set<LogInfo> toSearch;

  /**
   * A base query string to append to, each time logs are fetch from the Agent.
   */
  private String baseLogSearchQueryString;

  public LogArchiver(File archiveDir, ServiceDataProvider sdp, DbHost host, Set<LogInfo> toSearch,
      String baseLogSearchQueryString) {
    super(archiveDir, sdp);
    this.host = host;
    this.toSearch = toSearch;
    this.baseLogSearchQueryString = baseLogSearchQueryString;
  }

  @VisibleForTesting
  InputStream searchLogsCompressed() throws IOException {
    return LogSearcher.searchLogsCompressed(host,
        baseLogSearchQueryString, toSearch, SEARCH_TIMEOUT_IN_MILLIS);
  }

  @Override
  protected String getArchiverId() {
    return host.getName();
  }

  @Override
  public void archive() throws Exception {
    File archiveDir = new File("logs", host.getName() + "-" +
        host.getAddress());
    LOG.info("Archiving log events and log collection metadata to " +
        archiveDir);

    // Times only the request that opens the stream; reading the entries afterwards is not counted.
    Stopwatch s = new Stopwatch();
    s.start();
    ZipInputStream logDataZis = new ZipInputStream(searchLogsCompressed());
    s.stop();

    addPerfData("requestElapsedTimeMillis", s.elapsedMillis());
    ZipEntry currEntry;

    try {
      // Each zip entry becomes one file under this host's directory, keeping the entry's name.
      while ((currEntry = logDataZis.getNextEntry()) != null) {
        File archivePath = new File(archiveDir, currEntry.getName());
        // False is passed so the shared zip stream stays open and later entries can still be read.
        addToArchive(archivePath.getPath(), logDataZis, false);
      }
    } finally {
      // Don't close an InputStream until you are done reading the current
      // entry.
      IOUtils.closeQuietly(logDataZis);
    }
  }
}
