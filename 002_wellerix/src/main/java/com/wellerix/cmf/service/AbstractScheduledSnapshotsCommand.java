package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotSchedule;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;
import org.joda.time.Instant;

/**
 * Abstract base class for the scheduled snapshot commands.
 *
 */
public abstract class AbstractScheduledSnapshotsCommand extends AbstractServiceCmdWorkCommand<ScheduledSnapshotsCmdArgs> {

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    CONFLICT("message.command.service.scheduledSnapshots.conflict", 1),
    FAILURE("message.command.service.scheduledSnapshots.failure", 1),
    HELP("message.command.service.scheduledSnapshots.help", 0),
    SKIPPED("message.command.service.scheduledSnapshots.skipped", 1),
    SUCCESS("message.command.service.scheduledSnapshots.success", 1);
    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  @VisibleForTesting
  public static final String PROCESS_NAME_BASE_PREFIX = "scheduled-snapshots-";

  private final String cmdName;
  private final CommandEventCode cmdEventCode;
  private final String scriptPath;
  private final String processNameBase;
  private final StringParamSpec userParamSpec;
  private final StringParamSpec groupParamSpec;
  private final String mainRoleType;

  public AbstractScheduledSnapshotsCommand(ServiceHandler sh,
      ServiceDataProvider sdp,
      String cmdName, CommandEventCode cmdEventCode,
      String scriptPath, StringParamSpec userParamSpec, StringParamSpec groupParamSpec,
      String mainRoleType) {
    super(sdp);
    this.cmdName = cmdName;
    this.cmdEventCode = cmdEventCode;
    this.scriptPath = scriptPath;
    // The process name base is the fixed prefix followed by the service type, giving one name per
    // service type.
    this.processNameBase = PROCESS_NAME_BASE_PREFIX + sh.getServiceType();
    this.userParamSpec = userParamSpec;
    this.groupParamSpec = groupParamSpec;
    this.mainRoleType = mainRoleType;
  }

  /**
   * Gets the reason an unavailable service cannot run a particular scheduled snapshot command.
   */
  protected abstract MessageWithArgs getUnavailableMessage(DbService service);

  @Override
  public final String getName() {
    return cmdName;
  }

  @Override
  public final CommandEventCode getCommandEventCode() {
    return cmdEventCode;
  }

