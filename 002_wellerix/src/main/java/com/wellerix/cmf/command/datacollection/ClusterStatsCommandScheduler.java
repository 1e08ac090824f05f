package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandScheduler;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandSchedule;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MathUtil;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.joda.time.Instant;
import org.joda.time.Minutes;
import org.joda.time.ReadableDuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CommandScheduler} for the ClusterStats bundle used for stats
 * collection.
 */
public class ClusterStatsCommandScheduler implements CommandScheduler {
  /**
   * Supplies the license key or CM GUID at run time, and writes the initial start time for the
   * stats collection command.
   */
  private final ServiceDataProvider sdp;

  private static final Logger LOG = LoggerFactory
      .getLogger(ClusterStatsCommandScheduler.class);

  /**
   * The earliest time for the Cluster Stat bundle collection.
   */
  @VisibleForTesting
  static final Instant EARLIEST_SCHEDULED_CLUSTER_STATS_TIME = Instant
      .parse("2012-10-21T02:00:00");

  /**
   * Time offset of back to back jobs. This is used to figure out the
   * slot in which a UUID schedules its bundles.
   */
  @VisibleForTesting
  static final ReadableDuration SCHEDULED_CLUSTER_STATS_OFFSET = Minutes
      .minutes(10).toStandardDuration();

  /**
   * Number of bundle time slots. The hashCode modulo the number of time
   * slots picks the time slot used to schedule bundles.
   */
  @VisibleForTesting
  static final int NUMBER_OF_SCHEDULED_CLUSTER_STATS_OFFSETS = 19;

  /**
   * Number of bundle time slots for unlicensed installations.
   */
  @VisibleForTesting
  static final int NUMBER_OF_SCHEDULED_CLUSTER_STATS_OFFSETS_FREE = 1008;

  ClusterStatsCommandScheduler(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  @Override
  public Set<ParamSpec<?>> getParamsToTrack() {
    return ImmutableSet.of(ScmParams.CLUSTER_STATS_SCHEDULE,
        ScmParams.CLUSTER_STATS_START_TIME,
        ScmParams.CLUSTER_STATS_DEFAULT_SIZE_MB);
  }

  @Override
  public CommandSchedule getCommandSchedule(CmfEntityManager cmfEM) {
    return ScmHandler.getScmConfigValue(ScmParams.CLUSTER_STATS_SCHEDULE,
        cmfEM.getScmConfigProvider());
  }

  @Override
  public Instant getCommandStartTime(CmfEntityManager cmfEM) {
    return ScmHandler.getScmConfigValue(ScmParams.CLUSTER_STATS_START_TIME,
        cmfEM.getScmConfigProvider());
  }

  @Override
  public CmdArgs getCmdArgs(CmfEntityManager cmfEM) {

    // The license UUID is the key when a license exists. Otherwise the key stays null and the
    // install is treated as free.
    String licenseKey = null;

    if (LicenseData.getLicense() != null) {
      licenseKey = LicenseData.getLicense().getUUID().toString();
    }

    boolean free = Strings.isNullOrEmpty(licenseKey);

    // A free install sends the CM GUID in place of a license key, so the bundle still carries a
    // stable identifier.
    if (free) {
      LOG.info("No license - using free bundle settings");
      licenseKey = sdp.getScmDbValueStore().getCMGUID();
    }

    boolean phoneHome = ScmHandler.getScmConfigValue(
        ScmParams.PHONE_HOME, cmfEM.getScmConfigProvider());
    long bundleSize = ScmHandler.getScmConfigValue(
        ScmParams.CLUSTER_STATS_DEFAULT_SIZE_MB, cmfEM.getScmConfigProvider());

    GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    args.setLicenseKey(licenseKey);
    // Converts MB to bytes and caps it at 10 GiB. For example, 20480 MB becomes 21,474,836,480
    // bytes and is cut to 10,737,418,240. The long literal keeps the cap from overflowing int.
    args.setBundleSizeBytes(Math.min(bundleSize * 1024 * 1024,
        10 * 1024 * 1024 * 1024l));
    args.setTicketNumber("");
    args.setComments("");
    args.setPhoneHome(phoneHome);
    args.setFree(free); // Can indicate in the bundle that it is a free user

    return args;
  }

  @Override
  public void setCommandStartTime(CmfEntityManager cmfEM) {

    OperationsManager om = sdp.getOperationsManager();

    Instant startTime = ScmHandler.getScmConfigValue(
        ScmParams.CLUSTER_STATS_START_TIME, cmfEM.getScmConfigProvider());
    // The default is written only when no start time is configured, so an existing or user-set
    // value is never replaced.
    if (startTime == null) {
      om.beginConfigWork(cmfEM, "Initialized diagnostic data schedule");

      // Set the time the first time we go through.
      String defaultStart = ScmParams.CLUSTER_STATS_START_TIME
          .toConfigFileString(getDefaultClusterStatsTime(
              sdp.getScmDbValueStore().getCMGUID(),
              VersionData.ProductType.ENTERPRISE));
      // The start time is stored as its config file string and derived from the CM GUID, so it
      // stays the same across restarts.
      om.setConfigUnsafe(cmfEM, ScmParams.CLUSTER_STATS_START_TIME,
          defaultStart, null, null, null, cmfEM.getScmConfigProvider()
              .getConfigContainer(), null);
    }
  }

  /**
   * Get the time to run the diagnostic data bundle.
   */
  static Instant getDefaultClusterStatsTime(Object guid,
      VersionData.ProductType product) {

    // The 19-slot count is used here for every product type.
    return getDefaultClusterStatsTime(guid,
        NUMBER_OF_SCHEDULED_CLUSTER_STATS_OFFSETS);

  }

  /**
   * Really a helper method that can take in different # of offsets to set the
   * start time.
   */
  private static Instant getDefaultClusterStatsTime(Object guid,
      int totalOffsets) {
    // The hash picks one of totalOffsets ten-minute slots after the earliest time, which spreads
    // installs apart. For example, a hash of 45 gives 45 % 19 = 7, so 02:00 + 70 min = 03:10. The
    // last slot, 18, starts at 05:00.
    int offsetsToAdd;
    if (guid != null) {
      // The absolute value keeps the remainder from going negative, which would give a time before
      // the earliest slot.
      int hashCode = MathUtil.safeAbs(guid.hashCode());
      offsetsToAdd = hashCode % totalOffsets;
    } else {
      // With no GUID the schedule uses slot 0, the earliest time.
      offsetsToAdd = 0;
    }
    return EARLIEST_SCHEDULED_CLUSTER_STATS_TIME.withDurationAdded(
        SCHEDULED_CLUSTER_STATS_OFFSET, offsetsToAdd);
  }
}
