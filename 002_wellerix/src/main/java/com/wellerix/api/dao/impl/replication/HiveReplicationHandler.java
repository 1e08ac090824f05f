/*
 * Converts Hive replication schedules into the arguments of the Hive replication command and back
 * again, reports whether incremental export is enabled, and turns a command's stored result into
 * the API result. A schedule's API arguments are checked and packed into HiveReplicationCmdArgs,
 * which are kept as a JSON string and read back through deserializeArgs;
 * createReplicationArguments goes the other way. A result is a JSON map keyed by phase name. The
 * metadata phases supply tables, functions, errors and counters, while the DATA phase and the
 * nested HDFS arguments go to the HdfsReplicationHandler held in a field. Several result and
 * argument fields are filled only when the matching ApiFeature is available.
 */
package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiHiveReplicationArguments;
import com.wellerix.api.model.ApiHiveReplicationError;
import com.wellerix.api.model.ApiHiveReplicationResult;
import com.wellerix.api.model.ApiHiveTable;
import com.wellerix.api.model.ApiImpalaUDF;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommand.DistCpCommandArgs;
import com.wellerix.cmf.service.hive.HiveCmdWork.Type;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replication handler of Hive services: converts Hive replication schedules to and from the
 * arguments of the Hive replication command, and its results (one per phase: export of the
 * metadata, copy of the data, import of the metadata) to the API result.
 */
public class HiveReplicationHandler extends ReplicationHandler {
  /**
   * Used only to log a warning when MapReduce job information cannot be built from a command.
   */
  private static final Logger LOG = LoggerFactory.getLogger(HiveReplicationHandler.class);

  /** The first release whose Hive replication can carry Impala metadata. */
  static final Release MIN_IMPALA_METADATA_VERSION = CdhReleases.CDH5_2_0;

  /** The phases in the order they run; the last one with a result is the current phase. */
  private static final List<Type> PHASE_ORDER =
      ImmutableList.of(Type.EXPORT, Type.INCR_EXPORT, Type.DATA, Type.IMPORT);

  /** Counter names of a metadata phase result, by the result field they fill. */
  private static final String DATABASE = "Database";
  private static final String TABLE = "Table";
  private static final String PARTITION = "Partition";
  private static final String FUNCTION = "Function";
  private static final String INDEX = "Index";
  private static final String STATISTICS = "Statistics";

  /**
   * Handles the parts that are in HDFS replication form: the nested DistCp arguments and the DATA
   * phase result.
   */
  private final HdfsReplicationHandler hdfsHandler = new HdfsReplicationHandler();

  /**
   * Parses the JSON form of the command arguments, whether they come from a schedule being run, an
   * old schedule or a finished command.
   */
  private HiveReplicationCmdArgs deserializeArgs(String dbArgs) {
    return JsonUtil2.valueFromString(HiveReplicationCmdArgs.class, dbArgs);
  }

  /**
   * The HDFS service in the dependency chain of the Hive service, which the data is copied to.
   */
  @VisibleForTesting
  DbService getHdfsService(DbService hiveService) {
    // The registry comes from the application context, and the lookup uses the current entity
    // manager, so it needs both to be available.
    ServiceDataProvider sdp = AppContext.getBeanByClass(ServiceDataProvider.class);
    // The result may be null when no HDFS service is found in the chain; the caller that builds
    // the DistCp arguments handles that case.
    return DependencyUtils.getDependencyTypeFromChain(hiveService,
        sdp.getServiceHandlerRegistry(), CmfEntityManager.currentCmfEntityManager(), "HDFS");
  }

  /** Whether the release of the Hive service can replicate Impala metadata. */
  private static boolean supportsImpalaMetadata(DbService hiveService) {
    Release version = hiveService.getServiceVersion();
    // A service with no known version counts as unsupported, so it gets neither the default nor an
    // explicit request for Impala metadata.
    return version != null && version.atLeast(MIN_IMPALA_METADATA_VERSION);
  }

  @Override
  public String getCommandName() {
    return "HiveReplicationCommand";
  }

  @Override
  protected SvcCmdArgs createCommandArgumentsImpl(String dbArgs, boolean forceDryRun) {
    // Used when a stored schedule is run. Because of the OR-assignment, forceDryRun can only turn
    // a dry run on and never turns a stored dry run off.
    HiveReplicationCmdArgs cmdArgs = deserializeArgs(dbArgs);
    cmdArgs.dryRun |= forceDryRun;
    return cmdArgs;
  }

