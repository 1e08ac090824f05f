/*
 * Collects Hive MetaStore and HDFS NameNode logs for a Hive replication or DistCp command into
 * named files inside a command storage directory. storeLocalRoleLogs reads logs of local roles
 * through each host agent's log-search URL for the configured time window, appending every
 * matching role's output into one file per role type. storeRemoteRoleLogs downloads full role logs
 * from a replication peer through its API client, then trims them to the window with a
 * Jython-created log searcher. Most failures become text notes written into the same target files
 * by storeError, which reports to onFinish only when that note itself cannot be written.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiRole;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.cmf.jython.JythonObjectFactory;
import com.wellerix.server.cmf.jython.components.JythonObjectFactoryImpl;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.LogController;
import com.wellerix.server.web.cmf.logs.ServerLogSearcher;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores relevant log files for Hive/HDFS replication and/or copy commands.
 */
class ReplicationRoleLogStore {

  private static final Logger LOG =
      LoggerFactory.getLogger(ReplicationRoleLogStore.class);

  //Hive MetaStore log from target.
  private static final String TGT_HIVE_METASTORE_LOG_FILE =
      "hive-metastore-tgt.log";

  //HDFS NameNode log from target.
  private static final String TGT_HDFS_NAMENODE_LOG_FILE =
      "hdfs-namenode-tgt.log";

  //Hive MetaStore log from source.
  private static final String SRC_HIVE_METASTORE_LOG_FILE =
      "hive-metastore-src.log";

  //HDFS NameNode log from source.
  private static final String SRC_HDFS_NAMENODE_LOG_FILE =
      "hdfs-namenode-src.log";

  /**
   * 200 MiB plus 1 MiB, that is 209,715,200 + 1,048,576 = 210,763,776 bytes, computed in int
   * arithmetic (it fits) before widening; it caps every BoundedInputStream read and is the
   * threshold for appending a truncation note.
   */
  static final long MAX_FILE_SIZE = 200 * 1024 * 1024 + 1024 * 1024;

  private final CmfEntityManager entityManager;
  /**
   * The window start and end are used both in the agent log-search URL and when filtering
   * downloaded peer logs.
   */
  private final Instant start;
  private final Instant end;
  /**
   * Used only inside storeError, when even the error note cannot be written.
   */
  private final WorkOutput onFinish;
  private final String logLevel;
  /**
   * These three limits are passed only into the agent log-search URL, except roleResultLimit,
   * which filterLog also hands to the log searcher.
   */
  private final int searchTimeoutMillis;
  private final int roleResultLimit;
  private final int totalBytesLimit;

  ReplicationRoleLogStore(CmfEntityManager entityManager, WorkOutput onFinish,
      Instant start, Instant end, String logLevel, int searchTimeoutMillis,
      int roleResultLimit, int totalBytesLimit) {

    Preconditions
        .checkNotNull(entityManager, "entityManager needs to be filled");
    Preconditions.checkNotNull(start, "start needs to be filled");
    Preconditions.checkNotNull(end, "end needs to be filled");
    // isAfter is strict, so equal instants are rejected as well as reversed ones.
    Preconditions.checkArgument(end.isAfter(start),
        "end needs to be after start");
    Preconditions.checkNotNull(onFinish, "onFinish needs to be filled");
    Preconditions.checkNotNull(logLevel, "logLevel needs to be filled");
    Preconditions.checkArgument(searchTimeoutMillis > 0,
        "searchTimeoutMillis needs to be positive");
    Preconditions.checkArgument(roleResultLimit > 0,
        "roleResultLimit needs to be positive");
    Preconditions.checkArgument(totalBytesLimit > 0,
        "totalBytesLimit needs to be positive");

    this.entityManager = entityManager;
    this.start = start;
    this.end = end;
    this.onFinish = onFinish;
    this.logLevel = logLevel;
    this.searchTimeoutMillis = searchTimeoutMillis;
    this.roleResultLimit = roleResultLimit;
    this.totalBytesLimit = totalBytesLimit;
  }

