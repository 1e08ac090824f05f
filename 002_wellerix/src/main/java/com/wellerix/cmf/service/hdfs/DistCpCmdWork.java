/*
 * Runs the dr/distcp.sh script as a one-off process for an HDFS service, then serves as its own
 * work output while that process runs. doWork first rejects runs that overlap a tracked distcp
 * command, unless the copy listing comes from the source. It then adjusts snapshot-diff handling
 * for cloud targets and creates the process. The addTo overrides supply the process's environment,
 * script arguments and config bundles: MapReduce and HDFS client configs, the cloud account, ABFS
 * defaults for CDH5, and a copy-listing summary named in the context bag. update and onFinish
 * store the summary.json result file on the command.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.WrappedWorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DistCpCmdWork executes the DistCp command line program (dr/distcp.sh).
 */
public class DistCpCmdWork extends HdfsOneOffProcessCmdWork
    implements WorkOutput {
  /**
   * Key in the copy-listing summary JSON whose boolean value decides args.ignoreSnapshotDiff.
   */
  private static final String SNAPSHOT_DIFF_ENABLED = "diffEnabled";
  private static Logger LOG = LoggerFactory.getLogger(DistCpCmdWork.class);

  @VisibleForTesting
  static final String COPYLISTING_SUMMARY_FILE_NAME = "summary.json";
  private static final String SERVICE_TYPE = "MAPREDUCE_SERVICE_TYPE";
  /**
   * Environment key set to "true" only when the cloud side uses ABFS with CDH5; in every other
   * case it is left out.
   */
  public static final String ADD_HADDOOP_ABFS_TO_CLASSPATH = "ADD_HADDOOP_ABFS_TO_CLASSPATH";

  // Might need to make it configurable
  private static final Map<String, String> ABFS_CDH5_CORE_SITE_OVERRIDES;

  @VisibleForTesting
  static final String PROCESS_NAME_BASE = "hdfs-distcp-";

  static {
    // Core-site defaults for ABFS on CDH5
    Map<String, String> tmpMap = Maps.newLinkedHashMap();
    // A LinkedHashMap keeps these entries in insertion order when they are iterated.
    tmpMap.put("fs.AbstractFileSystem.wasb.impl",
        "org.apache.hadoop.fs.abfsext.azurebfs.Wasb");
    tmpMap.put("fs.AbstractFileSystem.wasbs.impl",
        "org.apache.hadoop.fs.abfsext.azurebfs.Wasbs");
    tmpMap.put("fs.wasb.impl",
        "org.apache.hadoop.fs.abfsext.azurebfs.NativeAzureFileSystem");
    tmpMap.put("fs.wasbs.impl",
        "org.apache.hadoop.fs.abfsext.azurebfs.NativeAzureFileSystem$Secure");
    tmpMap.put("fs.azure.secure.mode", "false");
    tmpMap.put("fs.abfs.impl",
        "org.apache.hadoop.fs.abfsext.azurebfs.AzureBlobFileSystem");
    tmpMap.put("fs.abfss.impl",
        "org.apache.hadoop.fs.abfsext.azurebfs.SecureAzureBlobFileSystem");
    tmpMap.put("fs.AbstractFileSystem.abfs.impl",
        "org.apache.hadoop.fs.abfsext.azurebfs.Abfs");
    tmpMap.put("fs.AbstractFileSystem.abfss.impl",
        "org.apache.hadoop.fs.abfsext.azurebfs.Abfss");
    tmpMap.put("fs.azure.local.sas.key.mode", "false");
    tmpMap.put("fs.azure.sas.expiry.period", "90d");
    tmpMap.put("fs.azure.authorization", "false");
    tmpMap.put("fs.azure.authorization.caching.enable", "true");
    tmpMap.put("fs.azure.saskey.usecontainersaskeyforallaccess", "true");
    tmpMap.put("fs.azure.account.oauth.provider.type",
        "org.apache.hadoop.fs.abfsext.azurebfs.oauth2.ClientCredsTokenProvider");

    // These entries are only defaults: addCdh5AbfsConfigs adds each with putIfAbsent, so any value
    // already in core-site.xml wins.
    ABFS_CDH5_CORE_SITE_OVERRIDES = Collections.unmodifiableMap(tmpMap);
  }

  // Required by JSON serialization
  public DistCpCmdWork() {
  }

  private DistCpCmdWork(Long dfsServiceId,
                        DistCpCommand.DistCpCommandArgs args) {
    this.dfsServiceId = dfsServiceId;
    this.args = args;
  }

  /**
   * The service is kept by id and looked up again in doWork; a null service or id fails here with
   * NullPointerException.
   */
  public static DistCpCmdWork of(DbService hdfs,
                                 DistCpCommand.DistCpCommandArgs args) {
    Preconditions.checkNotNull(hdfs);
    Preconditions.checkNotNull(hdfs.getId());
    return new DistCpCmdWork(hdfs.getId(), args);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    DbService dfsService = Preconditions.checkNotNull(ctx.getCmfEM()
        .findService(dfsServiceId));

    // Skip command conflict checks if invoked via replication
    if (!Boolean.TRUE.equals(args.copyListingOnSource)) {
      DistcpCommandTracker.ConflictDetails conflicts =
          DistcpCommandTracker.getInstance()
              .checkForConflicts(ctx, dfsService, args);
      // A non-null result means another distcp command overlaps this one; the failure message
      // carries that command's id, the clashing paths joined with commas (for example "/a,/b") and
      // the destination path.
      if (conflicts != null) {
        // There are conflicting commands running immediately return an
        // error output
        return WorkOutputs.failure(ctx.getCommandId(),
            DistCpCommand.I18nKeys.CONFLICTING_CMD_IN_PROGRESS.getKey(),
            conflicts.conflictingCommandId.toString(),
            Joiner.on(",").join(conflicts.pathsInConflict),
            args.destinationPath);
      }
    }

    // For a cloud account target, ignore the snapshot diff if required
    if (args.supportsCloud()) {
      // The cast assumes supportsCloud is true only for cloud arguments; any other args type
      // reporting true would throw ClassCastException here.
      DistCpCloudCommand.DistCpCloudCommandArgs cloudCmdArgs =
          (DistCpCloudCommand.DistCpCloudCommandArgs) args;
      if (cloudCmdArgs.isAccountTarget()) {
        // Only account targets get this adjustment; a cloud source keeps its snapshot-diff
        // settings as given.
        ReplicationUtils.setIgnoreSnapshotDiffIfRequired(args, dfsService);
      }
    }

    DbProcess process = createProcess(ctx, dfsService, "dr/distcp.sh", true);

    // When process creation fails with errorOutput set, that output is returned unchanged.
    if (process == null && errorOutput != null) {
      return errorOutput;
    }

    // Wraps the one-off wait so the run ends with the SUCCESS or FAILED message.
    WrappedWorkOutput wrapper = WorkOutputs.withMessages(
        WorkOutputs.waitForOneOff(process),
        MessageWithArgs.of(DistCpCommand.I18nKeys.SUCCESS.getKey()),
        MessageWithArgs.of(DistCpCommand.I18nKeys.FAILED.getKey())
    );

    // Fetch the result summary printed by the script
    this.output = new ResultFetcherWorkOutput(
        wrapper, process.getId(), "distcp");
    // Returns itself rather than the wrapper, so later update and onFinish calls reach this work
    // and can store the result file; update depends on output being set here.
    return this;
  }

  @Override
  protected void addToEnvironment(
      CmdWorkCtx ctx, DbService dfsService, Map<String, String> env) {
    // MapReduce setup
    DbService mr = ctx.getCmfEM().findServiceByName(args.mapreduceServiceName);
    ServiceHandler mapreduceHandler = ctx.getServiceDataProvider()
        .getServiceHandlerRegistry()
        .get(mr);
    // The MapReduce service is found by name from args; its handler's version becomes CDH_VERSION
    // and its service type MAPREDUCE_SERVICE_TYPE.
    env.put("CDH_VERSION", mapreduceHandler.getServiceVersion().toString());
    env.put(SERVICE_TYPE, mr.getServiceType());
    // Adds at most the ABFS classpath flag; non-cloud arguments add nothing.
    env.putAll(getCloudEnvironment(args, dfsService, ctx.getCmfEM()));
  }

  @Override
  protected void addToCmdArguments(CmdWorkCtx ctx,
                                   DbService dfsService,
                                   DistCpCommand.DistCpCommandArgs args) {
    // The scheduler pool property is only resolved when a pool name is given.
    if (args.poolName != null) {
      DbService mr = ctx.getCmfEM()
          .findServiceByName(args.mapreduceServiceName);
      args.mrSchedulerPoolNameProperty =
          CommandUtils.getMRSchedulerPoolProperty(mr);
    }
    // The bag value is a local path to the copy-listing summary; an empty or missing value leaves
    // summaryFile and ignoreSnapshotDiff untouched.
    String summaryFile = ctx.getFromBag("CopyListingFile");
    if (StringUtils.isNotEmpty(summaryFile)) {
      // The script gets the bare name summary.json, matching the zip entry addToConfigStream
      // ships, not the local path.
      args.summaryFile = COPYLISTING_SUMMARY_FILE_NAME;
      // If the snapshots are needed then read the result file and set the
      // value.
      // Otherwise, the default value would apply.
      if (args.useSnapshotsDiff != null && args.useSnapshotsDiff) {
        try {
          // ignoreSnapshot depends on the "diffEnabled" flag
          @SuppressWarnings("unchecked")
          Map<String, Object> summary = JsonUtil2
              .valueFromStream(HashMap.class,
                  new FileInputStream(summaryFile));
          // Inverts diffEnabled: true gives ignoreSnapshotDiff false and false gives true; a
          // missing key makes the unboxing throw NullPointerException.
          args.ignoreSnapshotDiff =
              !(Boolean) summary.get(SNAPSHOT_DIFF_ENABLED);
        } catch (FileNotFoundException e) {
          // This cannot happen but for it to be caught here - just in case
          LOG.error("Error while reading copylisting result file", e);
          // Rethrown unchecked, so a missing summary file aborts argument building.
          throw Throwables.propagate(e);
        }
      }
    }
  }

  @Override
  protected void addToConfigStream(CmdWorkCtx ctx,
                                   DbService dfsService,
                                   Map<String, String> env,
                                   DistCpCommand.DistCpCommandArgs args,
                                   List<byte[]> configStreams) {
    DbService mr = ctx.getCmfEM().findServiceByName(args.mapreduceServiceName);
    // Starts from the MapReduce BDR configs keyed by file name; the map must be mutable, since
    // HDFS configs and ABFS defaults are merged into it.
    Map<String, Map<String, String>> additionalConfigs =
        ReplicationUtils.getMrBdrConfigs(mr);

    DbExternalAccount account = null;
    if (args.supportsCloud()) {
      DistCpCloudCommand.DistCpCloudCommandArgs cloudCommandArgs =
          (DistCpCloudCommand.DistCpCloudCommandArgs) args;

      String accountName =
          (StringUtils.isNotBlank(cloudCommandArgs.destinationAccount) ?
              cloudCommandArgs.destinationAccount :
              cloudCommandArgs.sourceAccount);
      // Uses the destination name when it is non-blank and otherwise the source name; for
      // non-cloud arguments account stays null and no account goes into the client config.
      account = ctx.getCmfEM().findExternalAccountByName(accountName);
    }

    // putAll replaces whole entries by file name: if both maps hold core-site.xml, the HDFS map
    // replaces the MapReduce one instead of merging keys.
    additionalConfigs.putAll(ReplicationUtils.getHdfsBdrConfigs(dfsService));
    boolean usingCdh5Abfs =
        ReplicationUtils.isCloudUsingAbfsWithCdh5(dfsService, args);
    if (usingCdh5Abfs) {
      // ABFS defaults go under the merged core-site.xml only when ABFS is used with CDH5.
      additionalConfigs = addCdh5AbfsConfigs(additionalConfigs);
    }

    // The client config bundle is the first stream; the summary zip, when present, is added after
    // it.
    configStreams.add(CommandUtils.buildClientConfigBytes(
        ctx.getServiceDataProvider(), ctx.getCmfEM(), mr, null, account, env,
        additionalConfigs));
    String summaryFile = ctx.getFromBag("CopyListingFile");
    if (StringUtils.isNotEmpty(summaryFile)) {
      try {
        LOG.info("Summary file is {}", summaryFile);
        // The summary is parsed and written back out as JSON, then zipped as a single summary.json
        // entry; a read failure is rethrown unchecked.
        configStreams.add(ZipUtil.toZip(ImmutableMap.of(
            COPYLISTING_SUMMARY_FILE_NAME, JsonUtil2.valueAsString(
                JsonUtil2.valueFromStream(HashMap.class,
                    new FileInputStream(summaryFile))))));
      } catch (IOException ioe){
        throw Throwables.propagate(ioe);
      }
    }
  }

  public static Map<String, Map<String, String>> addCdh5AbfsConfigs(
      Map<String, Map<String, String>> additionalConfigs) {
   // The outer map is changed in place and also returned, while the inner core-site.xml map is
   // copied first so an immutable input is never written to. Example: an existing
   // fs.azure.authorization "true" is kept, while an absent fs.abfs.impl gets the default.
   Map<String, String> coreSiteXml = additionalConfigs.get("core-site.xml");
   if (coreSiteXml == null) {
     coreSiteXml = Maps.newHashMap();
   } else {
     // Maybe immutable!
     coreSiteXml = Maps.newHashMap(coreSiteXml);
   }
   // Putting defaults if key is absent
   for (Map.Entry<String, String> override :
       ABFS_CDH5_CORE_SITE_OVERRIDES.entrySet()) {
     coreSiteXml.putIfAbsent(override.getKey(), override.getValue());
   }
   additionalConfigs.put("core-site.xml", coreSiteXml);
    return additionalConfigs;
  }

  @VisibleForTesting
  Map<String, String> getCloudEnvironment(
      DistCpCommand.DistCpCommandArgs args,
      DbService dfsService,
      CmfEntityManager em) {
    // For non-cloud arguments the result is always an empty map.
    if (args.supportsCloud()) {
      // Only cloud command arguments are expected to support cloud
      Preconditions.checkState(
          args instanceof DistCpCloudCommand.DistCpCloudCommandArgs);
      DistCpCloudCommand.DistCpCloudCommandArgs cloudCommandArgs =
          (DistCpCloudCommand.DistCpCloudCommandArgs) args;

      String accountName =
          (StringUtils.isNotBlank(cloudCommandArgs.destinationAccount) ?
              cloudCommandArgs.destinationAccount :
              cloudCommandArgs.sourceAccount);
      DbExternalAccount account = em.findExternalAccountByName(accountName);
      // Both checks throw IllegalArgumentException: the named account must exist, and its type
      // must be in SUPPORTED_EXTERNAL_ACCOUNT_TYPES.
      Preconditions.checkArgument(account != null,
          String.format("Account not found: %s", accountName));
      Preconditions.checkArgument(
          ReplicationUtils.SUPPORTED_EXTERNAL_ACCOUNT_TYPES.contains(account.getType()),
          String.format(
              "Invalid account with name %s of type %s ; type not supported " +
                  "for replication", account.getName(), account.getType()));

      boolean usingCdh5Abfs =
          ReplicationUtils.isCloudUsingAbfsWithCdh5(dfsService, args);
      // TODO: We might want to set this when any Hadoop is CDH5
      if (usingCdh5Abfs) {
        // The value here is always "true", since this branch runs only when usingCdh5Abfs holds.
        return ImmutableMap.of(
            ADD_HADDOOP_ABFS_TO_CLASSPATH, String.valueOf(usingCdh5Abfs));
      }
    }
    return ImmutableMap.of();
  }

  @Override
  protected String makeProcessName() {
    // The first UUID group is eight hex digits, giving names like hdfs-distcp-1a2b3c4d that differ
    // on each call.
    return PROCESS_NAME_BASE +
        StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.hdfs.replication.help");
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    // Advances the wrapped output first, then stores the result file, so the stored file is
    // replaced on every poll while it exists.
    output = output.update(ctx);
    updateResultFile(ctx);
    return this;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Stores the result file once more when the work finishes, whatever the final output.
    updateResultFile(ctx);
  }

  private void updateResultFile(CmdWorkCtx ctx) {
    // getResultFile comes from the parent class; nothing is stored while it is null or not a
    // regular file.
    File result = getResultFile();
    if (result != null && result.isFile()) {
      DbCommand command = ctx.getCmfEM().findCommand(ctx.getCommandId());
      if (command != null) {
        // CommandStorage is fetched from the application context on each call.
        CommandStorage storage = AppContext.getBeanByClass(CommandStorage
            .class);
        try {
          storage.setCommandResult(ctx.getCmfEM(), command,
              COPYLISTING_SUMMARY_FILE_NAME,
              "application/json", result);
        } catch (IOException ioe) {
          // I/O failures while storing become a CommandException.
          throw new CommandException(ioe);
        }
      } else {
        // A missing command is only logged, so the work goes on without storing.
        LOG.error("Unable to store command result as command with id {} was " +
            "null", ctx.getCommandId());
      }
    }
  }

  @Override
  public DistCpCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // A retry reuses the same args object and service id with no output yet; the dryRun flag
    // passed in changes nothing here.
    return new DistCpCmdWork(this.dfsServiceId, this.args);
  }
}