  @Override
  protected SvcCmdArgs createCommandArgumentsImpl(DbService service,
      ApiReplicationSchedule newSchedule, String oldArguments, boolean allowDryRuns) {
    // All checks run before any arguments are built, so a bad schedule fails with
    // IllegalArgumentException and nothing is produced.
    ApiHiveReplicationArguments args = newSchedule.getHiveArguments();
    Preconditions.checkArgument(args != null,
        "Arguments not specified for Hive replication schedule");
    // A null dry-run flag means no dry run.
    boolean dryRun = Boolean.TRUE.equals(args.getDryRun());
    Preconditions.checkArgument(allowDryRuns || !dryRun,
        "Dry run replication schedule not allowed.");
    ApiServiceRef src = args.getSourceService();
    Preconditions.checkArgument(src != null && src.getServiceName() != null,
        "Missing source service.");
    // Only the service name is compared. A source with a peer name may share the target's name,
    // but without a peer the same name is refused even when the clusters differ.
    Preconditions.checkArgument(
        src.getPeerName() != null || !src.getServiceName().equals(service.getName()),
        "A Hive service cannot replicate from itself.");

    HiveReplicationCmdArgs cmdArgs = new HiveReplicationCmdArgs();
    cmdArgs.sourcePeer = src.getPeerName();
    cmdArgs.sourceCluster = src.getClusterName();
    cmdArgs.sourceService = src.getServiceName();
    // Groups the filters by database, keeping the first-seen order of databases and of tables.
    // Example: (db1,t1), (db2,t2), (db1,t3) gives {db1:[t1,t3], db2:[t2]}. Duplicate filters give
    // duplicate names. With null filters the tables field stays unset, while an empty list gives
    // an empty map.
    if (args.getTableFilters() != null) {
      Map<String, List<String>> tables = Maps.newLinkedHashMap();
      for (ApiHiveTable t : args.getTableFilters()) {
        List<String> names = tables.get(t.getDatabase());
        if (names == null) {
          names = Lists.newArrayList();
          tables.put(t.getDatabase(), names);
        }
        names.add(t.getTableName());
      }
      cmdArgs.tables = tables;
    }
    cmdArgs.exportDir = args.getExportDir();
    // A null force flag means no overwrite.
    cmdArgs.overwrite = Boolean.TRUE.equals(args.getForce());
    cmdArgs.dryRun = dryRun;
    cmdArgs.numThreads = args.getNumThreads();

    // Impala metadata is replicated by default where the release supports it.
    Boolean impala = args.getReplicateImpalaMetadata();
    boolean impalaSupported = supportsImpalaMetadata(service);
    // An explicit true on an unsupported release is refused, an explicit false is kept, and null
    // takes the release default. Example: null on a supported release stores true, and on an older
    // one it stores false.
    Preconditions.checkArgument(!Boolean.TRUE.equals(impala) || impalaSupported,
        "Impala metadata replication is only supported for CDH %s and higher.",
        MIN_IMPALA_METADATA_VERSION.getVersion());
    cmdArgs.replicateImpalaMetadataUserOption = impala != null ? impala : impalaSupported;

    // When the feature is unavailable, the field keeps its default from the new
    // HiveReplicationCmdArgs, whatever the request says.
    if (ApiFeature.RUN_INVALIDATE_METADATA.isAvailable()) {
      cmdArgs.runInvalidateMetadata = args.getRunInvalidateMetadata();
    }

    cmdArgs.replicateData = args.getReplicateData();
    if (args.getHdfsArguments() != null) {
      DbService hdfs = getHdfsService(service);
      // If no HDFS service is found, the DistCp arguments are built from the API arguments alone;
      // otherwise the service is passed as well.
      DistCpCommandArgs hdfsArgs = hdfs == null
          ? new DistCpCommandArgs(args.getHdfsArguments())
          : new DistCpCommandArgs(args.getHdfsArguments(), hdfs);
      // Tables replicated again only copy the files that changed.
      hdfsArgs.update = true;
      cmdArgs.hdfsArguments = hdfsArgs;
    }

    // The id of the last replicated event belongs to the schedule, not to the request.
    if (oldArguments != null) {
      // Only the event id is carried over. Every other field comes from the new schedule, and a
      // new schedule without old arguments keeps the id's default.
      cmdArgs.lastSuccessfulEventId = deserializeArgs(oldArguments).lastSuccessfulEventId;
    }
    return cmdArgs;
  }

