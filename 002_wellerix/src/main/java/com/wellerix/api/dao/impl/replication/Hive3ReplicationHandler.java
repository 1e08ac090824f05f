/*
 * Translates Hive3 replication schedules between the API model (ApiHive3ReplicationArguments) and
 * the internal command arguments (Hive3ReplicationCmdArgs), which are stored as JSON and parsed
 * back with JsonUtil2. For creates and updates, createCommandArgumentsImpl first trims the
 * incoming API arguments in place with normalize. It then either validates and converts a new
 * schedule, or applies one changed attribute onto the stored arguments. Each path tags the
 * arguments with a Hive operation: alter on update, delete in deleteSchedule and execute in
 * setAdditionalConfigs. History is built from stored replication metrics rather than from command
 * records. Management commands found in those metrics are resolved to their command through the
 * entity manager.
 */
package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ApiModelFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.api.model.ApiHiveOnTezReplicationResult;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbReplicationMetric;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.bdr.Hive3ReplicationMetrics;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs;
import com.wellerix.cmf.service.hive.Hive3ReplicationCommand;
import com.wellerix.cmf.service.hive.Hive3ReplicationMetricsGetterCommand;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hive3ReplicationHandler extends ReplicationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(Hive3ReplicationHandler.class);

    public static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
            Duration.standardMinutes(30));

    /**
     * Parses the JSON form of the command arguments. It is used both for arguments stored on a
     * command and for the old arguments of a schedule being updated.
     */
    private Hive3ReplicationCmdArgs deserializeArgs(String serialized) {
        return JsonUtil2.valueFromString(Hive3ReplicationCmdArgs.class,
                serialized);
    }

    /**
     * The stored JSON is returned as parsed; forceDryRun has no effect on Hive3 arguments.
     */
    @Override protected SvcCmdArgs createCommandArgumentsImpl(String dbArgs,
            boolean forceDryRun) {
        Hive3ReplicationCmdArgs cmdArgs = deserializeArgs(dbArgs);
        return cmdArgs;
    }

    // Convert api args to internal args format used for rest of replication arch
    public static SvcCmdArgs getHive3ReplicationCmdArgs(
            ApiHive3ReplicationArguments args) {
        // Each field is copied only when the API value is non-null, so unset API fields keep
        // whatever the freshly built Hive3ReplicationCmdArgs holds by default. The source
        // reference object is attached before any of the source setters run, and only when a
        // source service was supplied.
        Hive3ReplicationCmdArgs cmdArgs = new Hive3ReplicationCmdArgs();
        if (args.getSourceHiveService() != null) {
            cmdArgs.setSourceRef(new Hive3ReplicationCmdArgs.Hive3ClusterRef());
            if (args.getSourceHiveService().getPeerName() != null) {
                cmdArgs.setSourceClusterPeerName(
                        args.getSourceHiveService().getPeerName());
            }
            if (args.getSourceHiveService().getClusterName() != null) {
                cmdArgs.setSourceClusterName(
                        args.getSourceHiveService().getClusterName());
            }
            if (args.getSourceHiveService().getServiceName() != null) {
                cmdArgs.setSourceClusterServiceName(
                        args.getSourceHiveService().getServiceName());
            }
            if (args.getSourceHiveService().getServiceDisplayName() != null) {
                cmdArgs.setSourceClusterServiceDisplayName(
                        args.getSourceHiveService().getServiceDisplayName());
            }

            if (args.getSourceHiveService().getServiceType() != null) {
                cmdArgs.setSourceClusterServiceType(
                        args.getSourceHiveService().getServiceType());
            }
        }
        if (args.getScheduleClause() != null) {
            cmdArgs.setScheduleClause(args.getScheduleClause());
        }
        if (args.getPolicyName() != null) {
            cmdArgs.setPolicyName(args.getPolicyName());
        }
        if (args.getSourceDbName() != null) {
            cmdArgs.setSourceDbName(args.getSourceDbName());
        }
        if (args.getTargetDbName() != null) {
            cmdArgs.setTargetDbName(args.getTargetDbName());
        }
        if (args.getStatus() != null) {
            // The status crosses between the two enums by constant name. An API status whose name
            // has no internal counterpart makes valueOf throw IllegalArgumentException.
            cmdArgs.setStatus(Hive3ReplicationCmdArgs.PolicyStatus
                    .valueOf(args.getStatus().toString()));
        }
        if (args.getRunAs() != null) {
            cmdArgs.setRunAs(args.getRunAs());
        }
        if (args.getPolicyOptions() != null) {
            cmdArgs.setPolicyOptions(args.getPolicyOptions());
        }
        if (args.getHiveOp() != null) {
            // The operation strings must match an internal constant name exactly, case included;
            // otherwise valueOf throws IllegalArgumentException and conversion stops.
            cmdArgs.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations
                    .valueOf(args.getHiveOp()));
        }
        if (args.getHiveUpdateOp() != null) {
            cmdArgs.setHiveUpdateOp(
                    Hive3ReplicationCmdArgs.HiveReplUpdateOp.valueOf(args.getHiveUpdateOp()));
        }
        if (args.getAtlasReplication() != null) {
            cmdArgs.setAtlasReplication(args.getAtlasReplication());
        }
        if (args.getRangerReplication() != null) {
            cmdArgs.setRangerReplication(args.getRangerReplication());
        }
        if (args.getExternalTableReplication() != null) {
            cmdArgs.setExternalTableReplication(args.getExternalTableReplication());
        }
        if (args.getExternalTableBaseDir() != null) {
            cmdArgs.setExternalTableBaseDir(args.getExternalTableBaseDir());
        }
        if (args.getDistcpOnTarget() != null) {
            cmdArgs.setDistcpOnTarget(args.getDistcpOnTarget());
        }
        if (args.getNumMaps() != null) {
            cmdArgs.setNumMaps(args.getNumMaps());
        }
        if (args.getBandwidthPerMap() != null) {
            cmdArgs.setBandwidthPerMap(args.getBandwidthPerMap());
        }
        // Null counts as not excluded here, so excludeSource=true with excludeTarget=null passes,
        // and only true/true is rejected. The check runs before either flag is copied, so a
        // rejected request leaves no partial flags on the result.
        Preconditions.checkArgument(!(Boolean.TRUE.equals(args.getExcludeSource())
                        && Boolean.TRUE.equals(args.getExcludeTarget())),
                "Command can either be excluded from source or from target but not from both.");
        if(args.getExcludeSource() != null) {
            cmdArgs.setExcludeSource(args.getExcludeSource());
        }
        if(args.getExcludeTarget() != null) {
            cmdArgs.setExcludeTarget(args.getExcludeTarget());
        }
        return cmdArgs;
    }

    /*
     * Policy options must include the replication root dir.
     */
    private void validatePolicyOptions(Map<String, String> options) {
        Preconditions.checkNotNull(options);
        Preconditions.checkNotNull(options.get(
                Hive3ReplicationCommand.HiveReplicationConfigs.REPL_ROOTDIR.toString()),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_OPTIONS_UNSPECIFIED));
    }

    /**
     * Builds the arguments for both creating and updating a schedule. The Hive3 arguments are
     * trimmed by normalize first, so every later comparison and check sees trimmed values.
     */
    @Override protected SvcCmdArgs createCommandArgumentsImpl(DbService service,
            ApiReplicationSchedule newSchedule, String oldArguments,
            boolean allowDryRuns) {
        // On creation oldArguments will be null.
        // An update may change exactly one supported attribute.
        ApiHive3ReplicationArguments apiArgs = normalize(newSchedule.getHive3Arguments());
        Preconditions.checkArgument(apiArgs != null, "Hive3 replication arguments not provided.");
        // Create path: the whole request is validated and converted; no stored arguments are
        // involved.
        if (oldArguments == null) {
            // this is a new schedule creation
            validateCreateSchedule(newSchedule);
            return getHive3ReplicationCmdArgs(apiArgs);
        }

        // this is an update on existing schedule
        Hive3ReplicationCmdArgs oldArgs = deserializeArgs(oldArguments);
        // Status is compared by name, and String.valueOf turns a null stored status into "null",
        // so any supplied status then counts as a change.
        Boolean updateStatus =
                (apiArgs.getStatus() != null ? !apiArgs.getStatus().toString()
                        .equals(String.valueOf(oldArgs.getStatus()))
                        : false);
        // The comparison ignores case, so "every 10 minutes" against a stored "EVERY 10 MINUTES"
        // gives false and is not treated as an update.
        Boolean updateScheduleClause = (apiArgs.getScheduleClause() != null ?
                !apiArgs.getScheduleClause()
                        .equalsIgnoreCase(oldArgs.getScheduleClause()) :
                false);
        Boolean updateRunAs =
                apiArgs.getRunAs() != null ? !apiArgs.getRunAs()
                        .equalsIgnoreCase(oldArgs.getRunAs()) :
                false;
        // Map equality holds when the keys and values match regardless of order. The new options
        // were already trimmed by normalize, so whitespace-only differences do not count as
        // changes.
        Boolean updatePolicyOptions =
                apiArgs.getPolicyOptions() != null ? !apiArgs.getPolicyOptions()
                        .equals(oldArgs.getPolicyOptions()) :
                        false;
        // Counts how many of the four attributes actually differ from the stored arguments, to
        // enforce the rule of exactly one change per update.
        Integer updateCount = 0;
        if (updateStatus) {
            updateCount++;
        }
        if (updateScheduleClause) {
            updateCount++;
        }
        if (updateRunAs) {
            updateCount++;
        }
        if (updatePolicyOptions) {
            updateCount++;
        }

        // AssertionError is an Error, not an Exception, so it passes through catch blocks that
        // only handle Exception.
        if (updateCount == 0) {
            String errorMessage =
                "Hive3 replication schedule update doesn't update any supported "
                    + "attributes. Either policy options or runAs or schedule clause or status can be updated.";
            throw new AssertionError(errorMessage);
        }
        // For example, a request changing both status and runAs gives a count of 2 and is rejected
        // before anything is written to oldArgs.
        if (updateCount > 1) {
            String errorMessage =
                "Hive3 replication schedule is updating multiple attributes. Only one of "
                    + "the following attributes can be updated in a single update API. Either "
                    + "policy options or runAs or schedule clause or status can be updated.";
            throw new AssertionError(errorMessage);
        }
        // After the count checks exactly one of these four branches runs. Each one sets the new
        // value and records which kind of update it was.
        if (updateStatus == true) {
            oldArgs.setStatus(Hive3ReplicationCmdArgs.PolicyStatus
                    .valueOf(apiArgs.getStatus().toString()));
                oldArgs.setHiveUpdateOp(Hive3ReplicationCmdArgs.HiveReplUpdateOp.UPDATE_STATUS); 
        }
        if (updateScheduleClause == true) {
            oldArgs.setScheduleClause(apiArgs.getScheduleClause());
                oldArgs.setHiveUpdateOp(Hive3ReplicationCmdArgs.HiveReplUpdateOp.UPDATE_SCHEDULE_CLAUSE); 
        }
        if (updateRunAs == true) {
            oldArgs.setRunAs(apiArgs.getRunAs());
               oldArgs.setHiveUpdateOp(Hive3ReplicationCmdArgs.HiveReplUpdateOp.UPDATE_RUN_AS); 
        }
        if (updatePolicyOptions == true) {
            // New options must still carry the replication root dir. They are checked before they
            // replace the stored map, so a failure leaves oldArgs unchanged.
            validatePolicyOptions(apiArgs.getPolicyOptions());
            oldArgs.setPolicyOptions(apiArgs.getPolicyOptions());
            oldArgs.setHiveUpdateOp(Hive3ReplicationCmdArgs.HiveReplUpdateOp.UPDATE_OPTIONS);
        }

        // The returned object is the stored arguments with one field replaced, so every attribute
        // not updated keeps its stored value.
        oldArgs.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations.ALTER_SCHEDULE);
        return oldArgs;
    }

    /*
     * Normalize the api args so that the whitespaces are trimmed.
     */
    private ApiHive3ReplicationArguments normalize(
            ApiHive3ReplicationArguments hive3Arguments) {
        if (hive3Arguments.getSourceHiveService() != null) {
            hive3Arguments.getSourceHiveService().setPeerName(
                    trimIfNotNull(hive3Arguments.getSourceHiveService()
                            .getPeerName()));
            hive3Arguments.getSourceHiveService().setClusterName(
                    trimIfNotNull(hive3Arguments.getSourceHiveService()
                            .getClusterName()));
            hive3Arguments.getSourceHiveService().setServiceName(
                    trimIfNotNull(hive3Arguments.getSourceHiveService()
                            .getServiceName()));
            hive3Arguments.getSourceHiveService().setServiceType(
                    trimIfNotNull(hive3Arguments.getSourceHiveService()
                            .getServiceType()));
            hive3Arguments.getSourceHiveService().setServiceDisplayName(
                    trimIfNotNull(hive3Arguments.getSourceHiveService()
                            .getServiceDisplayName()));
        }
        hive3Arguments
                .setScheduleClause(trimIfNotNull(hive3Arguments.getScheduleClause()));
        hive3Arguments.setPolicyName(trimIfNotNull(hive3Arguments.getPolicyName()));
        hive3Arguments.setSourceDbName(trimIfNotNull(hive3Arguments.getSourceDbName()));
        hive3Arguments.setTargetDbName(trimIfNotNull(hive3Arguments.getTargetDbName()));
        hive3Arguments.setExternalTableBaseDir(trimIfNotNull(hive3Arguments.getExternalTableBaseDir()));
        hive3Arguments.setRunAs(trimIfNotNull(hive3Arguments.getRunAs()));
        // Options are rebuilt into a new map with trimmed keys and values. Keys that differ only
        // in surrounding whitespace collapse into one entry, and which value survives depends on
        // the source map's iteration order.
        if (hive3Arguments.getPolicyOptions() != null) {
            Map<String, String> newOptions = Maps.newHashMap();
            for (Map.Entry<String, String> entry : hive3Arguments.getPolicyOptions().entrySet()) {
                newOptions.put(entry.getKey().trim(), trimIfNotNull(entry.getValue()));
            }
            hive3Arguments.setPolicyOptions(newOptions);
        }
        return hive3Arguments;
    }

    private String trimIfNotNull(String str) {
        if (str != null) {
            return str.trim();
        }
        return null;
    }

    /**
     * Reverse conversion for API responses. Here status is converted by enum name without a null
     * guard, so the stored arguments must carry a status that exists in the API enum.
     */
    @Override public void createReplicationArguments(DbService tgtService,
            SvcCmdArgs cmdArgs, ApiReplicationSchedule apiSchedule) {
        Preconditions.checkArgument(cmdArgs instanceof Hive3ReplicationCmdArgs);
        Hive3ReplicationCmdArgs args =
                (Hive3ReplicationCmdArgs) cmdArgs;

        ApiServiceRef sourceService = null;
        // A source reference is rebuilt only when both the reference object and the service name
        // are present; otherwise the API source service stays null.
        if (args.getSourceRef() != null &&
                args.getSourceClusterServiceName() != null) {
            sourceService = new ApiServiceRef();
            if (args.getSourceClusterPeerName() != null) {
                sourceService.setPeerName(args.getSourceClusterPeerName());
            }
            if (args.getSourceClusterName() != null) {
                sourceService.setClusterName(args.getSourceClusterName());
            }
            if (args.getSourceClusterServiceName() != null) {
                sourceService.setServiceName(args.getSourceClusterServiceName());
            }
            if (args.getSourceClusterServiceDisplayName() != null) {
                sourceService.setServiceDisplayName(args.getSourceClusterServiceDisplayName());
            }
            if (args.getSourceClusterServiceType() != null) {
                sourceService.setServiceType(args.getSourceClusterServiceType());
            }
        }

        ApiHive3ReplicationArguments apiArgs = new ApiHive3ReplicationArguments();
        apiArgs.setSourceHiveService(sourceService);
        apiArgs.setScheduleClause(args.getScheduleClause());
        apiArgs.setPolicyName(args.getPolicyName());
        apiArgs.setSourceDbName(args.getSourceDbName());
        apiArgs.setTargetDbName(args.getTargetDbName());
        apiArgs.setStatus(ApiHive3ReplicationArguments.PolicyStatus
                .valueOf(args.getStatus().toString()));
        apiArgs.setRunAs(args.getRunAs());
        apiArgs.setAtlasReplication(args.getAtlasReplication());
        apiArgs.setRangerReplication(args.getRangerReplication());
        apiArgs.setExternalTableReplication(args.getExternalTableReplication());
        apiArgs.setExternalTableBaseDir(args.getExternalTableBaseDir());
        apiArgs.setDistcpOnTarget(args.getDistcpOnTarget());
        apiArgs.setNumMaps(args.getNumMaps());
        apiArgs.setBandwidthPerMap(args.getBandwidthPerMap());
        apiArgs.setPolicyOptions(args.getPolicyOptions());
        // The operation enums travel to the API as their toString form, which
        // getHive3ReplicationCmdArgs reads back with valueOf.
        if (args.getHiveOp() != null) {
            apiArgs.setHiveOp(args.getHiveOp().toString());
        }
        if (args.getHiveUpdateOp() != null) {
            apiArgs.setHiveUpdateOp(args.getHiveUpdateOp().toString());
        }
        // The exclude flags are copied as they are, so null stays null rather than becoming false.
        apiArgs.setExcludeSource(args.getExcludeSource());
        apiArgs.setExcludeTarget(args.getExcludeTarget());
        apiSchedule.setHive3Arguments(apiArgs);
    }

    /**
     * Left empty: Hive3 results are reported through history entries instead.
     */
    @Override public void createReplicationResult(ServiceDataProvider sdp,
            DbCommand cmd, ApiReplicationCommand apiCmd, DataView view,
            ApiReplicationScheduleDataLimits limits) {
        // No replication result is filled for Hive3 commands.
    }

    /**
     * Matches the command name that deleteSchedule passes to executeServiceCmd and the name given
     * to synthesized history entries.
     */
    @Override public String getCommandName() {
        return "Hive3ReplicationCommand";
    }

    /**
     * Returns null: no MapReduce job information is produced for these commands.
     */
    @Override public JobInfo getMapreduceJobInfo(DbCommand cmd) {
        return null;
    }

    /**
     * Reads the arguments from the schedule object that normalize already trimmed in place, so the
     * checks see trimmed values. Each missing field raises a localized error.
     */
    private void validateCreateSchedule(ApiReplicationSchedule schedule) {
        ApiHive3ReplicationArguments apiCmdArgs = schedule.getHive3Arguments();
        Preconditions.checkNotNull(apiCmdArgs.getSourceHiveService(),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_SRC_UNSPECIFIED));
        ApiServiceRef serviceRef = apiCmdArgs.getSourceHiveService();
        // Peer, cluster and service name are mandatory for a new schedule; display name and
        // service type stay optional.
        if (serviceRef.getPeerName() == null ||
                serviceRef.getClusterName() == null ||
                serviceRef.getServiceName() == null) {
            throw new IllegalArgumentException(I18n.t(
                Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_SRC_UNSPECIFIED));
        }

        Preconditions.checkNotNull(apiCmdArgs.getScheduleClause(),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_CLAUSE_UNSPECIFIED));

        Preconditions.checkNotNull(apiCmdArgs.getPolicyName(),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_POLICYNAME_UNSPECIFIED));
        // Source and target database names share the same error key, so the message does not say
        // which one is missing.
        Preconditions.checkNotNull(apiCmdArgs.getSourceDbName(),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_DBNAME_UNSPECIFIED));
        Preconditions.checkNotNull(apiCmdArgs.getTargetDbName(),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_DBNAME_UNSPECIFIED));
        // The null check on the map comes first so its own message is used. validatePolicyOptions
        // then requires the replication root dir entry.
        Preconditions.checkNotNull(apiCmdArgs.getPolicyOptions(),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_OPTIONS_UNSPECIFIED));
        validatePolicyOptions(apiCmdArgs.getPolicyOptions());
        Preconditions.checkNotNull(apiCmdArgs.getStatus(),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_STATUS_UNSPECIFIED));
        Preconditions.checkNotNull(apiCmdArgs.getRunAs(),
                I18n.t(Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_RUNAS_UNSPECIFIED));
    }

    /**
     * Rejects the schedule with IllegalArgumentException when the Hive-on-Tez replication feature
     * is off. A missing Hive3 argument block fails with the key name as the message, not a
     * translated text.
     */
    @Override public void validateSchedule(ServiceDataProvider sdp, CmfEntityManager em,
            ApiReplicationSchedule schedule) {
        FeatureManager fm = sdp.getFeatureManager();
        Preconditions.checkArgument(
                fm.hasFeature(ProductState.Feature.DR_HIVE_ON_TEZ_REPLICATION),
                "Hive On Tez replication feature flag is not enabled");
        Preconditions.checkNotNull(schedule.getHive3Arguments(),
            Hive3ReplicationCommand.I18nKeys.HIVE3_ARGS_UNSPECIFIED.toString());
    }

    /**
     * The delete command's arguments are rebuilt from the API schedule rather than from the stored
     * JSON, so the exclude-flag check in getHive3ReplicationCmdArgs also applies here. The
     * arguments are then marked DELETE_SCHEDULE and sent under the same command name that
     * getCommandName returns.
     */
    @Override public void deleteSchedule(OperationsManager operationsManager,
            CmfEntityManager cmfEM, DbService service,
            DbCommandSchedule dbSchedule, ApiReplicationSchedule apiSchedule) {
        ApiHive3ReplicationArguments apiCmdArgs =
                apiSchedule.getHive3Arguments();
        Hive3ReplicationCmdArgs cmdArgs =
                (Hive3ReplicationCmdArgs) getHive3ReplicationCmdArgs(
                        apiCmdArgs);
        cmdArgs.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations
                .DELETE_SCHEDULE);
        operationsManager.executeServiceCmd(cmfEM, service, "Hive3ReplicationCommand", cmdArgs);
    }

    /**
     * Only the EXECUTE operation changes the arguments, setting EXECUTE_SCHEDULE; any other
     * operation leaves them as they are.
     */
    @Override public void setAdditionalConfigs(ScheduleOperations op,
            SvcCmdArgs cmdArgs) {
        Preconditions.checkArgument(cmdArgs instanceof Hive3ReplicationCmdArgs);
        Hive3ReplicationCmdArgs args =
                (Hive3ReplicationCmdArgs) cmdArgs;
        if(op == ScheduleOperations.EXECUTE) {
            args.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations.EXECUTE_SCHEDULE);
        }
    }

    /**
     * Schedules the metrics getter command for the service through the schedule manager, passing
     * null as the final argument.
     */
    @Override
    public void addMetricsSchedule(CmfEntityManager em, ServiceDataProvider sdp,
        DbService service) {
        Hive3ReplicationMetricsGetterCommand.scheduleCommand(em, service,
                sdp.getScheduleManager(), null);
    }

    /**
     * Returns false, paired with getHistory below, which builds entries from stored replication
     * metrics instead of command records.
     */
    @Override public boolean getHistoryFromCommands() {
        return false;
    }

    /**
     * Pages through the schedule's replication metrics with offset and limit, producing one API
     * entry per metric in the order the entity manager returns them.
     */
    @Override
    public List<ApiReplicationCommand> getHistory(CmfEntityManager em,
            ServiceDataProvider sdp, DbCommandSchedule schedule, int offset, int limit) {
        // Get history from DbReplicationMetrics
        List<DbReplicationMetric> history =
                em.findRecentReplicationMetricsBySchedule(schedule,
                        offset, limit);
        // One model factory is built per call and shared by every entry; newHive3Command uses it
        // only for metrics that point at a management command.
        DAOFactory daoFactory = ScmDAOFactory.getSingleton();
        ApiModelFactory modelFactory = new ApiModelFactory(daoFactory, sdp);
        List<ApiReplicationCommand> result = Lists.newArrayList();
        for (DbReplicationMetric h : history) {
            result.add(newHive3Command(h, em, modelFactory));
        }
        return result;
    }

    /**
     * Produces one of two shapes. A metric without parsed metrics or not marked as a management
     * command becomes a synthesized entry; otherwise the referenced command record is converted in
     * summary view.
     */
    private ApiReplicationCommand newHive3Command(DbReplicationMetric metric,
            CmfEntityManager em, ApiModelFactory modelFactory) {

        // The metrics JSON is optional; when it is absent, m stays null and the synthesized branch
        // is taken.
        Hive3ReplicationMetrics m = null;
        if (metric.getMetrics() != null) {
            m = JsonUtil2
                    .valueFromString(Hive3ReplicationMetrics.class, metric.getMetrics());
        }
        if(m == null || !m.isCmCommand()) {
            // These are not management commands, so there is no CM command
            // to look up; build the result from the metric itself.
            ApiReplicationCommand result =
                            new ApiReplicationCommand();

            // -1 marks an entry that has no command record behind it.
            result.setId(-1L);
            result.setName("Hive3ReplicationCommand");
            result.setStartTime(metric.getStartInstant().toDate());
            // An end instant at epoch millisecond 0 is treated the same as a missing one, so an
            // entry still in progress shows no end time.
            if (metric.getEndInstant() != null && metric.getEndInstant().getMillis() != 0) {
                // only set the end time when one has been recorded
                result.setEndTime(metric.getEndInstant().toDate());
            }
            // Both flags come from string comparison of the stored status; a status other than
            // SUCCESS or RUNNING, such as a failure, leaves both false.
            result.setSuccess(metric.getStatus().equals(DbReplicationMetric.StatusEnum.SUCCESS.toString()));
            result.setActive(metric.getStatus().equals(DbReplicationMetric.StatusEnum.RUNNING.toString()));

            ApiHiveOnTezReplicationResult hotResult = new ApiHiveOnTezReplicationResult();
            hotResult.setError(metric.getErrorMessage());
            hotResult.setStatus(metric.getStatus());
            // With metrics present, the type and progress counts come from
            // fillHive3CommandHistory.
            if(m == null) {
                // Without metrics, the status doubles as the type
                hotResult.setType(metric.getStatus());
            } else {
                fillHive3CommandHistory(hotResult, m);
            }
            result.setHiveOnTezResult(hotResult);
            return result;
        }

        // For CM commands, the command id is saved in Hive3ReplicationMetrics.
        DbCommand cmCmd = em.findCommand(m.getCommandId());
        return modelFactory.newReplicationCommand(cmCmd, DataView.SUMMARY, true);
    }

    /**
     * Sets the type and then, for non-management metrics, copies the current and total counts for
     * tables, functions, events, policies and entities. newHive3Command calls it only for
     * non-management metrics, so there the counts are always filled; it mutates hotResult and also
     * returns it.
     */
    private ApiHiveOnTezReplicationResult fillHive3CommandHistory(ApiHiveOnTezReplicationResult hotResult,
            Hive3ReplicationMetrics m) {
        hotResult.setType(m.getType());
        if (!m.isCmCommand()) {
            // Do not set any metrics for cm commands.
            hotResult.setTablesCurrent(m.getTablesCurrent());
            hotResult.setTablesTotal(m.getTablesTotal());
            hotResult.setFunctionsCurrent(m.getFunctionsCurrent());
            hotResult.setFunctionsTotal(m.getFunctionsTotal());
            hotResult.setEventsCurrent(m.getEventsCurrent());
            hotResult.setEventsTotal(m.getEventsTotal());

            hotResult.setPoliciesCurrent(m.getPoliciesCurrent());
            hotResult.setPoliciesTotal(m.getPoliciesTotal());
            hotResult.setEntitiesCurrent(m.getEntitiesCurrent());
            hotResult.setEntitiesTotal(m.getEntitiesTotal());
        }
        return hotResult;
    }

    /**
     * Returns true: this handler reports these schedules as scheduled externally.
     */
    @Override
    public boolean isExternallyScheduled() {
        return true;
    }

    /**
     * Fills in fields an update request left out, using the stored schedule; with no stored
     * schedule nothing changes.
     */
    @Override public void copyOmittedFields(ApiReplicationSchedule newSchedule,
            DbCommandSchedule oldSchedule) {
        Preconditions.checkArgument(newSchedule != null);
        if (oldSchedule == null) {
            // nothing to copy.
            return;
        }
        // Display name and description are copied only when the request omitted them; a value
        // supplied in the request wins.
        if (newSchedule.getDisplayName() == null) {
            newSchedule.setDisplayName(oldSchedule.getDisplayName());
        }
        if (newSchedule.getDescription() == null) {
            newSchedule.setDescription(oldSchedule.getDescription());
        }

        // Use the raw interval value from the db.
        newSchedule.setInterval(oldSchedule.getRepeatInterval());

        // The start time is not carried over.
        newSchedule.setStartTime(null);

        // The schedule is never paused.
        newSchedule.setPaused(false);
    }
}
