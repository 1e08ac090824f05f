/*
 * Purges old BDR replication logs on a cluster as an internal, non-exclusive cluster command.
 * constructWork scans the Hive and HDFS services of the target. It collects log and metadata paths
 * recorded in replication schedule history into one shared set. For each HDFS service it creates
 * one ExpireLogCmdWork on a running DataNode, and these run together as a scatter. Each work runs
 * the purge script as a one-off process and stores the fetched results file under the cluster
 * name. onFinish zips those results into the command. When the run came from a schedule, onFinish
 * also moves the cluster's schedule forward by the check frequency.
 */
package com.wellerix.cmf.service.bdr;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiHdfsReplicationResult;
import com.wellerix.api.model.ApiHiveReplicationResult;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SingleRequestAgentResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.DataNodeRoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** purge old diagnostic logs */
public class BDRLogExpirationCommand
        extends AbstractClusterCmdWorkCommand<LogExpireCmdArgs> {

    private static final Logger LOG = LoggerFactory.getLogger(BDRLogExpirationCommand.class);
    public static final String COMMAND_NAME = "expireLogs";
    private static final String MSG_INFIX = "cluster." + COMMAND_NAME;
    /**
     * Expiration-days value meaning log expiration is off; roles whose resolved value equals it
     * are skipped.
     */
    public static final Long DISABLED = -1L;
    /**
     * Expiration-days value that setExpireDays replaces with the service's LOG_EXPIRATION_DAYS
     * setting.
     */
    public static final Long CM_CONFIGURED = -2L;

    public BDRLogExpirationCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public CommandPurpose getPurpose() {
        return CommandPurpose.EXPIRE_LOGS;
    }

    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
        return null;
    }

    /**
     * Check frequency in minutes, read from a system property; defaults to one day.
     */
    private static Duration getCheckFrequency() {
        // The property is read on every call, so a change takes effect on the next check. The
        // default of 1440 minutes is 24 hours, and a non-numeric value throws
        // NumberFormatException.
        String checkFrequency = System.getProperty("bdr.expire.logs.frequency", "1440");
        return Minutes.minutes(Integer.parseInt(checkFrequency)).toStandardDuration();
    }

    /**
     * return true if this is too early to run since the role was started or since the server was started
     */
    public static boolean isTooEarly(DbRole role) {
        // With the default frequency, a role started at 10:00 cannot run until 10:00 the next day.
        // After that, the server uptime check below still applies.
        Instant earliest = role.getStartTime().plus(getCheckFrequency());
        if (earliest.isAfterNow()) {
            return true;
        }
        return isTooEarly();
    }

    public static boolean isTooEarly() {
        RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
        // True while the JVM has been up for less than one check period, so a freshly restarted
        // server waits a full period before running.
        return getCheckFrequency().getMillis() > rb.getUptime();
    }

    private static Instant getNextStartTime() {
        return Instant.now().plus(getCheckFrequency());
    }

    /**
     * Create a schedule for this time and cluster, or adjust existing one to execute at the expected
     * next startTime.
     * None of the argument overrides need to be set in the schedule because they have a 
     * value (-2l) that means 'get from settings'.
     */
    public static void scheduleCommand(CmfEntityManager em, DbCluster cluster, ScheduleManager sm) {

        // Only the first schedule whose cluster matches is moved; other schedules with the same
        // name and cluster stay as they are.
        List<DbCommandSchedule> schedules = em.findCommandSchedulesByName(COMMAND_NAME);
        for (DbCommandSchedule sched : schedules) {
            if (sched.getCluster().equals(cluster)) {
                // The copy keeps every field of the old schedule, including its arguments, and
                // changes only the start time.
                DbCommandSchedule next = new DbCommandSchedule(sched.getCommandName());
                next.copy(sched);
                next.setStartTime(getNextStartTime());
                sm.updateCommandSchedule(em, sched, next);
                // done
                return;
            }
        }

        // in this case there was no existing schedule; create one
        DbCommandSchedule schedule = new DbCommandSchedule(COMMAND_NAME);
        schedule.setCluster(cluster);
        schedule.setStartTime(getNextStartTime());
        // The days argument is stored as CM_CONFIGURED, so each run resolves the days from the
        // service configuration at that time.
        String args = JsonUtil2.valueAsString(LogExpireCmdArgs.of(CM_CONFIGURED, true));
        schedule.setCommandArguments(args);
        sm.addCommandSchedule(em, schedule);
    }

    /**
     * create a unit of work for the command
     *
     * @param target cluster to work on
     * @param args expiration days and whether the run is scheduled
     */
    @Override
    public CmdWork constructWork(DbCluster target, LogExpireCmdArgs args) throws CmdNoopException {
        LOG.info("Calling on " + target.getName() + " args = " + args.getDays());
        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        List<DbService> hdfsServices = em.findServicesInClusterByType(target, "HDFS");
        List<DbService> hiveServices = em.findServicesInClusterByType(target, "HIVE");
        ImmutableList.Builder<CmdWork> cmds = ImmutableList.builder();

        // Filled by the Hive loop and then by the HDFS loop. Because the set is cleared after each
        // HDFS work item, paths collected from Hive services are carried only into the first
        // ExpireLogCmdWork created. If no HDFS role qualifies, those paths are not used.
        Set<String> collectedLogPathsToExpire = new HashSet<>();
        ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();

        for (DbService service : hiveServices) {
            Set<DbRole> roles = service.getRoles();
            if (roles == null) {
                continue;
            }
            for (DbRole role : roles) {
                Long expireDays = args.getDays();
                // Only a running Hive metastore role is considered. The timing check applies only
                // to scheduled runs.
                if (isTooEarlyToRunForRole(args, role) || isNotSpecificRole(role, HiveServiceHandler.RoleNames.HIVEMETASTORE.name()) || isRoleNotRunning(role)) {
                    continue;
                }
                expireDays = setExpireDays(expireDays, service);
                if (isLogExpirationDisables(expireDays)) {
                    continue;
                }
                // Paths are collected at most once per Hive service: the break ends the role loop
                // after the first qualifying role. No work item is created for Hive.
                ExpiredLogPathCollector.collectCustomLogPathsToExpire(daoFactory, target, service, collectedLogPathsToExpire);
                break;
            }
        }

        for (DbService service : hdfsServices) {
            Set<DbRole> roles = service.getRoles();
            if (roles == null) {
                continue;
            }
            for (DbRole role : roles) {
                Long expireDays = args.getDays();
                // Only a running DataNode is considered, and at most one per HDFS service because
                // of the break below. This yields one purge process per HDFS service.
                if (isTooEarlyToRunForRole(args, role) || isNotSpecificRole(role, HdfsServiceHandler.RoleNames.DATANODE.name()) || isRoleNotRunning(role)) {
                    continue;
                }
                expireDays = setExpireDays(expireDays, service);
                if (isLogExpirationDisables(expireDays)) {
                    continue;
                }
                ExpiredLogPathCollector.collectCustomLogPathsToExpire(daoFactory, target, service, collectedLogPathsToExpire);
                // The string is built from the Hive paths gathered so far plus this HDFS service's
                // paths. Clearing afterwards keeps them out of later HDFS services.
                String logPathsToExpire = createInputStringFromLogPathsToExpire(collectedLogPathsToExpire);
                cmds.add(new ExpireLogCmdWork(role.getId(), expireDays, logPathsToExpire));
                collectedLogPathsToExpire.clear();
                break;
            }

        }

        // An empty list is still wrapped when no role qualifies.
        return ScatterCmdWork.of(cmds.build());
    }

    private boolean isTooEarlyToRunForRole(LogExpireCmdArgs logExpireCmdArgs, DbRole role) {
        // Manual runs ignore the timing check and run right away.
        return logExpireCmdArgs.getScheduled() && isTooEarly(role);
    }

    private boolean isNotSpecificRole(DbRole role, String roleName) {
        return !role.getRoleType().equals(roleName);
    }

    private boolean isRoleNotRunning(DbRole role) {
        // Compares the configured status, not the observed process state.
        return role.getConfiguredStatusEnum() != RoleState.RUNNING;
    }

    private Long setExpireDays(Long expireDays, DbService service) {
        // Only CM_CONFIGURED (-2) is replaced. Any other value, including DISABLED (-1) or an
        // explicit day count such as 7, passes through unchanged. A parse failure falls back to
        // the parameter's default.
        if (CM_CONFIGURED.equals(expireDays)) {
            try {
                expireDays = HdfsParams.LOG_EXPIRATION_DAYS.extract(service);
            } catch (ParamParseException e) {
                expireDays = HdfsParams.LOG_EXPIRATION_DAYS.getDefaultValueNoVersion();
                LOG.error("Can not parse setting. Using default of " + expireDays + " days.", e);
            }
        }
        return expireDays;
    }

    private boolean isLogExpirationDisables(Long expireDays) {
        // Long.equals compares values, so any -1 counts and null returns false.
        return DISABLED.equals(expireDays);
    }

    /**
     * optional step: do on completion, store the results in a zip in the dbCommand.
     */
    @Override
    protected void onFinish(CmfEntityManager em, DbCommand command) {
        Map<String, String> logs
                = CmdWorkCtx.getDeserializedResultData(command);
        command.setResultData(ZipUtil.toZip(logs));
        // The name combines the command id and its start date, formatted by %tF as year-month-day,
        // for example "logpurge-42-" followed by that date and ".zip".
        command.setResultDataFilename(String.format("logpurge-%d-%tF.zip",
                command.getId(), command.getStartInstant().toDate()));

        // Only scheduled runs put the next run in place, so the schedule keeps advancing by one
        // check period after each run.
        LogExpireCmdArgs cmdArgs = (LogExpireCmdArgs) CommandUtils.getCmdArguments(command);
        if (!cmdArgs.getScheduled()){
            return; // not a scheduled run
        }
        // scheduled run: schedule the next one
        scheduleCommand(em, command.getCluster(),sdp.getScheduleManager());

    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
        return CommandEventCode.EV_CLUSTER_EXPIRE_LOGS;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    protected boolean isExclusive() {
        return false;
    }

    /**
     * call simple retry
     */
    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
        return simpleRetry(cmd, dryRun);
    }

    @Override
    protected String getMsgKeyInfix() {
        return MSG_INFIX;
    }

    private String createInputStringFromLogPathsToExpire(Set<String> logPathsToExpire) {
        // Each path is followed by a space, so {"/a", "/b"} becomes "/a /b " with a trailing
        // space, in HashSet iteration order; an empty set gives "".
        StringBuilder sb = new StringBuilder();
        for (String logPaths : logPathsToExpire) {
            sb.append(logPaths).append(" ");
        }
        return sb.toString();
    }

    /**
     * One-off process on a single DataNode role that runs the purge script and returns its results
     * file.
     */
    public static class ExpireLogCmdWork extends OneOffRoleProcCmdWork {

        /** Prefix of the generated process name. */
        @VisibleForTesting
        static final String PROCESS_NAME_BASE = "bdr-expirelogs-";

        /**
         * Both values are handed to the script as its two arguments in beforeProcessCreation.
         */
        @VisibleForTesting
        public Long expireDays;

        @VisibleForTesting
        public String logPathsToExpire;

        /**
         * The JSON property names let the work be rebuilt from its serialized form with the same
         * role id, days and paths.
         */
        public ExpireLogCmdWork(
                @JsonProperty("roleId") Long roleId,
                @JsonProperty("days") Long expireDays,
                @JsonProperty("logPathsToExpire") String logPathsToExpire) {
            super(roleId);
            this.expireDays = expireDays;
            this.logPathsToExpire = logPathsToExpire;
        }

        private DataNodeRoleHandler getDataNodeRoleHandler(CmdWorkCtx ctx, DbRole dn) {
            RoleHandler rh = ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(dn);
            // Throws IllegalStateException if the role's handler is not a DataNode handler.
            // constructWork only passes DataNode roles.
            Preconditions.checkState(rh instanceof DataNodeRoleHandler);
            return (DataNodeRoleHandler) rh;
        }

        @Override
        protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
            DataNodeRoleHandler dnRh = getDataNodeRoleHandler(ctx, role);

            // The DataNode configuration is prepared once and reused to build the config bytes and
            // the environment, and to pick the process user and group.
            Map<String, Object> confData = dnRh.prepareConfiguration(role);
            byte[] configBytes = dnRh.generateConfiguration(role, confData);
            Map<String, String> env = dnRh.getEnvironment(role, confData);

            proc.setUser(dnRh.getProcessUser(confData));
            proc.setGroup(dnRh.getProcessGroup(confData));
            proc.setProgram("dr/purgeLogs.sh");
            // Days come first, then all paths as one space-separated argument. expireDays must be
            // non-null here, or toString throws.
            proc.setArguments(ImmutableList.of(expireDays.toString(), logPathsToExpire));
            proc.setConfigurationData(configBytes);
            proc.setEnvironment(env);
        }

        @Override
        public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
            // The output from transformWorkOutput gives access to the fetched results file.
            SingleRequestAgentResultFetcherWorkOutput fetcherWorkOutput
                    = (SingleRequestAgentResultFetcherWorkOutput) output;
            try {
                // The file is read before the fetcher entry is expired. If reading throws
                // IOException, the error is logged, the entry is not expired and no result is
                // stored.
                String buffer = FileUtils.readFileToString(fetcherWorkOutput.getFile());
                ctx.getServiceDataProvider().getAgentResultFetcher().expire(ctx.getCommandId(),
                        fetcherWorkOutput.getFetcherKey());
                DbRole role = ctx.getCmfEM().findRole(getRoleId());
                DbCluster cluster = role.getService().getCluster();
                // Results are keyed "<cluster name>.txt"; the command-level onFinish zips this
                // map.
                ctx.setResult(cluster.getName() + ".txt", buffer);
            } catch (IOException e) {
                LOG.error("Can not fetch results of log expiration ", e);
            }
        }

        @Override
        public MessageWithArgs getDescription(CmdWorkCtx ctx) {
            // The description is built from the cluster of the owning command.
            DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());
            String clusterName = cmd.getCluster().getName();
            return MessageWithArgs.of("message.command." + MSG_INFIX + ".desc", clusterName);
        }

        @Override
        protected RoleState getRoleStateDuringProcess() {
            return null;
        }

        @Override
        protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
            return null;
        }

        @Override
        public String getProcessName() {
            // Prefix plus the first part of a random UUID.
            return PROCESS_NAME_BASE + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
        }

        @Override
        protected WorkOutput transformWorkOutput(WorkOutput output) {
            // Points result fetching at "logs/results.txt" in the process output, which onFinish
            // reads.
            return new SingleRequestAgentResultFetcherWorkOutput(output, "logs/results.txt", true);
        }
    }

    public static class ExpiredLogPathCollector {

        /**
         * Adds to the caller's set, so duplicate paths across schedules, history entries and
         * services are kept once.
         */
        public static void collectCustomLogPathsToExpire(final ScmDAOFactory daoFactory, final DbCluster dbCluster,
                                                         final DbService dbService, final Set<String> logPathsToExpire) {
            // Asks for the summary view of every replication schedule of the given service on the
            // cluster.
            ApiReplicationScheduleList apiReplicationScheduleList =
                    daoFactory.newReplicationManager()
                            .getAllSchedules(dbCluster.getName(), dbService.getName(), DataView.SUMMARY);
            for (ApiReplicationSchedule apiReplicationSchedule : apiReplicationScheduleList) {
                List<ApiReplicationCommand> apiReplicationCommandList = apiReplicationSchedule.getHistory();
                // Each history entry contributes up to three paths: the HDFS log path, the Hive
                // log path and the Hive metadata directory, each only when present.
                for (ApiReplicationCommand apiReplicationCommand : apiReplicationCommandList) {
                    final ApiHdfsReplicationResult hdfsResult = apiReplicationCommand.getHdfsResult();
                    final ApiHiveReplicationResult hiveResult = apiReplicationCommand.getHiveResult();
                    if (isLogPathAvailableInHdfsResult(hdfsResult)) {
                        logPathsToExpire.add(hdfsResult.getLogPath());
                    }
                    if (isLogPathAvailableInHiveResult(hiveResult)) {
                        logPathsToExpire.add(hiveResult.getLogPath());
                    }
                    if (isDirectoryForMetadataAvailableInHiveResult(hiveResult)) {
                        logPathsToExpire.add(hiveResult.getDirectoryForMetadata());
                    }
                }
             }
        }

        /**
         * A missing result or missing path is skipped, never added as null.
         */
        private static boolean isLogPathAvailableInHdfsResult(ApiHdfsReplicationResult hdfsResult) {
            return hdfsResult != null && hdfsResult.getLogPath() != null;
        }

        private static boolean isLogPathAvailableInHiveResult(ApiHiveReplicationResult hiveResult) {
            return hiveResult != null && hiveResult.getLogPath() != null;
        }

        private static boolean isDirectoryForMetadataAvailableInHiveResult(ApiHiveReplicationResult hiveResult) {
            return hiveResult != null && hiveResult.getDirectoryForMetadata() != null;
        }
    }
}
