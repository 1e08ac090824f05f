package com.wellerix.api.dao.impl.snapshots;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiSnapshotCommand;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotSchedule;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Abstract handler for snapshot policy operations. Provides service-specific information needed
 * to drive the CRUD operations through CMF's command infrastructure.
 */
public abstract class SnapshotPolicyHandler {

  /**
   * Snapshots made by a policy are named with this prefix plus the policy id, for example
   * "cm-auto-" plus id 42 gives "cm-auto-42".
   */
  private static final String SCHEDULED_SNAPSHOTS_PREFIX = "cm-auto-";
  /**
   * This is the lowest API version that supports snapshot policies. The HBase handler raises it
   * for S3 storage.
   */
  protected static final int SNAPSHOT_POLICY_MIN_API_VERSION = 6;

  /**
   * Keys must equal the values returned by DbService.getServiceType(). Each handler is a single
   * shared stateless instance.
   */
  private static final Map<String, SnapshotPolicyHandler> HANDLERS =
      ImmutableMap.<String, SnapshotPolicyHandler>builder()
          .put("HBASE", new HBaseSnapshotPolicyHandler())
          .put("HDFS", new HdfsSnapshotPolicyHandler())
          .build();

  /**
   * Returns an implementation of the snapshot policy handler appropriate for the given
   * service instance. The service type also imposes requirements on the min CDH version
   * of the service. Currently, HBase requires CDH >= 4.0.0, while HDFS requires CDH >= 5.0.0.
   * The method checks for these requirements, and will throw an error if the requirements
   * are not met.
   *
   * @param service The service to create the handler for.
   * @return A SnapshotPolicyHandler implementation for the given service instance.
   */
  public static SnapshotPolicyHandler getHandler(DbService service) {
    // An unknown service type is rejected before any version check, so isSupported and this method
    // must list the same types and CDH minimums.
    SnapshotPolicyHandler handler = HANDLERS.get(service.getServiceType());
    Preconditions.checkArgument(handler != null,
        "Snapshot policies not supported for service %s, type %s.",
        service.getName(), service.getServiceType());

    if ("HBASE".equals(service.getServiceType())) {
      Preconditions.checkArgument(service.getServiceVersion().atLeast(CdhReleases.CDH4_0_0),
          "CDH version for HBase service '%s' is lower than 4.", service.getName());

    } else if ("HDFS".equals(service.getServiceType())) {
      Preconditions.checkArgument(service.getServiceVersion().atLeast(CdhReleases.CDH5_0_0),
          "CDH version for HDFS service '%s' is lower than 5.", service.getName());
    }
    return handler;
  }

  // Returns a snapshot policy's prefix.
  public static String getSnapshotPrefix(DbSnapshotPolicy policy) {
    // The prefix depends only on the policy id, so it stays the same across runs and lets each run
    // find the snapshots it made before.
    return SCHEDULED_SNAPSHOTS_PREFIX + policy.getPolicyId();
  }

  /** Returns the name of the command for the given service. */
  public abstract String getCommandName();

  /**
   * Deserializes the given service args string into the API model.
   *
   * @param serializedSvcArgs The JSON-serialized service args.
   * @param policy A policy to apply the deserialized args to.
   */
  public abstract void deserializeApiServiceArgs(String serializedSvcArgs,
      ApiSnapshotPolicy policy);

  /**
   * Returns a JSON-serialized version of the snapshot policy's service-specific arguments.
   *
   * @param policy The snapshot policy.
   * @return The serialized service args.
   */
  public abstract String serializeApiServiceArgs(ApiSnapshotPolicy policy);

  /**
   * Creates the command arguments to execute the given policy.
   *
   * @param policy A snapshot policy.
   * @return Command arguments.
   */
  public ScheduledSnapshotsCmdArgs createCmdArgsFromPolicy(DbSnapshotPolicy policy) {
    // Service-specific arguments are built first, and the common fields are then set on top of
    // them.
    ScheduledSnapshotsCmdArgs args =
        createServiceCmdArgs(policy.getService(), policy.getEntitiesToSnapshot());
    args.setAlertConfig(new CmdAlertConfig(policy.getAlertOnStart(),
        policy.getAlertOnSuccess(), policy.getAlertOnFail(), policy.getAlertOnAbort()));
    args.setPolicyId(policy.getPolicyId());
    args.setSnapshotPrefix(getSnapshotPrefix(policy));

    // All five frequencies are always added, each with the retention count stored on the policy. A
    // frequency the policy does not use is still sent with its stored count.
    List<SnapshotSchedule> schedules = Lists.newArrayList();
    schedules.add(new SnapshotSchedule(SnapshotScheduleFreq.HOURLY,
        policy.getHourlySnapshots()));
    schedules.add(new SnapshotSchedule(SnapshotScheduleFreq.DAILY,
        policy.getDailySnapshots()));
    schedules.add(new SnapshotSchedule(SnapshotScheduleFreq.WEEKLY,
        policy.getWeeklySnapshots()));
    schedules.add(new SnapshotSchedule(SnapshotScheduleFreq.MONTHLY,
        policy.getMonthlySnapshots()));
    schedules.add(new SnapshotSchedule(SnapshotScheduleFreq.YEARLY,
        policy.getYearlySnapshots()));
    args.setSnapshotSchedules(schedules);
    return args;
  }

  /**
   * Creates service-specific command arguments for the given policy.
   *
   * @param service The service instance this policy is for.
   * @param serializedSvcArgs The JSON-serialized service-specific arguments.
   * @return Command arguments.
   */
  protected abstract ScheduledSnapshotsCmdArgs createServiceCmdArgs(DbService service,
      String serializedSvcArgs);

  /**
   * Creates the result for the CM command from an CMF command.
   *
   * @param resultFile The JSON file with the command result.
   * @param apiCmd The CM command.
   * @param view The view to fill the command with.
   */
  public abstract void createCmdResult(File resultFile, ApiSnapshotCommand apiCmd, DataView view);

  /**
   * Checks whether a policy update is valid or not. For example, services can disallow certain
   * values for some policy fields.
   *
   * @param policy The policy.
   * @param oldApiServiceArgs The old policy's service-specific arguments.
   */
  public void checkPolicyUpdate(ApiSnapshotPolicy policy, String oldApiServiceArgs) {
  }

  /**
   * Returns the minimum API version required for the given policy.
   */
  public int getMinimumApiVersion(DbSnapshotPolicy policy) {
    // By default every policy needs only the base version. Subclasses raise it for features added
    // later.
    return SNAPSHOT_POLICY_MIN_API_VERSION;
  }

  /**
   * Checks whether snapshot policies are supported for the given service. Services that don't
   * support snapshot policies will throw in getHandler().
   */
  public static boolean isSupported(DbService service) {
    // These checks must mirror getHandler, so that a service reported as supported never fails
    // there.
    if ("HBASE".equals(service.getServiceType())
          && service.getServiceVersion().atLeast(CdhReleases.CDH4_0_0)) {
      return true;
    }
    if ("HDFS".equals(service.getServiceType())
        && service.getServiceVersion().atLeast(CdhReleases.CDH5_0_0)) {
      return true;
    }
    return false;
  }
}
