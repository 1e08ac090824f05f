package com.wellerix.cmf.service.hive;

import com.wellerix.api.ApiFeature;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.bdr.BdrParamApiVersion;
import com.wellerix.cmf.service.bdr.BdrParamCMVersion;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Arguments for Hive Data replication.
 *
 */
public class HiveReplicationCmdArgs extends SvcCmdArgs {
  /**
   * Key to check if job needs to use multiple threads.
   */
  public static final String META_USE_MULTITHREADING =
      "useMultithreading";

  // Core arguments.
  /**
   * The name of the peer.
   */
  public String sourcePeer;

  /**
   * The source cluster name.
   */
  public String sourceCluster;

  /**
   * The name of the HIVE service at source.
   */
  public String sourceService;

  /**
   * Also recognized as Target HDFS URI. The path on HDFS where exported data and the file
   * used by an import command is left.
   */
  public String exportFile;

  /**
   * Specifies if the exported file should be written to HDFS or not. The default
   * is HDFS.
   */
  public boolean exportToHdfs = true;

  /**
   * Overwrites tables at the destination. The default is to skip them.
   */
  public boolean overwrite;

  /**
   * Tables that should be replicated from the provided databases. The map is
   * from database name to a list of table names.
   */
  public Map<String, List<String>> tables = Maps.newHashMap();

  /**
   * Mapping between source databases and the target database.
   */
  public Map<String, String> mappings = Maps.newHashMap();

  /**
   * Properties that should be modified from source to destination. Each item is a
   * string in the format EVENT:regex1:regex2:replacement. The Event is one of
   * 'table', 'database' or 'partition'. The regular expression of the original
   * property should be described using regex1 and the replacement string should
   * be specified with regex2. The constant '\\n' can be used to replace carriage
   * returns.
   */
  public List<String> update = Lists.newArrayList();

  /**
   * Do not execute anything, just plan.
   */
  public boolean dryRun;

  /**
   * Whether to replicate the user selected scope of data.
   */
  @BdrParamApiVersion(apiVersion = ApiFeature.REPLICATION_IMPALA_UDFS)
  public Boolean replicateData;

  /**
   * If Replication from HIVE to Impala is enabled. Used to suppress the
   * 'compute stats' option on the table.
   */
  @BdrParamApiVersion(apiVersion = ApiFeature.REPLICATION_IMPALA_METADATA_OPTION)
  public Boolean replicateImpalaMetadataUserOption;

  /**
   * The value of 'replicateImpalaMetadataUserOption' considering all conditions.
   */
  @BdrParamApiVersion(apiVersion = ApiFeature.REPLICATION_IMPALA_UDFS)
  public Boolean replicateImpalaMetadata;

  /*
   * This flag is used only by internal replications. Used to tell bulk import to issue
   * a 'refresh' or an 'invalidate' operation on tables depending on the complexity
   * of the import operations at the destination.
   */
  @BdrParamApiVersion(apiVersion = ApiFeature.RUN_INVALIDATE_METADATA)
  public Boolean runInvalidateMetadata;
  // End core arguments.

  // HDFS replication arguments.
  /**
   * The HDFS copy arguments when data replication is enabled.
   */

  public DistCpCommand.DistCpCommandArgs hdfsArguments;
  // END HDFS replication arguments.

  // Advanced options.
  /**
   * At runtime, the directory to use to export the tables.
   */
  public String exportDir;

  /**
   * At runtime, if true the import command will work on the local file
   * system only. This is for testing in a single node HIVE cluster.
   */
  public boolean localExportOnly;

  /**
   * At runtime,
   * if set, attempt to read all events from the metastore since this one.
   * If there is a gap in the events, no events are returned and the export fails.
   */
  public Long lastSuccessfulEventId;

  /**
   * At run time,
   * the client configuration of the target cluster. In the form of a tarball.
   */
  // Jackson's default serialization for byte[] is Base64 JSON String.
  public byte[] targetClientConfig;

