/*
 * Archives compressed query-profile logs from one host into the diagnostic bundle. archive opens a
 * read-only, rollback-only entity manager and passes it to internalArchive, which looks up the
 * host and loops over the daemon log entries in the request info. For each entry it asks the
 * host's agent over HTTP for up to the per-host byte limit of that log directory. Each non-null
 * response stream is stored as impala-query-logs/<name>-<address>/profiles_<roleId>.zip. The time
 * of every request is recorded as perf data, whether or not the request returned data.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.common.ConnectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataArchiver impl that fetches Impala Query Logs on a single host.
 */
public class ImpalaQueryLogArchiver extends DataArchiver {
  /**
   * Logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ImpalaQueryLogArchiver.class);

  /**
   * Maximum time to spend reading data from Agent.
   */
  private static final Duration READ_TIMEOUT = Duration.standardMinutes(1);

  /**
   * Directory in the archive that holds the Impala query logs.
   */
  private static final String QUERY_LOG_DIRECTORY_NAME =
      "impala-query-logs";

  /**
   * Supplies the host id, host name, byte limit and the set of log entries. The constructor
   * rejects null, so later methods dereference it without checks.
   */
  private final ImpalaQueryLogRequestInfo logRequestInfo;

  public ImpalaQueryLogArchiver(File archiveDir,
      ServiceDataProvider sdp, ImpalaQueryLogRequestInfo logRequestInfo) {
    super(archiveDir, sdp);
    Preconditions.checkNotNull(logRequestInfo);
    this.logRequestInfo = logRequestInfo;
  }

  @Override
  protected String getArchiverId() {
    // Identifies this archiver by the host name captured when the request info was built.
    return logRequestInfo.getHostName();
  }

  /**
   * Makes a HTTP request to the Agent to get Impala query logs content.
   */
  private InputStream getLogInputStream(DbHost host, LogInfo log, long maxBytesToCollect)
      throws IOException{
    // Returns null rather than throwing when the host has no heartbeat or no status, so
    // internalArchive skips that role but still records its timing.
    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb != null && hb.getHostStatus() != null) {
      LOG.info("Requesting " + maxBytesToCollect +
               " bytes of agent log data from {}", host);
      String baseAgentUrl = hb.getHostStatus().getAgentUrl().toString();
      // The suffix is appended to the agent URL string with no separator added. The directory is
      // URL-encoded as UTF-8 so slashes survive as a query value. For example, max 1048576 and
      // directory /var/log/x give
      // compressed_impala_profile_logs?max_bytes=1048576&impalad_log_directory=%2Fvar%2Flog%2Fx.
      String agentUrlSubStr =
          "compressed_impala_profile_logs?max_bytes=" + maxBytesToCollect +
          "&impalad_log_directory=" +
          URLEncoder.encode(log.getDirectory(),"UTF-8");
      String queryUrl = baseAgentUrl + agentUrlSubStr;
      URL url = new URL(queryUrl);
      // Reads with the one-minute READ_TIMEOUT. Any exception thrown here ends the loop in
      // internalArchive and is rethrown there wrapped with the host name.
      return ConnectionUtils.readAgentUrlWithTimeouts(url, hb, READ_TIMEOUT);
    } else {
      LOG.warn("No heartbeat for host {}. Cannot make request for query logs.",
          host);
      return null;
    }
  }

  @Override
  public void archive() throws Exception {
    // open another connection for information gathering
    CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());

    // The entity manager is used only for the host lookup. closeQuietly in finally releases it
    // even when internalArchive throws.
    try {
      // Read-only; nothing is committed.
      cmfEM.beginForRollbackAndReadonly();
      internalArchive(cmfEM);
    } finally {
      IOUtils.closeQuietly(cmfEM);
    }
  }

  private void internalArchive(CmfEntityManager cmfEM) throws Exception {
    DbHost host = cmfEM.findHost(logRequestInfo.getHost());
    String hostDir = host.getName() + "-" + host.getAddress();
    // The File constructor joins the fixed directory and the name-address pair with the platform
    // separator, giving for example impala-query-logs/node1-addr1.
    String filePathInArchive = new File(QUERY_LOG_DIRECTORY_NAME,
        hostDir).getPath();
    InputStream logData = null;
    try {
      for (LogInfo log: logRequestInfo.getImpalaDaemonLogInfo()) {
        // The watch covers both the agent request and the copy into the archive.
        Stopwatch s = Stopwatch.createUnstarted();
        s.start();
        // Set max_bytes per request and do a request per role.
        logData = getLogInputStream(host, log, logRequestInfo.getMaxBytesToCollect());
        if (logData != null) {
          File archivePath =
            new File(filePathInArchive, "profiles_" + log.getRoleId() + ".zip");
          addToArchive(archivePath.getPath(), logData);
        }
        s.stop();
        // The key carries both directory and role id, so two roles sharing one directory still get
        // separate timing entries.
        addPerfData("requestElapsedTimeMillis-" + log.getDirectory() + "-" + log.getRoleId(),
            s.elapsed(TimeUnit.MILLISECONDS));
      }
    } catch (Exception e) {
      String errorMessage = String.format("Failed to collect Impala query log file %s" +
          " from host %s", filePathInArchive, host.getName());
      LOG.error(errorMessage, e);
      // One failing role stops the remaining roles. The message names the host's archive folder,
      // not the individual role file.
      throw new Exception(errorMessage, e);
    } finally {
      IOUtils.closeQuietly(logData);
    }
  }
}
