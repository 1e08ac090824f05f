/*
 * Tests how a CommandScheduleListener wrapping GlobalCollectHostStatisticsCommand reacts to SCM
 * config changes for the cluster stats schedule, start time and size. For each case it checks
 * which remove and add calls reach the mocked ScheduleManager for the schedule named
 * "global-collect-host-statistics". before() wires fresh mocks so the data provider returns the
 * schedule manager and a feature manager. runListener then builds a mocked SCM config provider and
 * a change set and fires onConfigUpdate. A final test checks the default cluster stats time that
 * ClusterStatsCommandScheduler returns for several license values.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.service.CommandSchedule;
import com.wellerix.cmf.service.CommandScheduleListener;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests how cluster statistics schedules react to config updates.
 */
public class ScheduledClusterStatsConfigUpdateListenerTest extends LicenseBaseTest {

  private ServiceDataProvider sdp;
  private ScheduleManager sm;
  /**
   * The listener under test, wrapping the real command.
   */
  private CommandScheduleListener scsul;
  /**
   * Answers schedule lookups and hands out the SCM config provider set up by runListener.
   */
  private CmfEntityManager cmfEM;

  /**
   * Runs before each test, so verify counts never carry over between tests.
   */
  @Before
  public void before() {
    this.sdp = mock(ServiceDataProvider.class);
    this.sm = mock(ScheduleManager.class);
    when(this.sdp.getScheduleManager()).thenReturn(this.sm);
    FeatureManager fm = mock(FeatureManager.class);
    when(this.sdp.getFeatureManager()).thenReturn(fm);
    this.cmfEM = mock(CmfEntityManager.class);
    // A real command built on the mocked data provider, so only the listener's scheduling logic is
    // exercised.
    GlobalCollectHostStatisticsCommand cmd = new GlobalCollectHostStatisticsCommand(this.sdp);
    this.scsul = new CommandScheduleListener(cmd, this.sdp);
  }

  /**
   * With no existing schedule, a WEEKLY setting is expected to add one.
   */
  @Test
  public void testTriggerCreatesSchedule() {
    when(this.cmfEM.findCommandSchedulesByName("global-collect-host-statistics"))
        .thenReturn(ImmutableList.<DbCommandSchedule>of());
    runListener(this.cmfEM, this.scsul, CommandSchedule.WEEKLY, Instant.now(), 100L);
    verify(this.sm).addCommandSchedule(any(CmfEntityManager.class), any(DbCommandSchedule.class));
  }

  /**
   * When a schedule already exists, the old one is expected to be removed and a new one added.
   */
  @Test
  public void testTriggerUpdatesSchedule() {
    DbCommandSchedule oldSched = mock(DbCommandSchedule.class);
    when(this.cmfEM.findCommandSchedulesByName("global-collect-host-statistics"))
        .thenReturn(ImmutableList.of(oldSched));
    runListener(this.cmfEM, this.scsul, CommandSchedule.WEEKLY, Instant.now(), 100L);
    verify(this.sm).removeCommandSchedule(this.cmfEM, oldSched);
    verify(this.sm).addCommandSchedule(any(CmfEntityManager.class), any(DbCommandSchedule.class));
  }

  /**
   * A NEVER setting is expected to remove the existing schedule and add nothing.
   */
  @Test
  public void testTriggerDeletesSchedule() {
    DbCommandSchedule oldSched = mock(DbCommandSchedule.class);
    when(this.cmfEM.findCommandSchedulesByName("global-collect-host-statistics"))
        .thenReturn(ImmutableList.of(oldSched));
    runListener(this.cmfEM, this.scsul, CommandSchedule.NEVER, Instant.now(), 100L);
    verify(this.sm).removeCommandSchedule(this.cmfEM, oldSched);
    verify(this.sm, never()).addCommandSchedule(any(CmfEntityManager.class), any(DbCommandSchedule.class));
  }

