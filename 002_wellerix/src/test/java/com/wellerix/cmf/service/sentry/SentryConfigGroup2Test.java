/*
 * Continues the SentryBaseTest configuration checks, covering HA without HDFS sync and CDH 6.0,
 * 6.1 and 6.2 clusters. Most tests also build a compute cluster from the base cluster with
 * basicComputeClusterBuilder and compare client configs with checkClientConfigs. Its third
 * argument follows whether the base cluster has a second Sentry server.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Test;

/**
 * Configuration group 2.
 */
public class SentryConfigGroup2Test extends SentryBaseTest {

  @Test
  public void testSentryHaNoHdfsSync() {
    // Same two-server Kerberos cluster as testSentryHa in group 1, but enableHdfsSentrySync is not
    // called, so the fourth flag is false.
    MockTestCluster cluster =
        basicSentryClusterBuilder(HA_RELEASE)
            .enableKerberos(true)
            .roles("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT)
            .build();
    setBasicConfigs(cluster);
    checkConfigFiles(cluster, true, true, true, false, false);
  }

  @Test
  public void testSentryServerC6() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH6_0_0).enableKerberos(true).build();
    setBasicConfigs(cluster);
    checkConfigFiles(cluster, false, true, true, false, false);

    // The compute cluster is derived from the base cluster and gets its own base configs before
    // the client configs are compared.
    MockTestCluster compute =
        basicComputeClusterBuilder(cluster).enableKerberos(true).build();
    setBasicConfigs(compute);
    // There is one Sentry server here, so the third argument is false; the HA tests below pass
    // true.
    checkClientConfigs(cluster, compute, false, true);
  }

  @Test
  public void testSentryServerC6HA() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH6_0_0)
            .enableKerberos(true)
            .roles("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT)
            .build();
    setBasicConfigs(cluster);
    checkConfigFiles(cluster, true, true, true, false, false);

    MockTestCluster compute =
        basicComputeClusterBuilder(cluster).enableKerberos(true).build();
    setBasicConfigs(compute);
    checkClientConfigs(cluster, compute, true, true);
  }

  @Test
  public void testSentryServerC6HAHDFSSync() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH6_0_0)
            .enableKerberos(true)
            .roles("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT)
            .build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    checkConfigFiles(cluster, true, true, true, true, false);

    MockTestCluster compute =
        basicComputeClusterBuilder(cluster).enableKerberos(true).build();
    setBasicConfigs(compute);
    checkClientConfigs(cluster, compute, true, true);
  }

  @Test
  public void testSentryServerC6_1() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH6_1_0)
            .enableKerberos(true)
            .roles("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT)
            .build();
    setBasicConfigs(cluster);
    // The fifth flag is true in both CDH 6.1.0 tests and false in the CDH 6.0.0 tests.
    checkConfigFiles(cluster, true, true, true, false, true);

    MockTestCluster compute =
        basicComputeClusterBuilder(cluster).enableKerberos(true).build();
    setBasicConfigs(compute);

    // Also set the impala1 RANGER dependency to null.
    createConfig(compute.getService("impala1"), ImpalaParams.RANGER, null);

    checkClientConfigs(cluster, compute, true, true);
  }

  @Test
  public void testSentryServerC6_1WithHDFSSync() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH6_1_0).enableKerberos(true).build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    checkConfigFiles(cluster, false, true, true, true, true);
  }

  @Test
  public void testSentryClientCompute() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH6_2_0).enableKerberos(true).build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);

    // Compute.
    MockTestCluster compute =
        basicComputeClusterBuilder(cluster).enableKerberos(true).build();
    setBasicConfigs(compute);

    // Set the ranger parameters to null.
    createConfig(compute.getService("hive_exec1"), HiveParams.RANGER, null);
    createConfig(compute.getService("impala1"), ImpalaParams.RANGER, null);
    checkClientConfigs(cluster, compute, false, true);
  }
}