  /**
   * At run time, if true, assume that the user is allowed to either replicate
   * all the Hive functions, or no Hive function at all.
   * If false, the replication will filter the functions one by one and only replicate
   * those that are considered supported.
   * This design decision facilitates for advanced users to replicate functions
   * they know they are safe to use, or not replicate functions at all if they
   * are sensitive. If the advanced user done something wrong, i.e. need to adjust the
   * HIVE-aux jars, the replication will fail.
   * Default is false.
   */
  public Boolean allowHiveFunctions;

  /**
   * A dangerous operation. Do not set in cloud replications as the
   * col stats may contain paths which are invalid at the destination.
   * If this is true, by-pass safety checks and allow column statistics
   * to be copied from source tables.
   */
  public Boolean allowColumnStats;

  /**
   * Whether to skip the export at source and do a purely in-situ replication.
   */
  public Boolean skipExportToTarget;

  /**
   * For performance testing. It specifies the number of threads to use to
   * export and import metadata.
   */
  @BdrParamCMVersion(cmVersion =
      ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING)
  public Integer numThreads;

  /**
   * Copy Sentry rules from source to target.
   */
  @BdrParamCMVersion(cmVersion =
      ReplicationUtils.ReplicationFeatures.EXPORT_SENTRY)
  public Boolean sentryMigration;
  /**
   * Skip migrating (only the IO import/export process) any permissions on URL
   * entities (Server2Uri). This means that if a permission to a location
   * is shipped from SRC cluster to DST, the DST-side permission is ignored
   * unless the same permission is pre-existing at the DST.
   */
  @BdrParamCMVersion(cmVersion = ReplicationUtils.ReplicationFeatures.NEVER_TO_REMOTE)
  public Boolean skipUrlPermissions;

  /**
   * To be set at runtime. If true, overwrites the
   * sentry.export.create.dir property during a replication.
   */
  @BdrParamCMVersion(cmVersion = ReplicationUtils.ReplicationFeatures.EXPORT_SENTRY)
  public String sentryExportFile;
  // END Advanced options.

  public HiveReplicationCmdArgs() {
  }

  /**
   * Jackson builds instances through this constructor, so replicateData is resolved once at
   * deserialization. An explicit value always wins; a missing one becomes true only when
   * hdfsArguments is present, for example {"hdfsArguments":{...}} yields true and {} yields false.
   */
  @JsonCreator
  public HiveReplicationCmdArgs(
      @JsonProperty("replicateData") Boolean replicateData,
      @JsonProperty("hdfsArguments") DistCpCommand.DistCpCommandArgs hdfsArguments) {
    // When not set, replicate data only if HDFS arguments were given.
    this.replicateData = (replicateData == null) ? hdfsArguments != null :
        replicateData;
    this.hdfsArguments = hdfsArguments;
  }

