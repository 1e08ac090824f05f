/*
 * Verifies how HiveProxyGroups513.convertConfigs keeps the Sentry process group in Hive's
 * proxy-group list, using a mocked operations manager. Each test first calls setupCluster to build
 * a CDH 5.13 Hive cluster, optionally with Sentry and HDFS. It then seeds the Sentry process group
 * name and a proxy-group list on Hive or in the HDFS core settings. No write is expected when
 * Sentry is absent, or when either list already holds the group or the wildcard. When Hive's list
 * is empty, exactly one service-level write of the group name is expected.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyList;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.junit.Test;

public class HiveProxyGroups513Test extends MockBaseTest {
  /**
   * Alias for the Hive proxy-groups parameter; verifyNever and verifyTimes match it against what
   * the upgrader passes to setConfig.
   */
  private static final StringListParamSpec HPG_PS =
      HiveParams.HIVE_PROXY_GROUPS;
  /**
   * Set by setupCluster; sentry and hdfs stay null unless their flags are true, and JUnit's fresh
   * instance per test keeps them from carrying over between tests.
   */
  private DbService hive;
  private DbService hdfs;
  private DbService sentry;

  private HiveProxyGroups513 upgrader;

  public void setupCluster(Release release, boolean addSentry,
      boolean addHdfs) {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(release)
        .services("HIVE")
        .roles("hive1", "host1", MockTestCluster.HS2_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .hostCount(4).build();

    hive = cluster.getService("hive1");

    if (addSentry) {
      cluster.addService("SENTRY");
      cluster.addRole("sentry1", "host3",
          MockTestCluster.SENTRYSERVER_RT);
      sentry = cluster.getService("sentry1");

      createConfig(hive, HiveParams.SENTRY, sentry);
    }

    if (addHdfs) {
      cluster.addService("HDFS");
      cluster.addRole("hdfs1", "host1", MockTestCluster.NN_RT);
      cluster.addRole("hdfs1", "host2", MockTestCluster.DN_RT);
      hdfs = cluster.getService("hdfs1");
    }

    upgrader = new HiveProxyGroups513(sdp);
  }

  @Test
  public void testWithoutSentry() {
    // Without Sentry there is no process group to require, so Hive's list must never be written.
    setupCluster(CdhReleases.CDH5_13_0, false, false);
    upgrader.convertConfigs(em, hive);
    verifyNever();
  }

  @Test
  public void testGroupExists() {
    setupCluster(CdhReleases.CDH5_13_0, true, false);

    // sentry is the same as the process group name
    createConfig(sentry, SentryParams.SENTRY_PROCESS_GROUP_NAME, "sentry");
    createConfig(hive, HPG_PS, Lists.newArrayList("sentry"));
    upgrader.convertConfigs(em, hive);
    verifyNever();
  }

  @Test
  public void testWildCardGroupExists() {
    setupCluster(CdhReleases.CDH5_13_0, true, false);

    // sentry is the same as the process group name
    createConfig(sentry, SentryParams.SENTRY_PROCESS_GROUP_NAME, "sentry");
    // The wildcard counts as already covering the Sentry group, so no write is expected.
    createConfig(hive, HPG_PS, Lists.newArrayList("*"));
    upgrader.convertConfigs(em, hive);
    verifyNever();
  }

  @Test
  public void testCustomGroupExists() {
    setupCluster(CdhReleases.CDH5_13_0, true, false);

    createConfig(sentry, SentryParams.SENTRY_PROCESS_GROUP_NAME,
        "custom_sentry_group");
    createConfig(hive, HPG_PS,
        Lists.newArrayList("bla", "custom_sentry_group"));
    upgrader.convertConfigs(em, hive);
    verifyNever();
  }

  @Test
  public void testGroupMissing() {
    setupCluster(CdhReleases.CDH5_13_0, true, false);

    // sentry is the same as the process group name
    createConfig(sentry, SentryParams.SENTRY_PROCESS_GROUP_NAME, "sentry");
    // An empty Hive list lacks the group, so exactly one write of the list ["sentry"] is expected.
    createConfig(hive, HPG_PS, Lists.<String>newArrayList());
    upgrader.convertConfigs(em, hive);
    verifyTimes(1, Lists.newArrayList("sentry"));
  }

  @Test
  public void testCustomGroupMissing() {
    setupCluster(CdhReleases.CDH5_13_0, true, false);

    createConfig(sentry, SentryParams.SENTRY_PROCESS_GROUP_NAME,
        "custom_sentry_group");
    createConfig(hive, HPG_PS, Lists.<String>newArrayList());
    upgrader.convertConfigs(em, hive);
    // The written value follows the configured process group name rather than a fixed "sentry".
    verifyTimes(1, Lists.newArrayList("custom_sentry_group"));
  }

  @Test
  public void testHdfsGroupExists() {
    setupCluster(CdhReleases.CDH5_13_0, true, true);

    createConfig(sentry, SentryParams.SENTRY_PROCESS_GROUP_NAME, "sentry");
    // The group is found in the HDFS core settings rather than on Hive, and that alone is enough
    // for the Hive write to be skipped.
    createConfig(hdfs, CoreSettingsParams.HIVE_PROXY_GROUPS,
        Lists.newArrayList("sentry"));

    upgrader.convertConfigs(em, hive);
    verifyNever();

  }

  @Test
  public void testHdfsWildCardGroupExists() {
    setupCluster(CdhReleases.CDH5_13_0, true, true);

    createConfig(sentry, SentryParams.SENTRY_PROCESS_GROUP_NAME, "sentry");
    createConfig(hdfs, CoreSettingsParams.HIVE_PROXY_GROUPS,
        Lists.newArrayList("*"));

    upgrader.convertConfigs(em, hive);
    verifyNever();
  }

  @Test
  public void testHdfsCustomGroupExists() {
    setupCluster(CdhReleases.CDH5_13_0, true, true);

    createConfig(sentry, SentryParams.SENTRY_PROCESS_GROUP_NAME,
        "custom_sentry_group");
    createConfig(hdfs, CoreSettingsParams.HIVE_PROXY_GROUPS,
        Lists.newArrayList("bla", "custom_sentry_group"));

    upgrader.convertConfigs(em, hive);
  }

  private void verifyNever() {
    // Uses same() and any(), so any setConfig of the proxy-group parameter on hive, at any scope
    // and with any list, fails the test.
    verify(operationsManager, never()).setConfig(same(em), same(HPG_PS),
        anyList(), same(hive), any(DbRole.class),
        any(DbRoleConfigGroup.class), any(DbConfigContainer.class),
        any(DbHost.class));
  }

  @SuppressWarnings("unchecked")
  private void verifyTimes(int times, ArrayList<String> groups) {
    // Matches exact arguments: the list must equal groups element by element in order, and the
    // four null scope arguments mean a service-level setting on hive.
    verify(operationsManager, times(times)).setConfig(em, HPG_PS, groups, hive,
        null, null, null, null);
  }
}
