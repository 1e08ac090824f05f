/*
 * Schedules the periodic eviction of old audit records from SCM configuration. Timing comes from
 * the schedule and frequency parameters. Each run gets AuditEvictorCmdArgs holding a record count
 * and a cutoff time derived from the records' lifetime in days. getParamsToTrack lists the four
 * parameters these methods read. setCommandStartTime sets no start time: it writes the default
 * lifetime into configuration when none is set, so the later cutoff calculation has a value to
 * read.
 */
package com.wellerix.cmf.command;

import static com.wellerix.cmf.service.scm.ScmHandler.getScmConfigValue;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandSchedule;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * An instance of CommandScheduler which is responsible for scheduling audit
 * records evictions.
 */

public class AuditEvictCommandScheduler implements CommandScheduler {

  /**
   * Returned by every call of getCommandStartTime, regardless of configuration.
   */
  @VisibleForTesting
  static final Instant DEFAULT_AUDIT_EVICTOR_SCHEDULE_START_TIME =
      Instant.parse("2012-10-21T02:00:00");

  // default life time of audit records
  static final Long DEFAULT_AUDIT_RECORDS_LIFE_TIME = 720L;

  private final ServiceDataProvider sdp;

  AuditEvictCommandScheduler(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  @Override
  public Set<ParamSpec<?>> getParamsToTrack() {
    return ImmutableSet.<ParamSpec<?>> of(
          ScmParams.AUDIT_RECORDS_EVICT_FREQUENCY,
          ScmParams.AUDIT_RECORDS_EVICT_NO_OF_RECORDS,
          ScmParams.AUDIT_RECORDS_EVICT_SCHEDULE,
          ScmParams.AUDIT_RECORDS_LIFE_TIME);
  }

  @Override
  public CommandSchedule getCommandSchedule(CmfEntityManager cmfEM) {
      CommandSchedule cs = getScmConfigValue(
          ScmParams.AUDIT_RECORDS_EVICT_SCHEDULE, cmfEM.getScmConfigProvider());
      // The schedule object read from config is changed in place, so its repeat interval always
      // follows the frequency parameter.
      cs.setRepeatInterval
          (getScmConfigValue(ScmParams.AUDIT_RECORDS_EVICT_FREQUENCY,
                cmfEM.getScmConfigProvider()));
      return cs;
  }

  @Override
  public Instant getCommandStartTime(CmfEntityManager cmfEM) {
    return DEFAULT_AUDIT_EVICTOR_SCHEDULE_START_TIME;
  }

  @Override
  public CmdArgs getCmdArgs(CmfEntityManager cmfEM) {
    // get the parameters from Scm config
    long noOfRecords = getScmConfigValue(ScmParams.AUDIT_RECORDS_EVICT_NO_OF_RECORDS,
        cmfEM.getScmConfigProvider());

    // The cutoff is now minus the lifetime in whole days. With the default of 720 days, a run at
    // instant T passes T minus 720 days, stored as epoch milliseconds.
    Instant recordsOlderThanDate =
        new Instant().minus(Duration.standardDays(
             getScmConfigValue(ScmParams.AUDIT_RECORDS_LIFE_TIME,
                 cmfEM.getScmConfigProvider())));

    AuditEvictorCmdArgs args = new AuditEvictorCmdArgs();
    args.setNoOfRecords(noOfRecords);
    args.setRecordsOlderThanDate(recordsOlderThanDate.getMillis());

    return args;
  }

  @Override
  public void setCommandStartTime(CmfEntityManager cmfEM) {
    OperationsManager om = sdp.getOperationsManager();
    Long recordsOlderThanDate = getScmConfigValue(ScmParams.AUDIT_RECORDS_LIFE_TIME,
      cmfEM.getScmConfigProvider());

    // if the life time parameter is not set, initialize it to the default
    if (recordsOlderThanDate == null) {
      // The config change is opened with a description before the value is written.
      om.beginConfigWork(cmfEM, "Initialized audit records evictor schedule");
      String defaultEvictLifeTime =
          ScmParams.AUDIT_RECORDS_LIFE_TIME.toConfigFileString(DEFAULT_AUDIT_RECORDS_LIFE_TIME);

      // The default is first converted to the parameter's config-file string form, then written to
      // the SCM config container.
      om.setConfigUnsafe(cmfEM,
          ScmParams.AUDIT_RECORDS_LIFE_TIME,
          defaultEvictLifeTime,
          null,
          null,
          null,
          cmfEM.getScmConfigProvider().getConfigContainer(),
          null);
    }
  }

}