  @Test
  public void testTriggerOnlyRunsWhenNecessary() {
    // pass an empty multimap and verify that we do not attempt to modify any schedules based on it.
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    scsul.onConfigUpdate(this.cmfEM, configChanges);
    // The listener must stop before it even looks up schedules when nothing changed.
    verify(this.cmfEM, never()).findCommandSchedulesByName(anyString());
    verify(this.sm, never()).removeCommandSchedule(any(CmfEntityManager.class), any(DbCommandSchedule.class));
    verify(this.sm, never()).addCommandSchedule(any(CmfEntityManager.class), any(DbCommandSchedule.class));
  }

  /**
   * The cmfEM parameter shadows the field, and the listener sees only what is stubbed on this
   * argument.
   */
  private void runListener(CmfEntityManager cmfEM, CommandScheduleListener listener, CommandSchedule schedule,
      Instant start, long size) {
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    DbConfigContainerConfigProvider provider = mock(DbConfigContainerConfigProvider.class);
    // The provider's config map uses each param's template name as the key and its config-file
    // string as the value, so the listener can read schedule, start time and size from it.
    Mockito.when(
        provider.getConfigContainerConfigsMap()
    ).thenReturn(
        ImmutableMap.<String, String>of(
            ScmParams.CLUSTER_STATS_SCHEDULE.getTemplateName(), schedule.name(),
            ScmParams.CLUSTER_STATS_START_TIME.getTemplateName(), ScmParams.CLUSTER_STATS_START_TIME.toConfigFileString(start),
            ScmParams.CLUSTER_STATS_DEFAULT_SIZE_MB.getTemplateName(), ScmParams.CLUSTER_STATS_DEFAULT_SIZE_MB.toConfigFileString(size)));
    DbConfigContainer configContainer = mock(DbConfigContainer.class);
    // The container reports type SCM, matching the SCM provider that the entity manager returns
    // below.
    when(configContainer.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);
    when(provider.getConfigContainer()).thenReturn(configContainer);
    when(cmfEM.getScmConfigProvider()).thenReturn(provider);
    DbConfig startConfig = mock(DbConfig.class);
    DbConfig scheduleConfig = mock(DbConfig.class);
    DbConfig sizeConfig = mock(DbConfig.class);
    // Each change has a null old value and a mock new config, and one change per param makes the
    // multimap non-empty, unlike the empty-map test.
    configChanges.put(ScmParams.CLUSTER_STATS_START_TIME, new ConfigChange(ScmParams.CLUSTER_STATS_START_TIME, null, startConfig));
    configChanges.put(ScmParams.CLUSTER_STATS_SCHEDULE, new ConfigChange(ScmParams.CLUSTER_STATS_SCHEDULE, null, scheduleConfig));
    configChanges.put(ScmParams.CLUSTER_STATS_DEFAULT_SIZE_MB, new ConfigChange(ScmParams.CLUSTER_STATS_DEFAULT_SIZE_MB, null, sizeConfig));
    listener.onConfigUpdate(cmfEM, configChanges);
  }

  /**
   * A license value of 0 gives exactly the earliest time and 18 gives three hours after it; a
   * negative value must still land strictly after the earliest time.
   */
  @Test
  public void clusterStatsDefaultTimeRange() {
    Integer earliestLicense = new Integer(0);
    assertEquals(ClusterStatsCommandScheduler.EARLIEST_SCHEDULED_CLUSTER_STATS_TIME,
        ClusterStatsCommandScheduler.getDefaultClusterStatsTime(earliestLicense, VersionData.ProductType.ENTERPRISE));

    Integer latestLicense = new Integer(18);
    assertEquals(ClusterStatsCommandScheduler.EARLIEST_SCHEDULED_CLUSTER_STATS_TIME.plus(Duration.standardHours(3)),
        ClusterStatsCommandScheduler.getDefaultClusterStatsTime(latestLicense, VersionData.ProductType.ENTERPRISE));

    Integer negativeLicense = new Integer(-5);
    assertTrue(ClusterStatsCommandScheduler.EARLIEST_SCHEDULED_CLUSTER_STATS_TIME
            .isBefore(ClusterStatsCommandScheduler
                .getDefaultClusterStatsTime(negativeLicense, VersionData.ProductType.ENTERPRISE)));
  }
}