  /**
   * Converts whatever is currently in the object to Hive B/R arguments.
   *
   * @param type
   *          the type of command.
   * @param targetConfPath
   *          path to the generate client configuration.
   * @param impalaCatSvrUri
   * @param impalaCatSvrUser
   * @param replicateParameters
   * @return the list of arguments.
   */
  List<String> toCommandArguments(HiveCmdWork.Type type, String targetConfPath,
      String impalaCatSvrUri, String impalaCatSvrUser,
      boolean replicateParameters) {
    // exportFile is always emitted with -f, so a null path is rejected here before any list is
    // built.
    Preconditions.checkArgument(exportFile != null, "Export file path not set.");

    List<String> ret = Lists.newArrayList();
    // Mappings, updates, overwrite, the -r destination root and -b are only passed for IMPORT and
    // CHECK. Other command types never get these switches.
    if (type == HiveCmdWork.Type.IMPORT || type == HiveCmdWork.Type.CHECK) {
      ret.add("-i");
      for (Map.Entry<String, String> entry : mappings.entrySet()) {
        ret.add("-l");
        ret.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
      }

      for (String prop : update) {
        ret.add("-u");
        ret.add(prop);
      }

      if (overwrite) {
        ret.add("-o");
      }

      // A destination of "/" is treated like no destination and sends no -r. Null hdfsArguments or
      // a null path also omit it.
      if ((hdfsArguments != null) && (hdfsArguments.destinationPath != null) &&
          !"/".equals(hdfsArguments.destinationPath)) {
        ret.add("-r");
        ret.add(hdfsArguments.destinationPath);
      }
      if (replicateParameters) {
        ret.add("-b");
      }
    }
    if (lastSuccessfulEventId != null) {
      ret.add("-e");
      ret.add(String.valueOf(lastSuccessfulEventId));
    }

    // CHECK always runs as a dry run with -n, even when dryRun is false.
    if (dryRun || type == HiveCmdWork.Type.CHECK) {
      ret.add("-n");
    }

    // -a is sent only when delete is set and skipTrash is explicitly true; a null skipTrash counts
    // as false.
    if ((hdfsArguments != null) && hdfsArguments.delete &&
        (hdfsArguments.skipTrash != null) && hdfsArguments.skipTrash) {
      ret.add("-a");
    }

    // Each table becomes its own "-t db:table" pair, for example {"sales":["a","b"]} gives -t
    // sales:a -t sales:b. A database with an empty table list contributes nothing. Order follows
    // the HashMap, so it is not stable between runs.
    for (Map.Entry<String, List<String>> entry : tables.entrySet()) {
      String db = entry.getKey();
      for (String table : entry.getValue()) {
        ret.add("-t");
        ret.add(String.format("%s:%s", db, table));
      }
    }

    ret.add("-f");
    ret.add(exportFile);

    if (exportToHdfs) {
      ret.add("-d");
    }

    if (targetConfPath != null) {
      ret.add("-c");
      ret.add(targetConfPath);
    }

    // Add the data path flag.
    addDataPathSwitch(ret);

    if (impalaCatSvrUri != null) {
      ret.add("-m");
      ret.add(impalaCatSvrUri);
    }

    if (impalaCatSvrUser != null) {
      ret.add("-w");
      ret.add(impalaCatSvrUser);
    }

    // The boxed advanced flags add their switch only when non-null and true; null means off.
    if ((allowHiveFunctions != null) && allowHiveFunctions) {
      ret.add("-h");
    }

    if ((allowColumnStats != null) && allowColumnStats) {
      ret.add("-v");
    }

    if ((skipExportToTarget != null) && skipExportToTarget) {
      ret.add("-x");
    }

    if (getScheduleId() != null) {
      ret.add("-scheduleId");
      ret.add(Long.toString(getScheduleId()));
    }

    if (getScheduleName() != null) {
      ret.add("-scheduleName");
      ret.add(getScheduleName());
    }

    if (numThreads != null) {
      ret.add("-numThreads");
      ret.add(Integer.toString(numThreads));
    }

    return ret;
  }

  /**
   * Adds the data path switch to the given arguments list.
   * Default: HDFS path.
   *
   * @param ret the destination argument list.
   */
  protected void addDataPathSwitch(List<String> ret) {
    // replicateData is null when the no-arg constructor was used and nothing set it, since only
    // the JSON constructor defaults it. The same default applies here: replicate data only if
    // HDFS arguments were given.
    if ((replicateData == null) ? hdfsArguments != null : replicateData) {
      ret.add("-p");
    }
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper()
        .add("sourcePeer", sourcePeer)
        .add("sourceCluster", sourceCluster)
        .add("sourceService", sourceService)
        .add("exportDir", exportDir)
        .add("exportToHdfs", exportToHdfs)
        .add("overwrite", overwrite)
        .add("tables", tables)
        .add("mappings", mappings)
        .add("update", update)
        .add("replicateImpalaMetadataUserOption", replicateImpalaMetadataUserOption)
        .add("replicateData", replicateData)
        .add("hdfsArguments", hdfsArguments)
        .add("allowHiveFunctions", allowHiveFunctions)
        .add("allowColumnStats", allowColumnStats)
        .add("skipExportToTarget", skipExportToTarget)
        .add("numThreads", numThreads)
        .add("dryRun", dryRun)
        .add("runInvalidateMetadata", runInvalidateMetadata)
        .add("sentryMigration", sentryMigration)
        .add("sentryExportFile", sentryExportFile)
        .add("skipUrlPermissions", skipUrlPermissions);
  }