  @Override
  public void createReplicationArguments(DbService service, SvcCmdArgs cmdArgs,
      ApiReplicationSchedule scheduleArgs) {
    // Any other kind of command arguments fails with IllegalArgumentException before the cast.
    Preconditions.checkArgument(cmdArgs instanceof HiveReplicationCmdArgs);
    HiveReplicationCmdArgs args = (HiveReplicationCmdArgs) cmdArgs;

    ApiHiveReplicationArguments apiArgs = new ApiHiveReplicationArguments();
    // The source reference is set only when a source service name was stored.
    if (args.sourceService != null) {
      apiArgs.setSourceService(
          new ApiServiceRef(args.sourcePeer, args.sourceCluster, args.sourceService));
    }
    // Flattens the database map back to one filter per table, in map order. An empty map yields no
    // filters, just like a null one.
    if (args.tables != null && !args.tables.isEmpty()) {
      List<ApiHiveTable> filters = Lists.newArrayList();
      for (Map.Entry<String, List<String>> e : args.tables.entrySet()) {
        for (String table : e.getValue()) {
          filters.add(new ApiHiveTable(e.getKey(), table));
        }
      }
      apiArgs.setTableFilters(filters);
    }
    apiArgs.setExportDir(args.exportDir);
    // The command's overwrite flag is shown as force, the reverse of the mapping used when the
    // arguments are built.
    apiArgs.setForce(args.overwrite);
    apiArgs.setDryRun(args.dryRun);
    apiArgs.setNumThreads(args.numThreads);
    apiArgs.setReplicateData(args.replicateData);
    if (args.hdfsArguments != null) {
      apiArgs.setHdfsArguments(hdfsHandler.createApiArguments(args.hdfsArguments));
    }
    if (ApiFeature.REPLICATION_IMPALA_METADATA_OPTION.isAvailable()) {
      // Without the user's choice, the default that applies to the service is shown.
      apiArgs.setReplicateImpalaMetadata(args.replicateImpalaMetadataUserOption != null
          ? args.replicateImpalaMetadataUserOption : supportsImpalaMetadata(service));
    }
    if (ApiFeature.RUN_INVALIDATE_METADATA.isAvailable()) {
      apiArgs.setRunInvalidateMetadata(args.runInvalidateMetadata);
    }
    // The result is set on the given schedule instead of being returned.
    scheduleArgs.setHiveArguments(apiArgs);
  }

  @Override
  public void validateSchedule(ServiceDataProvider sdp, CmfEntityManager em,
      ApiReplicationSchedule schedule) {
    ReplicationUtils.checkReplicationArgs(schedule);
    ApiHiveReplicationArguments hiveArgs = schedule.getHiveArguments();
    // Each Hive-specific failure throws IllegalArgumentException with a translated message.
    if (hiveArgs == null) {
      throw new IllegalArgumentException(I18n.t(DistCpCommand.I18nKeys.HIVE_ARGS_UNSPECIFIED));
    }
    ApiServiceRef serviceRef = hiveArgs.getSourceService();
    if (serviceRef == null) {
      throw new IllegalArgumentException(
          I18n.t(DistCpCommand.I18nKeys.HIVE_SERVICE_NOT_SPECIFIED));
    }
    ReplicationUtils.validateServiceNames(serviceRef);
    // HDFS arguments are validated only when present, against the same source service reference.
    if (hiveArgs.getHdfsArguments() != null) {
      ReplicationUtils.validateHdfsArguments(sdp, em, hiveArgs.getHdfsArguments(), serviceRef,
          false);
    }
  }

