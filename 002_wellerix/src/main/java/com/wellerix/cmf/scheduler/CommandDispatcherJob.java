/*
 * Implements a Quartz job that turns serialized JobArgs from the merged job data map into one
 * command call on the operations manager. execute reads the arguments and copies the schedule id,
 * name and planned fire time into the command arguments. For persisted schedules it then checks,
 * in its own transaction, that the job's schedule version still matches the database, skipping
 * stale jobs and recording the fire-after time. It then runs executeCommand under a constant-sleep
 * retry wrapper. Each attempt gets a new transaction in which dispatchCommand picks the target by
 * id precedence. storeJobArgs and getJobArgs share one map key holding JSON.
 */
package com.wellerix.cmf.scheduler;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.RetryUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;

import org.hibernate.StaleStateException;
import org.joda.time.Instant;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to implement an entity-agnostic notion of a cron job capable of dispatching a CMF command. A single invocation of
 * {@link org.quartz.Job#execute(org.quartz.JobExecutionContext)} should result in the invocation of a single CMF
 * command.
 */
@DisallowConcurrentExecution
public class CommandDispatcherJob implements Job {
  private static final Logger LOG = LoggerFactory.getLogger(CommandDispatcherJob.class);
  /**
   * Key under which the JSON form of JobArgs is stored; storeJobArgs and getJobArgs must use the
   * same key.
   */
  private static final String COMMAND_DISPATCHER_ARGS = "COMMAND_DISPATCHER_ARGS";

  // Number of retries for command issuance.
  @VisibleForTesting
  static final int COMMAND_RETRIES = Integer.getInteger("com.wellerix.cmf.scheduler.command.retries", 25);

  /**
   * Used to issue the commands.
   */
  private final OperationsManager om;

  /**
   * Opens a separate CmfEntityManager for the version check and another for each retry attempt.
   */
  private final EntityManagerFactory emf;

  /**
   * Both collaborators are required; a null argument fails fast with NullPointerException.
   */
  public CommandDispatcherJob(OperationsManager om, EntityManagerFactory emf) {
    Preconditions.checkNotNull(om);
    Preconditions.checkNotNull(emf);
    this.om = om;
    this.emf = emf;
  }

  /**
   * Deserialization failures are logged and swallowed, so this firing does nothing and Quartz sees
   * no exception.
   */
  @Override
  public void execute(final JobExecutionContext context) {
    final JobArgs args;
    try {
      args = getJobArgs(context.getMergedJobDataMap());
    } catch (RuntimeException e) {
      LOG.error("Failed to de-serialize command dispatcher job arguments", e);
      return;
    }
    // Mutates the deserialized arguments so every retry attempt sees the same schedule identity
    // and the trigger's planned fire time rather than the actual start time.
    args.commandArgs.setScheduleId(args.scheduleId);
    args.commandArgs.setScheduledTime(new Instant(context.getScheduledFireTime()));
    args.commandArgs.setScheduleName(args.scheduleName);
    DbCommandSchedule schedule = null;
    if (args.scheduleId != null) {
      // For persisted schedules we need to validate that the job's schedule version is in sync with the db; stale
      // jobs are skipped.
      final CmfEntityManager em = new CmfEntityManager(emf);
      try {
        em.begin();
        schedule = em.findCommandSchedule(args.scheduleId);
        // Objects.equal is null-safe, so a job with no version matches a schedule whose version is
        // null; any RuntimeException from the lookup or this check is handled by the catch below.
        if (!Objects.equal(schedule.getVersion(), args.scheduleVersion)) {
          LOG.debug("Skipping stale job - job schedule version '{}' vs db schedule version '{}'", args.scheduleVersion,
              schedule.getVersion());
          // Returning inside the try still runs finally, so the entity manager is closed without a
          // commit or rollback on this path.
          return;
        } else {
          // Upon successful start of the job, the most accurate fire after time is the current scheduled fire time.
          Date currentFireTime = context.getScheduledFireTime();
          // A null fire time throws here, and the catch below turns that into a skipped run.
          Preconditions.checkNotNull(currentFireTime);
          // Committed before the command runs, so the fire-after time is stored even if every
          // later command attempt fails.
          schedule.setFireAfterTime(new Instant(currentFireTime));
          em.commit();
        }
      } catch (RuntimeException e) {
        // Hibernate raises StaleStateException when the row changed or vanished concurrently at
        // flush; this is treated as an expected race and logged only at debug level.
        if (e instanceof StaleStateException) {
          LOG.debug("Skipping schedule '{}' execution since the state update failed.",
              args.scheduleId);
        } else {
          // schedule is still null if the failure came before the lookup returned, so the job
          // arguments are printed instead.
          LOG.error(String.format("Skipping schedule execution since the state update failed due to an unexpected error. Schedule details: %s",
              schedule == null ? args.toString() : schedule.toString()), e);
        }
        // Rollback happens before close in finally, and the method returns without dispatching any
        // command.
        em.rollback();
        return;
      } finally {
        em.close();
      }
    }

    try {
      // Makes up to COMMAND_RETRIES attempts with a fixed sleep, labelled for example
      // "...CommandDispatcherJob.executeCommand(Restart)" for command Restart. Each attempt has
      // its own transaction, so a failed attempt commits nothing. A CmdNoopPropagateException that
      // reaches the catch is treated as a skip rather than an error.
      RetryUtils.executeWithRetryConstantSleep(
          String.format("%s.%s(%s)", CommandDispatcherJob.this.getClass().getName(), "executeCommand", args.commandName), COMMAND_RETRIES,
          new Callable<Void>() {
            @Override
            public Void call() throws Exception {
              executeCommand(args);
              return null;
            }
          });
    } catch (CmdNoopPropagateException e) {
      // NO-OP case: the command is skipped.
      LOG.info(String.format("Skipping scheduled command '%s' since it is a noop.", args.commandName));
    } catch (Exception e) {
      // Failures remaining after the retries are logged and swallowed; a null scheduleId formats
      // as "null" through %d.
      LOG.error(String.format("Failed to invoke command (%s) for schedule (%d)", args.commandName, args.scheduleId),
          e);
    }
  }

  /**
   * Runs one dispatch in its own transaction and always closes it. On any RuntimeException it
   * rolls back and rethrows, so the retry wrapper sees the failure and can try again.
   */
  private void executeCommand(JobArgs args) {
    final CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      dispatchCommand(em, args);
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }

  /**
   * Picks the target by precedence: host, then role, service and cluster, falling back to a global
   * command when none is set. The first non-null id wins, so arguments carrying both roleId and
   * serviceId dispatch a role command. A missing entity throws IllegalStateException, which fails
   * this attempt.
   */
  @VisibleForTesting
  DbCommand dispatchCommand(CmfEntityManager em, JobArgs args) {
    String cmdName = args.commandName;
    CmdArgs cmdArgs = args.commandArgs;

    DbCommand command;
    if (args.hostId != null) {
      LOG.debug("Invoking command '{}' on host '{}'", cmdName, args.hostId);
      DbHost host = em.findHost(args.hostId);
      if (host == null) {
        throw new IllegalStateException(String.format("Host (%d) not found", args.hostId));
      }
      command = om.executeHostCommand(em, host, cmdName, cmdArgs);
    } else if (args.roleId != null) {
      LOG.debug("Invoking command '{}' on role '{}'", cmdName, args.roleId);
      DbRole role = em.findRole(args.roleId);
      if (role == null) {
        throw new IllegalStateException(String.format("Role (%d) not found", args.roleId));
      }
      command = om.executeRoleCommand(em, role, cmdName, cmdArgs);
    } else if (args.serviceId != null) {
      LOG.debug("Invoking command '{}' on service '{}'", cmdName, args.serviceId);
      DbService service = em.findService(args.serviceId);
      if (service == null) {
        throw new IllegalStateException(String.format("Service (%d) not found", args.serviceId));
      }
      // Service commands need SvcCmdArgs; any other CmdArgs subtype fails here with
      // ClassCastException.
      command = om.executeServiceCmd(em, service, cmdName, (SvcCmdArgs) cmdArgs);
    } else if (args.clusterId != null) {
      LOG.debug("Invoking command '{}' on cluster '{}'", cmdName, args.clusterId);
      DbCluster cluster = em.findCluster(args.clusterId);
      if (cluster == null) {
        throw new IllegalStateException(String.format("Cluster (%d) not found", args.clusterId));
      }
      command = om.executeClusterCmd(em, cluster, cmdName, cmdArgs);
    } else {
      LOG.debug("Invoking global command '{}'", cmdName);
      command = om.executeGlobalCmd(em, cmdName, cmdArgs);
    }

    // Make sure the command record indicates the source schedule
    if (args.scheduleId != null) {
      // Looked up through this attempt's entity manager, because the schedule loaded in execute
      // belongs to one that is already closed.
      DbCommandSchedule schedule = em.findCommandSchedule(args.scheduleId);
      command.setSchedule(schedule);
    }
    return command;
  }

  /**
   * Stores the whole JobArgs as one JSON string, so any change to its JSON property names must
   * keep this method and getJobArgs compatible.
   */
  public static void storeJobArgs(JobArgs jobArgs, JobDataMap map) {
    map.put(COMMAND_DISPATCHER_ARGS, JsonUtil2.valueAsString(jobArgs));
  }

  /**
   * Any RuntimeException raised while parsing is caught in execute, which then skips the firing.
   */
  public static JobArgs getJobArgs(JobDataMap map) {
    return JsonUtil2.valueFromString(JobArgs.class, map.getString(COMMAND_DISPATCHER_ARGS));
  }

  /**
   * Field visibility ANY lets Jackson serialize the private final fields without getters;
   * deserialization goes through the JsonCreator constructor.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class JobArgs {
    private final String commandName;
    private final String scheduleName;
    private final String description;
    private final CmdArgs commandArgs;
    private final Long clusterId;
    private final Long serviceId;
    private final Long roleId;
    private final Long hostId;
    /**
     * A null scheduleId marks a job with no persisted schedule; execute then skips the version
     * check and fire-time update.
     */
    private final Long scheduleId;
    /**
     * Compared with the database schedule's version to detect jobs built from an older edit of the
     * schedule.
     */
    private final Long scheduleVersion;

    @JsonCreator
    public JobArgs(@JsonProperty("commandName") String commandName, @JsonProperty("scheduleName") String scheduleName,
                   @JsonProperty("description") String description, @JsonProperty("commandArgs") CmdArgs commandArgs,
                   @JsonProperty("clusterId") Long clusterId, @JsonProperty("serviceId") Long serviceId,
                   @JsonProperty("roleId") Long roleId, @JsonProperty("hostId") Long hostId,
                   @JsonProperty("scheduleId") Long scheduleId, @JsonProperty("scheduleVersion") Long scheduleVersion) {
      // commandName is the only required field; every id may be null, and a job with no target id
      // runs as a global command.
      Preconditions.checkNotNull(commandName);
      this.commandName = commandName;
      this.scheduleName = scheduleName;
      this.description = description;
      this.commandArgs = commandArgs;
      this.clusterId = clusterId;
      this.serviceId = serviceId;
      this.roleId = roleId;
      this.hostId = hostId;
      this.scheduleId = scheduleId;
      this.scheduleVersion = scheduleVersion;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      JobArgs other = (JobArgs) obj;
      // Two JobArgs are equal only when all ten fields match, with nulls equal to nulls and
      // commandArgs compared by its own equals.
      return Objects.equal(this.commandName, other.commandName)
          && Objects.equal(this.scheduleName, other.scheduleName)
          && Objects.equal(this.description, other.description)
          && Objects.equal(this.commandArgs, other.commandArgs)
          && Objects.equal(this.clusterId, other.clusterId)
          && Objects.equal(this.serviceId, other.serviceId)
          && Objects.equal(this.roleId, other.roleId)
          && Objects.equal(this.hostId, other.hostId)
          && Objects.equal(this.scheduleId, other.scheduleId)
          && Objects.equal(this.scheduleVersion, other.scheduleVersion);
    }

    @Override
    public int hashCode() {
      // Hashes the same ten fields that equals compares, keeping the two consistent.
      return Objects.hashCode(commandName,
          scheduleName,
          description,
          commandArgs,
          clusterId,
          serviceId,
          roleId,
          hostId,
          scheduleId,
          scheduleVersion);
    }

    @Override
    public String toString() {
      // execute logs this form when a schedule state update fails before the schedule was loaded.
      return MoreObjects.toStringHelper(this)
          .add("commandName", commandName)
          .add("scheduleName", scheduleName)
          .add("description", description)
          .add("commandArgs", commandArgs)
          .add("clusterId", clusterId)
          .add("serviceId", serviceId)
          .add("roleId", roleId)
          .add("hostId", hostId)
          .add("scheduleId", scheduleId)
          .add("scheduleVersion", scheduleVersion)
          .toString();
    }
  }
}