  @Override
  protected final MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Do not fail if service is unavailable, the failure should be done during work creation.
    return null;
  }

  @Override
  public final boolean isExclusive() {
    return false;
  }

  @Override
  public final CmdWork constructWork(DbService service, ScheduledSnapshotsCmdArgs args)
          throws CmdNoopPropagateException {
    String policyName = getPolicyName(args.getPolicyId());
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    Set<SnapshotScheduleFreq> schedules = null;
    // Runs without a scheduled time leave schedules null, which generateCmdLineArgs turns into
    // "false" for every schedule so no snapshot is created.
    if (args.getScheduledTime() != null) {
      DbSnapshotPolicy policy = em.getSnapshotPolicyDao().findSnapshotPolicyByPolicyId(args.getPolicyId());
      Preconditions.checkState(policy != null);

      // Get a list of types to snapshot based on user-configured timings and the actual timestamp when this command
      // was selected to run. If the list is empty, this command will be skipped. See getSchedulesToCreate() method
      // for details on scheduling decision.
      schedules = getSchedulesToCreate(policy, args.getScheduledTime());
      if (CollectionUtils.isEmpty(schedules)) {
        throw new CmdNoopPropagateException(MessageWithArgs.of(I18nKeys.SKIPPED, policyName));
      }
    }

    // The role check comes after the skip check, so a non-matching minute skips the run even when
    // no target role exists.
    DbRole role = CommandUtils.findTargetRole(service, mainRoleType);
    if (role == null) {
        throw new CmdWorkCreationException(getUnavailableMessage(service));
    }

    // Another active run of this same command for the same policy ID fails work creation instead
    // of running alongside it.
    if (hasConflictingCommands(em, service, args.getPolicyId())) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.CONFLICT, policyName));
    }

    List<String> scriptArgs = generateCmdLineArgs(service, args, schedules);
    return constructWorkImpl(role, args, scriptPath, scriptArgs, processNameBase,
        userParamSpec, groupParamSpec, MessageWithArgs.of(I18nKeys.HELP));
  }

  protected ScheduledSnapshotsCmdWork constructWorkImpl(DbRole role,
      ScheduledSnapshotsCmdArgs cmdArgs, String scriptPath,
      List<String> scriptArgs, String processNameBase,
      StringParamSpec userParamSpec, StringParamSpec groupParamSpec, MessageWithArgs description) {
    return new ScheduledSnapshotsCmdWork(role, scriptPath, scriptArgs, processNameBase,
        userParamSpec, groupParamSpec, description);
  }

  @Override
  protected final String getMsgKeyInfix() {
    return "service.scheduledSnapshots";
  }

  @Override
  protected final List<String> getSuccessMsgArgs(
      DbService target, ScheduledSnapshotsCmdArgs args) {
    return ImmutableList.of(getPolicyName(args.getPolicyId()));
  }

  @Override
  protected final List<String> getFailureMsgArgs(
      DbService target, ScheduledSnapshotsCmdArgs args) {
    return ImmutableList.of(getPolicyName(args.getPolicyId()));
  }

  protected String getRemoteSnapshotDir(DbService service) {
    // Override if remote snapshots are available for this service.
    throw new UnsupportedOperationException(String.format("Remote snapshots not supported for service '%s'.",
        service.getDisplayName()));
  }

  private String getPolicyName(String policyId) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // A policy ID with no stored policy throws a NullPointerException here.
    return em.getSnapshotPolicyDao().findSnapshotPolicyByPolicyId(policyId).getName();
  }

  /**
   * Finds out the schedules to create, given the snapshot policy at the time it's run (rather than when the
   * command is submitted) and the scheduled time as recorded by the scheduler subsystem.
   *
   * <p> Only the minute of the timestamp is compared; seconds are ignored. If this time differs from a
   * particular snapshot schedule minute, then that schedule should not run. If the time == the schedule minute,
   * then any subsequent schedules that occur earlier in the hierarchy (hours, days, months) should also run.
   */
  @VisibleForTesting
  static Set<SnapshotScheduleFreq> getSchedulesToCreate(DbSnapshotPolicy policy, Instant time) {
    // find out what schedules match the time exactly
    Set<SnapshotScheduleFreq> schedules = getAllPolicySchedulesForTime(policy, time);
    if (schedules.isEmpty()) {
      // nothing to run
      return schedules;
    }

    // if the schedule matches the time, but has a snapshot amount of zero, then remove it such that
    // the empty snapshots aren't created.
    if (policy.getHourlySnapshots() == 0) {
      schedules.remove(SnapshotScheduleFreq.HOURLY);
    }
    if (policy.getDailySnapshots() == 0) {
      schedules.remove(SnapshotScheduleFreq.DAILY);
    }
    if (policy.getWeeklySnapshots() == 0) {
      schedules.remove(SnapshotScheduleFreq.WEEKLY);
    }
    if (policy.getMonthlySnapshots() == 0) {
      schedules.remove(SnapshotScheduleFreq.MONTHLY);
    }
    if (policy.getYearlySnapshots() == 0) {
      schedules.remove(SnapshotScheduleFreq.YEARLY);
    }
    return schedules;
  }

  @VisibleForTesting
  static Set<SnapshotScheduleFreq> getAllPolicySchedulesForTime(DbSnapshotPolicy policy, Instant time) {
    EnumSet<SnapshotScheduleFreq> result = EnumSet.noneOf(SnapshotScheduleFreq.class);
    DateTime dateTime = time.toDateTime();

    // minute: if not the right minute, then nothing to run
    if (policy.getMinuteOfHour() != dateTime.getMinuteOfHour()) {
      return result;
    }

    // hour: if a list of hours is set, run hourly only for those hours, otherwise run.
    int hour = dateTime.getHourOfDay();
    List<Byte> policyHoursList = policy.getHoursForHourlySnapshots();
    // An empty hours list means hourly snapshots run in every hour; otherwise only in the listed
    // hours, compared as bytes.
    if (!policyHoursList.isEmpty()) {
      if (policyHoursList.contains((byte) hour)) {
        result.add(SnapshotScheduleFreq.HOURLY);
      }
    } else {
      result.add(SnapshotScheduleFreq.HOURLY);
    }

    // day: if not the right hour of day, then nothing (except hour) to run
    if (policy.getHourOfDay() != hour) {
      return result;
    }
    result.add(SnapshotScheduleFreq.DAILY);

    // day of week: the policy uses 1 -> 7 = SUN -> SAT, Joda uses 1 -> 7 = MON -> SUN.
    if (policy.getDayOfWeek() == dateTime.getDayOfWeek() % 7 + 1) {
      result.add(SnapshotScheduleFreq.WEEKLY);
    }

    // day of month: values <= 0 count back from the last day of the month.
    int policyDayOfMonth = policy.getDayOfMonth();
    if (policyDayOfMonth <= 0) {
      // Get last day of a month.
      policyDayOfMonth += dateTime.getChronology().dayOfMonth().getMaximumValue(dateTime.getMillis());
    }
    if (policyDayOfMonth == dateTime.getDayOfMonth()) {
      result.add(SnapshotScheduleFreq.MONTHLY);

      // month of year: 1 -> 12 = JAN -> DEC
      if (dateTime.getMonthOfYear() == policy.getMonthOfYear()) {
        result.add(SnapshotScheduleFreq.YEARLY);
      }
      return result;
    }

    return result;
  }

  private List<String> generateCmdLineArgs(
      DbService service, ScheduledSnapshotsCmdArgs cmdArgs, Set<SnapshotScheduleFreq> creationSchedules) {
    Preconditions.checkArgument(cmdArgs.getSnapshotPrefix() != null,
        "Snapshot prefix not specified in scheduled snapshot command args.");
    Preconditions.checkArgument(!CollectionUtils.isEmpty(cmdArgs.getEntitiesToSnapshot()),
        "No entities to snapshot for scheduled snapshots command.");
    ImmutableList.Builder<String> ret = ImmutableList.builder();
    // Remote runs put "-r" and the remote directory first; services without remote support throw
    // from getRemoteSnapshotDir.
    if (cmdArgs.isRemote()) {
      ret.add("-r");
      ret.add(getRemoteSnapshotDir(service));
    }
    ret.add("-p");
    ret.add(cmdArgs.getSnapshotPrefix());
    for (SnapshotSchedule s : cmdArgs.getSnapshotSchedules()) {
      // Each configured schedule is always passed with its retention count; only the trailing flag
      // says whether to create a snapshot now, e.g. "DAILY,7,true".
      boolean createSnapshot = creationSchedules != null
          && creationSchedules.contains(s.snapshotScheduleFreq);
      ret.add("-s");
      ret.add(s.snapshotScheduleFreq.name() + ","
          + s.maxSnapshotsToRetain + ","
          + createSnapshot);
    }
    // Entity names follow all the options as positional arguments; an empty list is rejected
    // above.
    for (String e : cmdArgs.getEntitiesToSnapshot()) {
      ret.add(e);
    }
    return ret.build();
  }

  private boolean hasConflictingCommands(CmfEntityManager em, DbService service, String policyId) {
    List<DbCommand> activeCmds = em.getCommandDao().getServiceCommands(service, getName(), true, true);
    for (DbCommand activeCmd : activeCmds) {
      // The cast assumes every command returned under this name stores ScheduledSnapshotsCmdArgs.
      ScheduledSnapshotsCmdArgs activeCmdArgs
          = (ScheduledSnapshotsCmdArgs) CommandUtils.getCmdArguments(activeCmd);
      if (activeCmdArgs.getPolicyId().equals(policyId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }
}