  /**
   * Incremental export is enabled when every metastore lists the notification listener among its
   * event listeners or its transactional event listeners (read from its hive-site.xml).
   */
  @Override
  public ApiReplicationState getReplicationState(DbService service, DAOFactory daoFactory) {
    String listener = HiveConfigFileDefinitions.HIVE_METASTORE_DB_NOTIFICATION_LISTENER;
    // Starts true, so a service without metastore roles reports enabled. Through the
    // AND-assignment, a single metastore without the listener turns the result false for good.
    boolean enabled = true;
    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      // Only metastore role config groups are inspected.
      if (!HiveServiceHandler.RoleNames.HIVEMETASTORE.name().equals(group.getRoleType())) {
        continue;
      }
      for (DbRole hms : group.getRoles()) {
        // The same listener is looked for under both listener keys. Any exception from reading a
        // role's hive-site.xml is not caught here and reaches the caller.
        enabled &= ReplicationUtils.checkIfConfigPresentWithValue(
            daoFactory.newProcessManager().getConfigFile(service.getCluster().getName(),
                service.getName(), hms.getName(), "hive-site.xml"),
            ImmutableList.of(HiveConfigFileDefinitions.HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS,
                HiveConfigFileDefinitions.HIVE_METASTORE_EVENT_LISTENERS),
            ImmutableList.of(listener, listener));
      }
    }
    return new ApiReplicationState(enabled);
  }

  @Override
  public JobInfo getMapreduceJobInfo(DbCommand cmd) {
    // Returns null when the command had no HDFS arguments, and on any runtime failure such as
    // unparsable arguments or result data; the failure is logged, not thrown.
    try {
      HiveReplicationCmdArgs args = deserializeArgs(cmd.getArguments());
      if (args.hdfsArguments == null) {
        return null;
      }
      Map<?, ?> data = deserializeResult(cmd);
      // A command that has not reached the DATA phase passes an empty map to the HDFS handler.
      Map<?, ?> dataPhase = (Map<?, ?>) data.get(Type.DATA.name());
      return hdfsHandler.getMapreduceJobInfo(
          dataPhase == null ? ImmutableMap.of() : dataPhase, args.hdfsArguments);
    } catch (RuntimeException e) {
      LOG.warn(String.format("No result data for command: %s/%s, unable to get MapReduce job "
          + "information.", cmd.getId(), cmd.getName()), e);
      return null;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void createReplicationResult(ServiceDataProvider sdp, DbCommand cmd,
      ApiReplicationCommand apiCmd, DataView view, ApiReplicationScheduleDataLimits limits) {
    Map<String, Object> data = deserializeResult(cmd);
    // Arguments may be missing. In that case the dry-run flag comes from the metadata and no
    // run-as user or HDFS arguments are used.
    HiveReplicationCmdArgs args = cmd.getArguments() == null
        ? null : deserializeArgs(cmd.getArguments());

    // The current phase, and the last metadata phase, which lists tables, functions and errors.
    Type phase = null;
    Map<String, Object> metadata = null;
    // Walks the phases in run order, so both variables end at the last phase that has data.
    // Example: a result holding EXPORT and DATA gives phase DATA with the EXPORT metadata; a
    // result holding only DATA gives phase DATA and no metadata.
    for (Type t : PHASE_ORDER) {
      Map<String, Object> phaseData = (Map<String, Object>) data.get(t.name());
      if (phaseData == null) {
        continue;
      }
      phase = t;
      if (t != Type.DATA) {
        metadata = phaseData;
      }
    }
    // With an empty map, the reads below treat missing metadata as missing keys instead of failing
    // on null.
    if (metadata == null) {
      metadata = ImmutableMap.of();
    }

    ApiHiveReplicationResult res = new ApiHiveReplicationResult();
    boolean resultViews = ApiFeature.REPLICATION_RESULT_VIEWS.isAvailable();
    boolean udfs = ApiFeature.REPLICATION_IMPALA_METADATA_OPTION.isAvailable();
    // The phase is reported only while the command is still running.
    if (resultViews && cmd.isActive() && phase != null) {
      res.setPhase(phase.name());
    }
    // Stored arguments take precedence over the result's own dryRun flag.
    res.setDryRun(args != null ? args.dryRun : Boolean.TRUE.equals(metadata.get("dryRun")));
    res.setStatsAvailable(Boolean.TRUE.equals(metadata.get("statsAvailable")));
    if (args != null && args.hdfsArguments != null && args.hdfsArguments.proxyUser != null
        && ApiFeature.REPLICATION_RUN_AS_USER_IN_RESULT.isAvailable()) {
      res.setRunAsUser(args.hdfsArguments.proxyUser);
    }

    List<ApiHiveTable> tables = Lists.newArrayList();
    // The result maps are read through unchecked casts, so a value of another shape fails only
    // once it is iterated or read.
    Map<String, List<String>> tableNames = (Map<String, List<String>>) metadata.get("tables");
    if (tableNames != null) {
      for (Map.Entry<String, List<String>> e : tableNames.entrySet()) {
        for (String table : e.getValue()) {
          tables.add(new ApiHiveTable(e.getKey(), table));
        }
      }
    }
    // Functions are keyed the same way as tables and are read the same way.
    List<ApiImpalaUDF> functions = Lists.newArrayList();
    Map<String, List<String>> functionNames =
        (Map<String, List<String>>) metadata.get("functions");
    if (functionNames != null) {
      for (Map.Entry<String, List<String>> e : functionNames.entrySet()) {
        for (String function : e.getValue()) {
          functions.add(new ApiImpalaUDF(e.getKey(), function));
        }
      }
    }
    // Errors stay null when the result has none, unlike tables and functions, so a null error list
    // can be told apart from an empty one.
    List<ApiHiveReplicationError> errors = null;
    List<Map<String, String>> errorData = (List<Map<String, String>>) metadata.get("errors");
    if (errorData != null) {
      errors = Lists.newArrayList();
      for (Map<String, String> e : errorData) {
        // The function field is dropped unless the Impala metadata option feature is available.
        errors.add(new ApiHiveReplicationError(e.get("database"), e.get("table"),
            udfs ? e.get("function") : null, e.get("hiveFunction"), e.get("error")));
      }
    }

    if (resultViews) {
      // Counts are taken before truncation, so they stay full totals even when the lists below are
      // cut.
      res.setTableCount(tables.size());
      res.setErrorCount(errors == null ? 0 : errors.size());
      if (udfs) {
        res.setImpalaUDFCount(functions.size());
      }
    }
    // With result views, the lists are part of the full view only.
    if (!resultViews || view == DataView.FULL) {
      // A null limits object or a null limit means no truncation.
      Integer maxTables = limits == null ? null : limits.getMaxTablesPerResult();
      Integer maxErrors = limits == null ? null : limits.getMaxErrorsPerResult();
      res.setTables(truncate(tables, maxTables));
      if (udfs) {
        // Functions are cut with the table limit. Example: maxTablesPerResult 100 with 250 tables
        // and 3 functions keeps 100 tables and all 3 functions, while tableCount stays 250.
        res.setImpalaUDFs(truncate(functions, maxTables));
      }
      res.setErrors(errors == null ? null : truncate(errors, maxErrors));
    }

    Map<String, Number> expected = (Map<String, Number>) metadata.get("totalCounter");
    // Both counter maps are optional. Inside one, a missing counter leaves its field null.
    if (expected != null) {
      res.setDbExpected(count(expected, DATABASE));
      res.setTableExpected(count(expected, TABLE));
      res.setPartitionExpected(count(expected, PARTITION));
      res.setFunctionExpected(count(expected, FUNCTION));
      res.setIndexExpected(count(expected, INDEX));
      res.setStatsExpected(count(expected, STATISTICS));
    }
    Map<String, Number> processed = (Map<String, Number>) metadata.get("currentCounter");
    if (processed != null) {
      res.setDbProcessed(count(processed, DATABASE));
      res.setTableProcessed(count(processed, TABLE));
      res.setPartitionProcessed(count(processed, PARTITION));
      res.setFunctionProcessed(count(processed, FUNCTION));
      res.setIndexProcessed(count(processed, INDEX));
      res.setStatsProcessed(count(processed, STATISTICS));
    }

    // Read from the full data map, so the DATA result is reported even when a later phase is
    // current.
    Map<String, Object> dataPhase = (Map<String, Object>) data.get(Type.DATA.name());
    if (dataPhase != null) {
      res.setDataReplicationResult(hdfsHandler.createReplicationResult(sdp, cmd,
          args == null ? null : args.hdfsArguments, dataPhase, view));
    }
    apiCmd.setHiveResult(res);
  }

  private static Integer count(Map<String, Number> counters, String name) {
    Number n = counters.get(name);
    // Counters are read as Number and narrowed with intValue, which truncates a long beyond int
    // range.
    return n == null ? null : n.intValue();
  }

  private static <T> List<T> truncate(List<T> list, Integer max) {
    // Returns the same list when it fits or max is null; otherwise it returns a new list of the
    // first max elements. Example: five items with max 3 give a new list of the first three.
    return max == null || list.size() <= max ? list : Lists.newArrayList(list.subList(0, max));
  }
}
