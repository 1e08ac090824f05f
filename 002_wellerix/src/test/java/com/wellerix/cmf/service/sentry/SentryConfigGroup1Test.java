/*
 * Runs the SentryBaseTest checks over single-server and two-server Sentry clusters, varying the
 * release, Kerberos, HDFS sync and ZooKeeper security. Each test builds the cluster, applies the
 * base configs, optionally turns on HDFS sync, and passes checkConfigFiles five flags that change
 * along with those choices.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Test;

/**
 * Configuration group 1.
 */
public class SentryConfigGroup1Test extends SentryBaseTest {

  @Test
  public void testSentryServerBasic() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH5_8_0).enableKerberos(true).build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    // The first flag is false for one server and true whenever a second server is added on host2;
    // the fourth flag is true only where enableHdfsSentrySync was called.
    checkConfigFiles(cluster, false, true, true, true, false);
  }

  @Test
  public void testSentryServerBasicNewFormat() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(HA_RELEASE).enableKerberos(true).build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    checkConfigFiles(cluster, false, true, true, true, false);
  }


  @Test
  public void testSentryServerBasicNoHdfsSync() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH5_8_0).enableKerberos(true).build();
    setBasicConfigs(cluster);
    checkConfigFiles(cluster, false, true, true, false, false);
  }

  @Test
  public void testSentryServerInsecure() {
    // Without enableKerberos the second flag drops to false, while the third flag stays true for a
    // single server.
    MockTestCluster cluster =
        basicSentryClusterBuilder(CdhReleases.CDH5_8_0).build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    checkConfigFiles(cluster, false, false, true, true, false);
  }

  @Test
  public void testSentryHa() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(HA_RELEASE)
            .enableKerberos(true)
            .roles("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT)
            .build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    checkConfigFiles(cluster, true, true, true, true, false);
  }

  @Test
  public void testSentryHaInsecure() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(HA_RELEASE)
            .roles("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT)
            .build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    // With two servers and no Kerberos the third flag is false as well, unlike the single insecure
    // server above.
    checkConfigFiles(cluster, true, false, false, true, false);
  }

  @Test
  public void testSentryHaZkInsecure() {
    MockTestCluster cluster =
        basicSentryClusterBuilder(HA_RELEASE)
            .enableKerberos(true)
            .roles("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT)
            .build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);

    // Sets the 'zookeeper security' configuration to false.
    disableZkSecurity(cluster);
    checkConfigFiles(cluster, true, true, false, true, false);
  }
}
