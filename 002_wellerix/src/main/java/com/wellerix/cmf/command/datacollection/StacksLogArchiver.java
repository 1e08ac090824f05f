/*
 * Collects per-role stack logs from one host's agent into the output archive. The constructor
 * keeps only roles whose handler supports stacks collection and that have a download URL,
 * recording each role's URL and role type by role name. archive() fetches each URL through
 * fetchStacksLog and writes the body under a per-host directory with a unique file name per role.
 * Failures other than a missing file become ".error" entries, and the time spent on each role is
 * added as perf data.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.StacksController;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles collecting stacks logs for all roles on a given host and recording them to the output archive.
 */
public class StacksLogArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(StacksLogArchiver.class);

  // suffix used for collected stacks files.
  private static final String SUFFIX = ".stacks.log";

  /**
   * Host name, address, heartbeat and cluster are read once in the constructor; archive() uses
   * these captured values, not the live host.
   */
  private final String hostname;
  private final String hostIpAddress;

  private final DbCluster cluster;

  private final DbHostHeartbeat hostHeartbeat;

  // Maps of roles and their corresponding URLs and roleTypes
  // Only stores roles for which stacks URL != null
  private final Map<String, String> roleName2stacksLogURL = Maps.newHashMap();
  /**
   * Filled in the same step as roleName2stacksLogURL, so both maps share one key set and archive()
   * always finds a type for each URL entry.
   */
  private final Map<String, String> roleName2roleType = Maps.newHashMap();

  public StacksLogArchiver(ServiceDataProvider sdp, File archiveDir, DbHost host) {
    super(archiveDir, sdp);
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(archiveDir); // sanity check
    Preconditions.checkNotNull(host);

    this.hostname = host.getName();
    this.hostIpAddress = host.getAddress();
    this.hostHeartbeat = host.getHeartbeat();
    this.cluster = host.getCluster();

    for (DbRole role : host.getRoles()) {
      RoleHandler roleHandler = sdp.getServiceHandlerRegistry().getRoleHandler(role);
      // Roles whose handler does not support stacks collection are skipped and leave no trace in
      // the archive.
      if (!roleHandler.supportsStacksCollection()) {
        continue;
      }
      String url = StacksController.stacksLogDownloadUrl(sdp, role);
      // A role with no download URL is also skipped, with no error entry.
      if (url == null) {
        continue;
      }
      roleName2stacksLogURL.put(role.getName(), url);
      roleName2roleType.put(role.getName(), role.getRoleType());
    }
  }

  /** Return the hostname. */
  @Override
  protected String getArchiverId() {
    return hostname;
  }

  @Override
  public void archive() throws Exception {
    // Without a heartbeat no request is made, so the archive gets no stacks entries and no perf
    // data for this host.
    if (hostHeartbeat == null) {
      LOG.info("No heartbeat for host {}, cannot retrieve stacks logs", hostname);
      return;
    }

    String stacksDir = "stacks";
    // A null cluster, or a version outside that set, keeps the "stacks" directory.
    if (cluster != null && Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0.contains(cluster.getCdhVersion())) {
      stacksDir = "jstacks";
    }

    // Gives one directory per host, e.g. host h1 with address addr1 gives "stacks/h1-addr1".
    File archiveDir = new File(stacksDir, hostname + "-" + hostIpAddress);
    Set<String> outputPaths = Sets.newHashSet();

    for (Map.Entry<String, String> entry : roleName2stacksLogURL.entrySet()) {
      String roleName = entry.getKey();
      String roleType = roleName2roleType.get(roleName);
      String url = entry.getValue();
      // The stopwatch covers picking the name, the agent request and writing to the archive.
      Stopwatch s = Stopwatch.createUnstarted();
      s.start();
      // Role types repeated on one host get numbered names, since the counter restarts at 1 for
      // each role and skips taken names. Three roles of type T on h1 give "T.h1.stacks.log",
      // "T.h1-1.stacks.log" and "T.h1-2.stacks.log". Which role gets which name follows HashMap
      // order.
      String outputPath = roleType + "." + hostname + SUFFIX;
      int i = 1;
      while (outputPaths.contains(outputPath)) {
        outputPath = roleType + "." + hostname + "-" + i + SUFFIX;
        i++;
      }
      outputPaths.add(outputPath);

      // An IOException from the request is not caught here, so it ends archive() and the remaining
      // roles are not fetched.
      ConnectionUtils.AgentResponse agentResponse = fetchStacksLog(url);
      if (agentResponse.succeeded()) {
        addStacksLogToArchiveAndCloseInputStream(roleName, archiveDir, outputPath, agentResponse.inputStream);
      } else if (!agentResponse.fileNotFound()) {
        // A missing stacks log file is not recorded as an error.
        addErrorToArchive(archiveDir, outputPath,
            String.format("Error collecting stacks log for role %s: %s\n", roleName, agentResponse.message));
      }
      s.stop();
      // Perf data is keyed by role name, so each role gets its own entry, even when its log was
      // not found.
      addPerfData("requestElapsedTimeMillis-" + roleName, s.elapsed(TimeUnit.MILLISECONDS));
    }
  }

  /**
   * Package-private and marked for tests, so a subclass in the same package can replace the agent
   * request.
   */
  @VisibleForTesting
  ConnectionUtils.AgentResponse fetchStacksLog(String url) throws IOException {
    LOG.debug("Making request for log to agent with URL: " + url);
    return ConnectionUtils.readAgentUrl(url, true, hostHeartbeat);
  }

  /** Add the log to the output archive and close the input stream */
  private void addStacksLogToArchiveAndCloseInputStream(String roleName, File archiveDir, String outputPath,
      InputStream inputStream) {
    // Any exception while copying the stream becomes an ".error" entry beside the intended path.
    // closeQuietly in the finally block closes the stream on both paths.
    try {
      File archivePath = new File(archiveDir, outputPath);
      addToArchive(archivePath.getPath(), inputStream, false);
    } catch (Exception e) {
      addErrorToArchive(archiveDir, outputPath,
          String.format("Error collecting stacks log for role %s: %s\n", roleName, e.getMessage()));
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  /** Add an error message to the output archive */
  private void addErrorToArchive(File archiveDir, String outputPath, String message) {
    // The error entry sits next to the log's path with ".error" appended, e.g.
    // "stacks/h1-addr1/T.h1.stacks.log.error".
    addToArchive(new File(archiveDir, outputPath + ".error").getPath(), message);
  }
}