  @Override
  public boolean equals(Object o) {
    // The superclass check runs first so that the cast below sees an object it has already
    // accepted. exportFile, exportToHdfs, localExportOnly, lastSuccessfulEventId,
    // targetClientConfig, numThreads ordering and the Impala metadata fields that are not listed
    // here do not affect equality.
    if (!super.equals(o)) {
      return false;
    }
    HiveReplicationCmdArgs that = (HiveReplicationCmdArgs) o;
    return Objects.equal(this.sourcePeer, that.sourcePeer) &&
        Objects.equal(this.sourceCluster, that.sourceCluster) &&
        Objects.equal(this.sourceService, that.sourceService) &&
        Objects.equal(this.exportDir, that.exportDir) &&
        Objects.equal(this.overwrite, that.overwrite) &&
        Objects.equal(this.tables, that.tables) &&
        Objects.equal(this.mappings, that.mappings) &&
        Objects.equal(this.update, that.update) &&
        Objects.equal(this.replicateImpalaMetadataUserOption,
            that.replicateImpalaMetadataUserOption) &&
        Objects.equal(this.replicateData, that.replicateData) &&
        Objects.equal(this.hdfsArguments, that.hdfsArguments) &&
        Objects.equal(this.allowHiveFunctions, that.allowHiveFunctions) &&
        Objects.equal(this.allowColumnStats, that.allowColumnStats) &&
        Objects.equal(this.skipExportToTarget, that.skipExportToTarget) &&
        Objects.equal(this.numThreads, that.numThreads) &&
        Objects.equal(this.dryRun, that.dryRun) &&
        Objects.equal(this.runInvalidateMetadata, that.runInvalidateMetadata) &&
        Objects.equal(this.sentryMigration, that.sentryMigration) &&
        Objects.equal(this.sentryExportFile, that.sentryExportFile) &&
        Objects.equal(this.skipUrlPermissions, that.skipUrlPermissions);
  }

  @Override
  public int hashCode() {
    // This uses the same field set as equals, so equal objects hash alike.
    return Objects.hashCode(super.hashCode(), sourcePeer, sourceCluster,
        sourceService, exportDir, overwrite, tables, mappings, update,
        replicateImpalaMetadataUserOption, replicateData, hdfsArguments,
        allowHiveFunctions, allowColumnStats, skipExportToTarget, dryRun,
        runInvalidateMetadata, numThreads, sentryMigration, sentryExportFile,
        skipUrlPermissions);
  }

  /**
   * Deep copy made by a JSON round trip, so only state Jackson serializes survives the copy. The
   * class literal fixes the result type, so the runtime class of args is not carried over by this
   * call.
   */
  public static HiveReplicationCmdArgs cloneCmdArgs(HiveReplicationCmdArgs args) {
    return JsonUtil2.valueFromString(HiveReplicationCmdArgs.class,
        JsonUtil2.valueAsString(args));
  }

  /**
   * Cloud subclasses override this to return true. The static helpers below rely on it before they
   * downcast.
   */
  @JsonIgnore
  public boolean isCloudArgs() {
    return false;
  }

  /**
   * @return True if these are cloud arguments with a destination account set.
   */
  public static boolean isAccountTarget(HiveReplicationCmdArgs args) {
    // The cast is only valid because isCloudArgs() returned true. Non-cloud arguments always
    // answer false.
    if (args.isCloudArgs()) {
      HiveCloudReplicationCmdArgs cloudArgs = (HiveCloudReplicationCmdArgs) args;
      return StringUtils.isNotBlank(cloudArgs.destinationAccount);
    }
    return false;
  }

  /**
   * @return True if these are cloud arguments with a source account set.
   */
  public static boolean isAccountSource(HiveReplicationCmdArgs args) {
    if (args.isCloudArgs()) {
      HiveCloudReplicationCmdArgs cloudArgs = (HiveCloudReplicationCmdArgs) args;
      return StringUtils.isNotBlank(cloudArgs.sourceAccount);
    }
    return false;
  }

  /**
   * @return True if these are cloud arguments with a cloud root path set.
   */
  public static boolean isCloudPathSet(HiveReplicationCmdArgs args) {
    if (args.isCloudArgs()) {
      HiveCloudReplicationCmdArgs cloudArgs = (HiveCloudReplicationCmdArgs) args;
      return StringUtils.isNotBlank(cloudArgs.cloudRootPath);
    }
    return false;
  }
}