  /**
   * Stores Hive MetaStore log and/or HDFS NameNode log from cluster local to the
   * command.
   *
   * @return True if the collection is successful. False otherwise.
   */
  boolean storeLocalRoleLogs(
      ServiceDataProvider sdp,
      SvcCmdArgs cmdArgs,
      File commandStorageDir,
      DbCluster cluster) {

    // Hive replication args select MetaStore plus NameNode logs, DistCp args select NameNode logs
    // only; any other args type fails the precondition below.
    boolean storeHMSAndNNLogs = cmdArgs instanceof HiveReplicationCmdArgs;
    boolean storeNNLogs = cmdArgs instanceof DistCpCommand.DistCpCommandArgs;

    Preconditions
        .checkArgument(storeHMSAndNNLogs || storeNNLogs,
            "unknown cmdArgs: " + cmdArgs.getClass().getName());
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    if (storeHMSAndNNLogs) {
      LOG.trace("Storing local Hive MetaStore logs");

      String hmsLogFile = TGT_HIVE_METASTORE_LOG_FILE;

      // When isAccountTarget is true, the local MetaStore log is stored under the source-named
      // file instead of the target-named one.
      if (HiveReplicationCmdArgs.isAccountTarget((HiveReplicationCmdArgs) cmdArgs)) {
        hmsLogFile = SRC_HIVE_METASTORE_LOG_FILE;
      }

      // A missing HIVE handler returns false before the HDFS step is attempted.
      ServiceHandler hiveServiceHandler = shr.get("HIVE", cluster);
      if (hiveServiceHandler == null) {
        return false;
      }

      // A failed store is only logged; the method continues and can still return true.
      if (!storeRoleLog(hiveServiceHandler, "HIVE",
          HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), commandStorageDir, hmsLogFile)) {
        LOG.error("Failed to store local Hive MetaStore log file: " + hmsLogFile);
      } else {
        LOG.trace("Local Hive MetaStore log file stored successfully: " + hmsLogFile);
      }
    }

    LOG.trace("Storing local HDFS NameNode logs");
    String hdfsLogFile = TGT_HDFS_NAMENODE_LOG_FILE;

    // The HDFS step runs for both accepted args types.
    ServiceHandler hdfsServiceHandler = shr.get("HDFS", cluster);
    if (hdfsServiceHandler == null) {
      return false;
    }

    if (!storeRoleLog(hdfsServiceHandler, "HDFS",
        HdfsServiceHandler.RoleNames.NAMENODE.name(), commandStorageDir, hdfsLogFile)) {
      LOG.error("Failed to store local HDFS NameNode log file: " + hdfsLogFile);
    } else {
      LOG.trace("Local HDFS NameNode log file stored successfully: " + hdfsLogFile);
    }

