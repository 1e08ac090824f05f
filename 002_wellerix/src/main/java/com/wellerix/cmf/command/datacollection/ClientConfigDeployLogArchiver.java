/*
 * Fetches the stdout and stderr logs of one client configuration deployment from a host's agent
 * and adds them to the archive. Only ids are kept at construction. archive reloads the host and
 * configuration in a read-only transaction and returns without writing anything if either is gone.
 * A directory name derived from the configuration's metadata is used both in the agent download
 * URL and in the archived file names. Each log is fetched separately, and an IOException writes a
 * ".error" file with the URL and exception text instead, so one failed stream does not drop the
 * other.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfigDeployLogArchiver extends DataArchiver {

  private static final Logger LOG = LoggerFactory.getLogger(ClientConfigDeployLogArchiver.class);

  private final Long clientConfigId;
  private final Long hostId;
  @VisibleForTesting
  final static String basePart = "ccdeploy";
  private static final Joiner UNDERSCORE_JOINER = Joiner.on("_");
  private static final String STDOUT_FILENAME = "stdout.log";
  private static final String STDERR_FILENAME = "stderr.log";
  private static final long TWO_FIFTY_SIX_KB_IN_BYTES = 1024 * 256;
  // Get the last 256KB from the log file
  private static final ImmutableMap<String, String> LAST_SECTION_RANGE =
      ImmutableMap.of("Range", "bytes=-262144");

  protected ClientConfigDeployLogArchiver(File archiveDir, ServiceDataProvider sdp,
        DbClientConfig clientConfig, DbHost host) {
    super(archiveDir, sdp);
    this.clientConfigId = clientConfig.getId();
    this.hostId = host.getId();
  }

  @VisibleForTesting
  static String extractClientConfigDeployDirectoryName(DbClientConfig clientConfig) {
    Map<String, String> metadata = clientConfig.getMetadata();
    // dest_path is required; without it this throws NullPointerException.
    Preconditions.checkNotNull(metadata.get("dest_path"));

    List<String> parts = Lists.newArrayList();
    parts.add(basePart);

    if (metadata.containsKey("alt_name")) {
      parts.add(metadata.get("alt_name"));
    }

    // Every slash is removed, not just leading or trailing ones.
    parts.add(metadata.get("dest_path").replaceAll("/", ""));
    parts.add(String.valueOf(clientConfig.getGeneration()));
    return UNDERSCORE_JOINER.join(parts);
  }

  @VisibleForTesting
  static String makeFileName(DbHost host, String directoryName) {
    // For host "node1" and directory "ccdeploy_etcappconf_3" this gives
    // "client-config-deploy-stdout-stderr/node1-ccdeploy_etcappconf_3", so all deploy logs share
    // one path prefix.
    return String.format("client-config-deploy-stdout-stderr/%s-%s", host.getName(), directoryName);
  }

  /**
   * Returns null when metadata is null or has no dest_path. Otherwise it builds the agent URL
   * followed by "process/ccdeploy_etcappconf_3/files/logs/stdout.log", for example, with an empty
   * query parameter map.
   */
  public static String clientConfigDeployLogDownloadUrl(DbClientConfig clientConfig,
                                                        DbHost host,
                                                        String directoryName,
                                                        String logFile) {
    Preconditions.checkNotNull(clientConfig);
    Map<String, String> metadata = clientConfig.getMetadata();

    if (metadata != null && metadata.containsKey("dest_path")) {
      // The host must have a heartbeat with a status, since the agent URL is taken from it.
      DbHostHeartbeat hb = host.getHeartbeat();
      HostStatus status = hb.getHostStatus();
      ImmutableMap<String, Object> params = ImmutableMap.of();
      String url = new StringBuilder(status.getAgentUrl()).
          append("process/").
          append(directoryName).
          append("/files/logs/").
          append(logFile).
          toString();
      return CmfPath.buildGetUrl(url, params);
    } else {
      LOG.warn("Client config deploy logs download URL not available");
    }
    return null;
  }

  @Override
  protected void archive() throws Exception {

    // The entity manager is built from the service data provider's factory, not injected.
    CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbHost host = cmfEM.findHost(hostId);
      if (host == null) {
        LOG.info("Host,id:{}, not found ", hostId);
        return;
      }

      DbClientConfig clientConfig = cmfEM.findClientConfig(clientConfigId);
      if (clientConfig == null) {
        LOG.info("Client config, id:{}, not found ", clientConfigId);
        return;
      }

      internalArchive(clientConfig, host);
    } finally {
      // Errors from closing are swallowed, while exceptions from internalArchive, such as a
      // malformed URL, still propagate.
      IOUtils.closeQuietly(cmfEM);
    }
  }

  private void internalArchive(DbClientConfig clientConfig, DbHost host) throws MalformedURLException {
    String directoryName = extractClientConfigDeployDirectoryName(clientConfig);
    String filename = makeFileName(host, directoryName);
    // Both URLs are built before either fetch, so a malformed URL aborts before any log file is
    // archived.
    URL stdoutUrl = new URL(
        clientConfigDeployLogDownloadUrl(clientConfig, host, directoryName, STDOUT_FILENAME));
    URL stderrUrl = new URL(
        clientConfigDeployLogDownloadUrl(clientConfig, host, directoryName, STDERR_FILENAME));
    try {
      // Only the last 256KB of stdout is requested from the agent, via the Range header.
      addToArchive(filename + ".stdout.log",
          ConnectionUtils.readAgentUrlWithTimeouts(stdoutUrl, host.getHeartbeat(),
            UrlUtil.DEFAULT_CONNECTION_TIMEOUT, UrlUtil.DEFAULT_READ_TIMEOUT, LAST_SECTION_RANGE)
      );
    } catch (IOException e) {
      LOG.error("Error accessing " + stdoutUrl, e);
      // The error file replaces the log file under a ".error" suffix and holds the URL and the
      // exception's text.
      addToArchive(filename + ".stdout.log.error", "Error accessing " + stdoutUrl + "\n" + e.toString());
    }
    try {
      // Unlike stdout, stderr is read with no Range header, so the whole file is requested.
      addToArchive(filename + ".stderr.log",
          ConnectionUtils.readAgentUrlWithTimeouts(stderrUrl, host.getHeartbeat()));
    } catch (IOException e) {
      LOG.error("Error accessing " + stderrUrl, e);
      addToArchive(filename + ".stderr.log.error", "Error accessing " + stderrUrl + "\n" + e.toString());
    }
  }
}
