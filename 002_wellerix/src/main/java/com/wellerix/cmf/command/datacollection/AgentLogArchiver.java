/*
 * Fetches one host's agent logs as a zip stream through an AgentLogRequester, stores it in the
 * archive, and records how long the request took. A null stream is skipped silently, while any
 * exception is logged and rethrown, wrapped with the entry path and host name.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentLogArchiver extends DataArchiver {

  public static final String AGENT_LOG_DIRECTORY_NAME = "scm-agent-logs";
  private static final Logger LOG = LoggerFactory
      .getLogger(AgentLogArchiver.class);
  private AgentLogRequester logRequester;

  public AgentLogArchiver(File archiveDir, ServiceDataProvider sdp,
      AgentLogRequester logRequester) {
    super(archiveDir, sdp);
    this.logRequester = logRequester;
  }

  @Override
  protected String getArchiverId() {
    // Identifies this archiver by its requester's host name.
    return logRequester.getHost().getName();
  }

  @Override
  public void archive() throws Exception {
    DbHost host = logRequester.getHost();
    String hostDir = host.getName() + "-" + host.getAddress();

    // The path is built with File, so it uses the platform separator; for host h1 at a1 it is
    // scm-agent-logs/h1-a1.zip on Unix-like systems.
    String filepathInArchive =
        new File(AGENT_LOG_DIRECTORY_NAME, hostDir + ".zip").getPath();
    InputStream logInputStream = null;
    try {
      // Only the request call is timed, not the copy into the archive; the elapsed millis go into
      // perf data only when a stream came back.
      long logRequestStart = new Instant().getMillis();
      logInputStream = logRequester.getLogInputStream(hostDir);
      long logRequestEnd = new Instant().getMillis();
      if (logInputStream != null) {
        addPerfData("requestElapsedTimeMillis", new Long(logRequestEnd-logRequestStart));
        addToArchive(filepathInArchive, logInputStream);
      }
    } catch (Exception e) {
      // This exception could mark a more serious environment change on the
      // host, so throw here and bubble up.
      String errorMessage = String.format(
          "Failed to collect agent log file %s "
          + "from host %s",
          filepathInArchive, host.getName());
      LOG.error(errorMessage, e);
      throw new Exception(errorMessage, e);
    } finally {
      // closeQuietly ignores null, which covers the case where no stream was obtained.
      IOUtils.closeQuietly(logInputStream);
    }

  }
}