    // Reached whenever both handlers exist, whatever storeRoleLog returned for either role.
    return true;
  }

  /**
   * Stores HDFS NameNode and/or Hive MetaStore log from replication source
   * cluster. The replication source is taken from the command arguments'
   * source peer.
   *
   * @return True if the log is stored successfully. False otherwise.
   */
  boolean storeRemoteRoleLogs(
      SvcCmdArgs cmdArgs,
      File commandStorageDir,
      DbService service) {

    boolean storeHMSLogs = cmdArgs instanceof HiveReplicationCmdArgs;
    // Hive args imply NameNode logs too, so the precondition effectively requires one of the two
    // args types.
    boolean storeNameNodeLogs = cmdArgs instanceof DistCpCommand.DistCpCommandArgs || storeHMSLogs;

    Preconditions.checkArgument(storeHMSLogs || storeNameNodeLogs,
        "unknown cmdArgs: " + cmdArgs.getClass().getName());

    // init to true because we might not have remote roles (e.g. when sourceCluster is local)
    // so we consider that case a valid one even if finding a remote role fails
    boolean roleLogsCollected = true;

    LOG.trace("Storing remote Hive MetaStore and/or HDFS NameNode logs.");

    // Each source value is read from whichever args type was passed; the casts are safe because
    // the precondition excluded other types.
    String sourcePeer = storeHMSLogs ? ((HiveReplicationCmdArgs) cmdArgs).sourcePeer : ((DistCpCommand.DistCpCommandArgs) cmdArgs).sourcePeer;
    String sourceCluster = storeHMSLogs ? ((HiveReplicationCmdArgs) cmdArgs).sourceCluster : ((DistCpCommand.DistCpCommandArgs) cmdArgs).sourceCluster;
    String sourceService = storeHMSLogs ? ((HiveReplicationCmdArgs) cmdArgs).sourceService : ((DistCpCommand.DistCpCommandArgs) cmdArgs).sourceService;

    if (StringUtils.isBlank(sourcePeer)) {
      // No peer specified, so there is nothing remote to collect.
      return true;
    }

    //Account replication can be replicating from or to, for source and also target.
    if (storeHMSLogs && (HiveReplicationCmdArgs.isAccountSource((HiveReplicationCmdArgs) cmdArgs)
        || HiveReplicationCmdArgs.isAccountTarget((HiveReplicationCmdArgs) cmdArgs))) {
      return true;
    }

    // The peer is looked up by name with the REPLICATION type. When absent, a note goes into the
    // source MetaStore file even for DistCp, and the method returns storeError's result, so true
    // when the note was written.
    DbCmPeer peer = entityManager.findCmPeerByNameAndType(sourcePeer, CmPeerType.REPLICATION);
    if (peer == null) {
      return storeError(
          "Unable to find peer: " + sourcePeer,
          new File(commandStorageDir, SRC_HIVE_METASTORE_LOG_FILE),
          new Exception());
    }

    // try-with-resources closes the client on every path; any exception from lookups, role reads
    // or log storage lands in the catch below.
    try (ApiClient client = new ApiClient(peer.getUrl(), peer.getUsername(), peer.getPassword(),
        AppContext.getBeanByClass(SslHelper.class))) {

      if (storeHMSLogs) {
        // TODO: gather all the HiveMetaStore roles
        String hmsRole = null;

        List<ApiRole> hiveRoles =
            client.getRootV18().getClustersResource().getServicesResource(sourceCluster)
                .getRolesResource(sourceService).readRoles().getRoles();

        // The first HIVEMETASTORE role in the list is used and the loop stops there.
        for (ApiRole hmsRoleCandidate : hiveRoles) {
          if (hmsRoleCandidate.getType().equals(HiveServiceHandler.RoleNames.HIVEMETASTORE.name())) {
            hmsRole = hmsRoleCandidate.getName();
            break;
          }
        }

        LOG.trace("About to store remote Hive MetaStore logs.");
        // A missing role writes a note but leaves roleLogsCollected unchanged, so it does not make
        // the method return false.
        if (hmsRole == null) {
          LOG.error("No Hive MetaStore role found on peer cluster");
          storeError(
              "No Hive MetaStore role found on peer cluster",
              new File(commandStorageDir, SRC_HIVE_METASTORE_LOG_FILE),
              new Exception("not found"));
        } else if (!storeLogFromClientAPI(SRC_HIVE_METASTORE_LOG_FILE, commandStorageDir, client,
            sourceCluster, sourceService, hmsRole)) {
          LOG.error("Could not store Hive MetaStore log from peer cluster.");
          roleLogsCollected = false;
        } else {
          // Filtering runs only after storeLogFromClientAPI returned true.
          filterLog(commandStorageDir, SRC_HIVE_METASTORE_LOG_FILE, start, end);
        }

        LOG.trace(String.format(
            "Remote Hive MetaStore logs stored. [roleLogsCollected=%s]", roleLogsCollected));
      }

      if (storeNameNodeLogs) {
        String hdfsRole = null;

        // HDFS cluster and service names are resolved separately because they can differ from the
        // Hive source names.
        String sourceHdfsClusterName = calculateSourceHdfsClusterName(cmdArgs, service);
        String sourceHdfsServiceName = calculateSourceHdfsServiceName(cmdArgs, service);
        List<ApiRole> hdfsRoles = client.getRootV18().getClustersResource()
            .getServicesResource(sourceHdfsClusterName)
            .getRolesResource(sourceHdfsServiceName).readRoles().getRoles();

        // There is no break, so the last NAMENODE in the list wins; with roles nn1 then nn2, nn2
        // is downloaded.
        for (ApiRole hdfsRoleCandidate : hdfsRoles) {
          if (hdfsRoleCandidate.getType().equals(HdfsServiceHandler.RoleNames.NAMENODE.name())) {
            hdfsRole = hdfsRoleCandidate.getName();
          }
        }

        LOG.trace("About to store remote HDFS NameNode logs.");
        if (hdfsRole == null) {
          LOG.error("No HDFS NameNode role found on peer cluster");
          storeError(
              "No HDFS NameNode role found on peer cluster",
              new File(commandStorageDir, SRC_HDFS_NAMENODE_LOG_FILE),
              new Exception("not found"));
        } else if (!storeLogFromClientAPI(SRC_HDFS_NAMENODE_LOG_FILE, commandStorageDir, client,
            sourceHdfsClusterName, sourceHdfsServiceName, hdfsRole)) {
          LOG.error("Could not store HDFS NameNode log from peer cluster.");
          roleLogsCollected = false;
        } else {
          filterLog(commandStorageDir, SRC_HDFS_NAMENODE_LOG_FILE, start, end);
        }

        LOG.trace(String.format("Remote HDFS NameNode logs stored. [roleLogsCollected=%s]",
          roleLogsCollected));
      }
    } catch (Exception e) {
      // Whichever step failed, the note is appended to the source MetaStore file and storeError's
      // result is returned.
      LOG.error(String.format(
          "Unable to retrieve roles from peer cluster. [sourcePeer=%s;e.message=%s]",
          sourcePeer, e.getMessage()));
      return storeError(
          "Unable to retrieve roles from peer cluster: " + sourcePeer,
          new File(commandStorageDir, SRC_HIVE_METASTORE_LOG_FILE),
          e);
    }

    LOG.trace("Remote Hive MetaStore and/or HDFS NameNode logs stored successfully.");
    return roleLogsCollected;
  }

  /**
   * Appends the message plus the exception's message as UTF-8; for example new Exception("not
   * found") yields a suffix of " Exception message: not found", and new Exception() yields "
   * Exception message: null". Returns true once the note is written; otherwise it logs, reports
   * through onFinish with a false flag, and returns false.
   */
  private boolean storeError(String msg, File storeFile, Exception e) {
    FileOutputStream fos = null;
    msg += " Exception message: " + e.getMessage();
    LOG.error(msg);

    try {
      // Append mode keeps any log bytes or earlier notes already in the file.
      fos = new FileOutputStream(storeFile, true);
      fos.write(msg.getBytes(Charset.forName("UTF8")));
    } catch (Exception e1) {
      LOG.error("Failed to store process file: ", e1);
      LOG.error("Original error: {}", msg);
      onFinish.finish(MessageWithArgs
          .of(ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_PROCESS_LOG_ERROR, e1.getMessage()),
          false);
      return false;
    } finally {
      IOUtils.closeQuietly(fos);
    }
    return true;
  }

  /**
   * Overwrites the target file with the role's full log from the peer API, reading at most
   * MAX_FILE_SIZE bytes. Both failure branches return storeError's result, so true means either
   * the log or an error note was written.
   */
  private boolean storeLogFromClientAPI(
      String storeFilename,
      File commandStorageDir,
      ApiClient client,
      String sourceCluster,
      String sourceService,
      String roleName) {
    LOG.trace(String.format(
        "Storing remote log via client API. [storeFileName=%s;sourceCluster=%s;sourceService=%s;roleName=%s]",
        storeFilename, sourceCluster, sourceService, roleName));
    FileOutputStream fos = null;

    File storeFile = new File(commandStorageDir, storeFilename);
    try {
      InputStream is = client.getRootV16().getClustersResource()
          .getServicesResource(sourceCluster)
          .getRolesResource(sourceService).getFullLog(roleName);

      is = new BoundedInputStream(is, MAX_FILE_SIZE);

      try {
        fos = new FileOutputStream(storeFile);
        IOUtils.copy(is, fos);

        // When the length exceeds the cap, a note naming the byte limit is appended after the
        // copied bytes.
        if (storeFile.length() > MAX_FILE_SIZE) {
          String truncateMsg = String
              .format("\nLog file truncated to maximum size of %s bytes.\n",
                  MAX_FILE_SIZE);
          LOG.trace(truncateMsg);
          fos.write(truncateMsg.getBytes(Charsets.UTF_8));
        }

        // Zero bytes means the API stream was empty; an explanatory note is written so the file is
        // not left blank.
        if (storeFile.length() == 0) {
          String truncateMsg =
              "\nNo log file received from client API. Log files might have been rotated.\n";
          LOG.trace(truncateMsg);
          fos.write(truncateMsg.getBytes(Charsets.UTF_8));
        }

      } finally {
        // Both streams are closed quietly, so close errors never change the result.
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(fos);
      }
    } catch (IOException e) {
      String msg = String
          .format("Error reading remote log file for role %s, cluster %s", roleName,
              sourceCluster);
      return storeError(msg, storeFile, e);
    } catch (Exception e) {
      String msg = String
          .format("Error accessing remote log file for role %s, cluster %s ", roleName,
              sourceCluster);
      return storeError(msg, storeFile, e);
    }

    LOG.trace("Remote log via client API stored correctly.");
    return true;
  }

  /**
   * Finds every role with the given service type and role name (the lookup takes no cluster) and
   * appends each one's log into the same store file. Returns false when the handler has no role
   * handler or when any role's store fails; remaining roles are then skipped.
   */
  private boolean storeRoleLog(
      ServiceHandler hsh,
      String serviceType,
      String roleName,
      File commandStorageDir,
      String storeFileName) {
    LOG.trace(String.format(
        "Storing role log. [serviceType=%s;roleName=%s;commandStorageDir.name=%s;storeFileName=%s]",
        serviceType, roleName, commandStorageDir.getName(), storeFileName));
    // get the role handler.
    RoleHandler hRh = hsh.getRoleHandler(roleName);
    if (hRh == null) {
      return false;
    }

    // find the roles.
    List<DbRole> roles = entityManager.findRolesByType(serviceType, roleName);

    // With no roles, a note is written, the loop below runs zero times, and the method returns
    // true.
    if (roles.isEmpty()) {
      storeError(
          String
              .format("No roles found for service type [%s] and role name [%s]",
                  serviceType, roleName),
          new File(commandStorageDir, storeFileName),
          new Exception("not found"));
    }

    for (DbRole role : roles) {
      // The log path is built from the role handler's directory and file name for that role.
      String logDirectory = hRh.getLogDirectory(role);
      String logFilePath =
          new File(logDirectory, hRh.getLogFileName(role)).toString();
      DbHost logHost = role.getHost();
      long roleId = role.getId();
      LOG.trace(String.format(
          "Beginning to store named log. [logDirectory=%s;logFilePath=%s;logHost.name=%s]",
          logDirectory, logFilePath, logHost.getName()));
      if (!storeNamedLog(storeFileName, commandStorageDir, logHost, logFilePath, roleId)) {
        LOG.error(String.format(
            "Could not store named log. [logDirectory=%s;logFilePath=%s;logHost.name=%s]",
            logDirectory, logFilePath, logHost.getName()));
        return false;
      }
      LOG.trace(String.format(
          "Named log stored successfully. [logDirectory=%s;logFilePath=%s;logHost.name=%s]",
          logDirectory, logFilePath, logHost.getName()));
    }
    LOG.trace(String.format(
        "Role log stored successfully. [serviceType=%s;roleName=%s;commandStorageDir.name=%s;storeFileName=%s]",
        serviceType, roleName, commandStorageDir.getName(), storeFileName));
    return true;
  }

  /**
   * Appends, so successive roles of one type accumulate in a single file. The URL asks the host
   * agent for LOG4J entries of this path and role inside the window, using the configured level,
   * timeout and limits.
   */
  private boolean storeNamedLog(
      String storeFilename,
      File commandStorageDir,
      DbHost dbHost,
      String logFilePath,
      long roleId) {
    File storeFile = new File(commandStorageDir, storeFilename);
    try {
      String logSearchUrl =
          LogController.logSearchUrl(dbHost, start, end, "LOG4J", logFilePath,
              roleId, logLevel, searchTimeoutMillis, roleResultLimit,
              totalBytesLimit, true);
      LOG.trace("Log search URL is: " + logSearchUrl);
      // A malformed URL throws MalformedURLException, an IOException, so it reaches the catch
      // below.
      URL url = new URL(logSearchUrl);
      InputStream is = null;
      FileOutputStream fos = null;
      try {
        // TODO Ensure that the ReadTimeout on this connection is actually working.
        is = new BoundedInputStream(
            ConnectionUtils
                .readAgentUrlWithTimeouts(url, dbHost.getHeartbeat(),
                    UrlUtil.DEFAULT_CONNECTION_TIMEOUT, UrlUtil.DEFAULT_READ_TIMEOUT,
                    ImmutableMap.<String, String>of()),
            MAX_FILE_SIZE);
        fos = new FileOutputStream(storeFile, true);
        IOUtils.copy(is, fos);

        // Because of append mode, the length includes earlier roles: two roles of 150 MiB each
        // make a 300 MiB file, above the cap, so the note is added after the second.
        if (storeFile.length() > MAX_FILE_SIZE) {
          String truncateMsg = "\nfile truncated to maximum size\n";
          LOG.trace(truncateMsg);
          fos.write(truncateMsg.getBytes(Charsets.UTF_8));
        }
      } finally {
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(fos);
      }
    } catch (IOException e) {
      String msg = String.format("Error copying file %s", logFilePath);
      return storeError(msg, storeFile, e);
    }
    return true;
  }

  /**
   * Hive args with an explicit HDFS source cluster use it; DistCp args use their own source
   * cluster; otherwise the name comes from the HDFS service that ReplicationUtils.findHdfsService
   * resolves from the passed service.
   */
  private String calculateSourceHdfsClusterName(SvcCmdArgs cmdArgs, DbService hiveService) {
    if (cmdArgs instanceof HiveReplicationCmdArgs
        && ((HiveReplicationCmdArgs) cmdArgs).hdfsArguments.sourceCluster != null) {
      return ((HiveReplicationCmdArgs) cmdArgs).hdfsArguments.sourceCluster;
    } else if (cmdArgs instanceof DistCpCommand.DistCpCommandArgs) {
      return ((DistCpCommand.DistCpCommandArgs) cmdArgs).sourceCluster;
    } else {
      return ReplicationUtils.findHdfsService(entityManager, hiveService).getCluster()
          .getName();
    }
  }

  /**
   * Same precedence as the cluster name above, but yielding the HDFS service name.
   */
  private String calculateSourceHdfsServiceName(SvcCmdArgs cmdArgs, DbService hiveService) {
    if (cmdArgs instanceof HiveReplicationCmdArgs
        && ((HiveReplicationCmdArgs) cmdArgs).hdfsArguments.sourceService != null) {
      return ((HiveReplicationCmdArgs) cmdArgs).hdfsArguments.sourceService;
    } else if (cmdArgs instanceof DistCpCommand.DistCpCommandArgs) {
      return ((DistCpCommand.DistCpCommandArgs) cmdArgs).sourceService;
    } else {
      return ReplicationUtils.findHdfsService(entityManager, hiveService).getName();
    }
  }

  /**
   * Filter logs to only those required by the replication relevant dates, and within the role result limit.
   * @param commandStorageDir the diags directory.
   * @param start the start instant.
   * @param end the end instant.
   */
  private void filterLog(File commandStorageDir, String logFileName, Instant start, Instant end) {
    LOG.trace(String.format("Filtering logs. [commandStorageDir=%s;logFileName=%s;start=%s;end=%s]",
        commandStorageDir, logFileName, start, end));

    // The downloaded file is both the searcher's input and, after the move below, the destination
    // of the filtered result.
    File original = new File(commandStorageDir, logFileName);
    String logPath = original.getPath();

    JythonObjectFactory objectFactory = AppContext.getBeanByClass(JythonObjectFactoryImpl.class);

    // The searcher is created over the downloaded file's path; the remaining constructor arguments
    // are passed as they stand.
    ServerLogSearcher retrieverBridge = objectFactory.createObject(ServerLogSearcher.class,
        "ServerLogSearcher",
        logPath,
        "",
        "",
        "0");

    // The window goes in as epoch milliseconds, together with the log level and roleResultLimit;
    // all matching entries come back as one string.
    String filteredLogEntries =
        retrieverBridge.searchServerLog(start.getMillis(), end.getMillis(), logLevel, null, roleResultLimit, true);

    // Entries go to a sibling ".filtered" file, followed by a summary such as "Filtered log
    // contains [1200] bytes of original log size of [50000] bytes."
    try (FileWriter filteredLogWriter = new FileWriter(logPath + ".filtered")) {
      filteredLogWriter.write(filteredLogEntries);

      // Read before the move, so this is still the size of the downloaded log.
      long originalLength = new File(logPath).length();
      long filteredLength = filteredLogEntries.getBytes(Charsets.UTF_8).length;
      String message = String.format("Filtered log contains [%s] bytes of original log size of [%s] bytes.",
              filteredLength, originalLength);
      LOG.trace(message);
      filteredLogWriter.write(message);
    } catch (IOException e) {
      String message = String.format("Could not filter log. [logFileName=%s;e.message=%s]",
          logFileName, e.getMessage());
      LOG.error(message);
      // A write failure is noted in a ".error" file, and the move below is still attempted.
      storeError(message, new File(logPath + ".error"), e);
    }

    LOG.trace("Renaming filtered logs to original.");
    File filtered = null;
    // Move the filtered logs to the final location. Note that this will overwrite the original.
    try {
      filtered = new File(commandStorageDir, logFileName + ".filtered");
      // Guava's Files.move puts the filtered file at the original path; if it fails, the original
      // stays and a note goes to the ".error" file.
      Files.move(filtered, original);
      LOG.trace("Logs filtered and renamed successfully.");
    } catch (IOException e) {
      String message = String.format(
          "Could not move filtered log to original file. [filtered.path=%s;original.path=%s]",
          filtered.getPath(), original.getPath());
      LOG.error(message);
      storeError(message, new File(logPath + ".error"), e);
    }
  }
}
