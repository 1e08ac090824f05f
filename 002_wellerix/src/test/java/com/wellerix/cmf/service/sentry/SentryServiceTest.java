/*
 * Tests Sentry server configuration generation and the release at which Sentry HA opens, on a
 * database-backed test base. Clusters are built by feeding CLI-style command strings to
 * TestUtils.interpretCli. Optional steps add Kerberos settings, or a second host with a second
 * Sentry server and a ZooKeeper link for HA. Config tests start HDFS and then Sentry inside a
 * rolled-back transaction and check the state goes from STOPPED to RUNNING. They then unzip each
 * Sentry server's generated configuration and look for expected files and sentry-site.xml property
 * names. HA cases are skipped through Assume when the running product release is older than the HA
 * release, and the database is wiped after every test.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class SentryServiceTest extends CmfEmBaseTest {

  /**
   * Files every Sentry server config zip must hold; secure clusters must also contain
   * sentry.keytab.
   */
  private static final String[] EXPECTED_SENTRY_SERVER_FILENAMES =
    new String[]{ "sentry-site.xml", "core-site.xml", "sentry-log4j.properties" };

  /**
   * Lowest release in the HA_SINCE range. It is used to build HA clusters and as the threshold
   * whose preceding minor release must allow only one server.
   */
  private static final Release SENTRY_HA_SINCE =
      SentryServiceHandler.HA_SINCE.lowerEndpoint();

  /**
   * Commands run in order: the cluster (named with the release's version string), the services,
   * then host1, then roles and configs. ZooKeeper gets a dataDir and serverId 1, the NameNode a
   * name dir, and sentry1 is tied to hdfs1 through hdfs_service. Sentry server ss1 is placed on
   * host1.
   */
  public static void createClusterWithSentry(Release cdhRelease,
      boolean secure, boolean ha) {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createcluster sentryTestCluster " + cdhRelease.getVersion().toString(),
            "createservice sentry1 SENTRY sentryTestCluster",
            "createservice hdfs1 HDFS sentryTestCluster",
            "createservice zk1 ZOOKEEPER sentryTestCluster",
            "createhost host1 host1 1.1.1.1 /default",
            "createrole zs1 zk1 host1 SERVER",
            "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
            "createconfig dataDir /tmp/foo zk1 SERVER",
            "createconfig serverId 1 zk1 zs1",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole dn1 hdfs1 host1 DATANODE",
            "createconfig hdfs_service hdfs1 sentry1",
            "createrole ss1 sentry1 host1 SENTRY_SERVER"));
    // Sets the secure-authentication template to kerberos scoped to hdfs1 and sets enableSecurity
    // to true on zk1.
    if (secure) {
      TestUtils.interpretCli(sdp,
          ImmutableList.of(
              TestUtils.createConfigString(
                  SecurityParams.SECURE_AUTHENTICATION.getTemplateName(),
                  "kerberos", "hdfs1", null),
              TestUtils.createConfigString(
                  SecurityParams.SECURE_AUTHENTICATION.getTemplateName(), "kerberos",
                  "hdfs1", null),
              "createconfig enableSecurity true zk1"));
    }
    // Adds host2, ties sentry1 to zk1 through zookeeper_service, and places the second Sentry
    // server ss2 on host2. The helper later starts ss2 by that name.
    if (ha) {
      TestUtils.interpretCli(sdp,
          ImmutableList.of(
              "createhost host2 host2 2.2.2.2",
              "createconfig zookeeper_service zk1 sentry1",
              "createrole ss2 sentry1 host2 SENTRY_SERVER"));
    }
  }

  /**
   * Creates a Sentry service with a single server role name1 on host1; host1 must already exist
   * when this runs.
   */
  public static void setupSentryServiceWithSingleServerRole(
      String serviceName) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice " + serviceName + " SENTRY",
        "createrole name1 " + serviceName + " host1 SENTRY_SERVER"));
  }

  @After
  public void cleanup() {
    // Removes what the CLI commands persisted so the next test can create the same cluster, host
    // and role names again.
    cleanDatabase();
  }

  @Test
  public void testConfigurationGeneration() throws Exception {
    createClusterWithSentry(CdhReleases.CDH5_1_0, false /* non-secure */,
        false /* non-ha */);

    testConfigurationGenerationHelper(false /* non-secure */, false /* non-ha */);
  }

  @Test
  public void testConfigurationGenerationSecure() throws Exception {
    createClusterWithSentry(CdhReleases.CDH5_1_0, true /* secure */,
        false /* non-ha */);

    testConfigurationGenerationHelper(true /* secure */, false /* non-ha */);
  }

  @Test
  public void testConfigurationGenerationHa() throws Exception {
    // Skips rather than fails when the running product release is older than the HA release.
    Assume.assumeTrue(isHaEnabledForRelease(SENTRY_HA_SINCE));

    createClusterWithSentry(SENTRY_HA_SINCE, false /* non-secure */,
        true /* ha */);

    testConfigurationGenerationHelper(false /* non-secure */, true /* ha */);
  }

  @Test
  public void testConfigurationGenerationSecureHa() throws Exception {
    Assume.assumeTrue(isHaEnabledForRelease(SENTRY_HA_SINCE));

    createClusterWithSentry(SENTRY_HA_SINCE, true /* secure */, true /* ha */);

    testConfigurationGenerationHelper(true /* secure */, true /* ha */);
  }

  @Test
  public void testSentryHaThreshold() {
    // We expect Sentry HA to become available at SENTRY_HA_SINCE.
    // Ensure that for releases prior to that, Sentry HA is not available.
    Assert.assertEquals(1, shr.get("SENTRY", CdhReleases.of(
            SENTRY_HA_SINCE.major(), SENTRY_HA_SINCE.minor() - 1, 0))
        .getRoleHandler(SentryServiceHandler.RoleNames.SENTRY_SERVER.name())
        .getMaxInstanceCount());

    // The single-server check above always runs; only the two-server check below is gated.
    Assume.assumeTrue(isHaEnabledForRelease(SENTRY_HA_SINCE));

    // Now ensure that HA is available at SENTRY_HA_SINCE
    Assert.assertEquals(2, shr.get("SENTRY", SENTRY_HA_SINCE)
        .getRoleHandler(SentryServiceHandler.RoleNames.SENTRY_SERVER.name())
        .getMaxInstanceCount());
  }

  /**
   * The comparison uses >= 0, so a current release equal to the target counts as HA-enabled.
   */
  private boolean isHaEnabledForRelease(Release release) {
    // Compare the rounded-off current release against the target release
    // rounded down to its minor version.
    return (VersionData.getRelease().roundOff().getVersion().compareTo(
            release.roundDownMinor().getVersion()) >= 0);
  }

  private void testConfigurationGenerationHelper(final boolean secure,
      final boolean ha) throws Exception {
    // Everything below runs in a transaction that is rolled back, so service and role starts leave
    // no committed state.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Starting only HDFS must leave Sentry STOPPED; the state is checked again only after
        // Sentry and its roles are started.
        TestUtils.startService(cmfEM, "hdfs1", shr);
        DbService sentryService = cmfEM.findServiceByName("sentry1");
        ServiceHandler sentryServiceHandler = shr.get(sentryService);

        Assert.assertEquals(ServiceState.STOPPED,
            sentryServiceHandler.computeServiceState(sentryService));

        TestUtils.startService(cmfEM, "sentry1", shr);

        DbRole ss1 = TestUtils.startRole(cmfEM, "ss1");
        DbRole ss2 = null;
        if (ha) {
          ss2 = TestUtils.startRole(cmfEM, "ss2");
        }

        // Looks sentry1 up again after the roles start, then checks it is now RUNNING.
        sentryService = cmfEM.findServiceByName("sentry1");
        Assert.assertEquals(ServiceState.RUNNING,
            sentryServiceHandler.computeServiceState(sentryService));

        RoleHandler ssRh = sentryServiceHandler.getRoleHandler(
          SentryServiceHandler.RoleNames.SENTRY_SERVER.name());
        // Walks both server slots; ss2 is null only when ha is false, which the null branch
        // asserts.
        for (DbRole ss : new DbRole[]{ ss1, ss2 }) {
          if (ss == null) {
            // This should only happen in the non-HA case
            Assert.assertFalse(ha);
          } else {
            try {
              // The prepared configuration feeds generateConfiguration, which returns a zip as
              // bytes; ZipUtil.unzip maps each entry name to its text.
              byte[] zipbuf =
                  ssRh.generateConfiguration(ss, ssRh.prepareConfiguration(ss));
              Map<String, String> ssFiles = ZipUtil.unzip(zipbuf);
              for (String filename : EXPECTED_SENTRY_SERVER_FILENAMES) {
                Assert.assertTrue("Sentry Server config missing file " + filename,
                    ssFiles.containsKey(filename));
              }
              if (secure) {
                String keytab = "sentry.keytab";
                Assert.assertTrue("Sentry Server config missing file " + keytab,
                    ssFiles.containsKey(keytab));
              }

              String sentryServerSite = ssFiles.get("sentry-site.xml");
              // Drops newlines and spaces so checks do not depend on XML layout. For example,
              // "<name>x</name>\n  <value>true</value>" becomes
              // "<name>x</name><value>true</value>", which the secure HA check relies on.
              sentryServerSite = sentryServerSite.replaceAll("[\n ]+", "");

              // Each assertion passes the whole flattened file as its failure message, so a
              // failure shows what was generated.
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                    "<name>sentry.service.server.rpc-address</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                    "<name>sentry.service.server.rpc-port</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains("<name>sentry.store.jdbc.url</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                    "<name>sentry.store.jdbc.driver</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                    "<name>sentry.service.security.mode</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                    "<name>sentry.service.admin.group</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                    "<name>sentry.service.allow.connect</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                    "<name>sentry.store.jdbc.password</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                  "<name>sentry.store.jdbc.user</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains("<name>sentry.store.jdbc.url</name>"));
              Assert.assertTrue(sentryServerSite,
                  sentryServerSite.contains(
                    "<name>sentry.store.group.mapping</name>"));

              // ZooKeeper keys are required only for HA. The security value must be true only when
              // the HA cluster is also secure.
              if (ha) {
                Assert.assertTrue(sentryServerSite,
                    sentryServerSite.contains(
                      "<name>sentry.ha.zookeeper.namespace</name>"));
                Assert.assertTrue(sentryServerSite,
                    sentryServerSite.contains(
                      "<name>sentry.ha.zookeeper.quorum</name>"));
                if (secure) {
                  Assert.assertTrue(sentryServerSite,
                      sentryServerSite.contains(
                        "<name>sentry.ha.zookeeper.security</name><value>"
                        + "true</value>"));
                }
              }
            } catch (Exception e) {
              // Wraps any exception from generation or unzipping in a RuntimeException so it fails
              // the test from inside run().
              throw new RuntimeException(e);
            }
          }
        }
      }
    });
  }
}
