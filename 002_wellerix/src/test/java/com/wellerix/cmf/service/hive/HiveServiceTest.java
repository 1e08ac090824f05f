/*
 * Builds small test clusters from CLI command strings and checks what the Hive service handler
 * produces: the client archive, the server archives for the metastore, HiveServer2 and WebHCat
 * roles, the HS2 environment, service and role states, and the directory resources. Each test
 * first calls one of the createClusterWithHive overloads, all of which funnel into the
 * nine-argument variant that writes hosts, services, roles and settings through interpretCli. It
 * then runs its checks through runInRollbackTransaction with the supplied CmfEntityManager.
 * Dependencies such as HDFS, MR or YARN, ZooKeeper and Sentry must be started before Hive roles
 * are started and their files generated. The cleanup method wipes the database after every test.
 */
package com.wellerix.cmf.service.hive;

import static com.wellerix.cmf.service.TestUtils.createClusterStringFullyVersioned;
import static com.wellerix.cmf.service.TestUtils.createConfigString;
import static com.wellerix.cmf.service.TestUtils.createHostString;
import static com.wellerix.cmf.service.TestUtils.createRoleString;
import static com.wellerix.cmf.service.TestUtils.createServiceString;
import static com.wellerix.cmf.service.TestUtils.interpretCli;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

// TODO: Add role transition tests.
public class HiveServiceTest extends AbstractServiceTest {
  /**
   * Written as the HS2 truststore setting by setHs2Truststore, then looked for in the HS2
   * HADOOP_CLIENT_OPTS value.
   */
  private static final String TRUSTSTORE_PATH = "/some/truststore.jks";
  private static final String HIVE_SITE_FILEPATH = "hive-conf/hive-site.xml";
  private static final String HIVE_ENV_FILEPATH = "hive-conf/hive-env.sh";

  /**
   * Key whose presence in the client hive-site.xml tells whether clients are pointed at the
   * metastore server rather than straight at its database.
   */
  private static final String URIS_CONFIG_KEY = "hive.metastore.uris";

  private static final String[] EXPECTED_CLIENT_FILENAMES = new String[] {
      HIVE_SITE_FILEPATH, HIVE_ENV_FILEPATH };

  /**
   * Files the metastore and HiveServer2 archives must hold when Hive runs on the MR service; the
   * Hadoop files sit under hadoop-conf.
   */
  private static final String[] EXPECTED_HMS_MR1_FILENAMES = new String[] {
      "hive-site.xml", "hive-log4j.properties", "core-site.xml",
      "hadoop-conf/hdfs-site.xml", "hadoop-conf/mapred-site.xml" };

  /**
   * Same list for the YARN case, where the Hadoop files sit under yarn-conf instead of
   * hadoop-conf.
   */
  private static final String[] EXPECTED_HMS_MR2_FILENAMES = new String[] {
      "hive-site.xml", "hive-log4j.properties", "core-site.xml",
      "yarn-conf/hdfs-site.xml", "yarn-conf/mapred-site.xml" };

  /**
   * Added to the expected list for the WebHCat archive only.
   */
  private static final Collection<String> WEBHCAT_FILENAMES =
      ImmutableList.of("webhcat-site.xml", "webhcat-log4j.properties");

  /**
   * Removed from the expected list for the WebHCat archive, since that role's archive is not
   * required to carry it.
   */
  private static final Collection<String> WEBHCAT_EXCLUDED_FILES =
      ImmutableList.of("hive-log4j.properties");

  /**
   * HBase client files that must be present when Hive depends on an HBase service and absent when
   * it does not; they are used as either the expected or the missing list.
   */
  private static final String[] HBASE_FILENAMES = new String[] {
        "hbase-conf/core-site.xml",
        "hbase-conf/hbase-env.sh",
        "hbase-conf/hbase-site.xml",
        "hbase-conf/hdfs-site.xml",
        "hbase-conf/log4j.properties",
        "hbase-conf/log4j.properties"};

  /**
   * Lower bound of SentryServiceHandler.HA_SINCE; it is used both as the cluster version and as
   * the Hive handler version for the HA test.
   */
  private static final Release SENTRY_HA_SINCE = SentryServiceHandler.HA_SINCE.lowerEndpoint();

  @Test
  public void testConfigurationGeneration() throws Exception {
    // Major version 5 with useMR1 true, so Hive points at the "mr" service and the MR1 file list
    // applies.
    createClusterWithHive(5, true);
    testConfigurationGenerationHelper(false, false, false,
        EXPECTED_HMS_MR1_FILENAMES, new String[]{}, CdhReleases.CDH5_0_0, true);
  }

  @Test
  public void testConfigurationGenerationBypassMetastore() throws Exception {
    // Same cluster as above, but the helper first switches Hive to bypass the metastore server.
    createClusterWithHive(5, true);
    testConfigurationGenerationHelper(true, false, false,
        EXPECTED_HMS_MR1_FILENAMES, new String[]{}, CdhReleases.CDH5_0_0, true);
  }

  @Test
  public void testConfigurationGenerationWithMR2() throws Exception {
    // useMR1 false makes Hive depend on "yarn" even at major version 5, hence the MR2 file list.
    createClusterWithHive(5, false);
    testConfigurationGenerationHelper(false, false, false,
        EXPECTED_HMS_MR2_FILENAMES, new String[]{}, CdhReleases.CDH5_0_0, true);
  }

  @Test
  public void testConfigurationGenerationWithMR2BypassMetastore() throws Exception {
    createClusterWithHive(5, false);
    testConfigurationGenerationHelper(true, false, false,
        EXPECTED_HMS_MR2_FILENAMES, new String[]{}, CdhReleases.CDH5_0_0, true);
  }

  @Test
  public void testConfigurationGenerationWithHBase() throws Exception {
    // Major version 6 creates no MR service, so mr is false and the helper never starts "mr"; the
    // archives must contain every HBase file.
    createHiveClusterWithHbase(6);
    testConfigurationGenerationHelper(true, false, false,
      HBASE_FILENAMES, new String[] {}, CdhReleases.CDH6_0_0, false);
  }

  @Test
  public void testConfigurationGenerationWithoutHBase() throws Exception {
    // Same major version 6 cluster without HBase; the HBase files are passed as the missing list
    // instead.
    createClusterWithHive(6, false);
    testConfigurationGenerationHelper(true, false, false,
      new String[] {}, HBASE_FILENAMES, CdhReleases.CDH6_0_0, false);
  }

  @Test
  public void testSentryService() throws Exception {
    // The raw version string comes from CdhReleases.CDH5_1_0 while the major version is 5; Sentry
    // is created and linked to Hive, and security is enabled.
    createClusterWithHive(5, CdhReleases.CDH5_1_0.getVersion().toString(), false,
        true, true, true, false, true, false);

    testConfigurationGenerationHelper(false, true, false,
        // Sentry is a CDH5 only dependency so this will be MR2.
        EXPECTED_HMS_MR2_FILENAMES, new String[]{}, CdhReleases.CDH5_1_0, true);
  }

  @Test
  public void testSentryServiceHa() throws Exception {
    // Assume skips the test, rather than failing it, when the running build's release is older
    // than the Sentry HA release.
    Assume.assumeTrue(isHaEnabledForRelease(SENTRY_HA_SINCE));
    createClusterWithHive(5, SENTRY_HA_SINCE.getVersion().toString(),
        /* useMR1 */ true, /* useZk */ true, /* configureWebHcatRole */ true,
        /* useSentry */ true, /* sentryHa */ true, /* secure */ true,
        /* useHbase */ false);

    // sentryHa true makes the helper also check the Sentry client address setting in
    // sentry-site.xml.
    testConfigurationGenerationHelper(false, true, true,
        // HA Sentry is a CDH5 only dependency so this will be MR1.
        EXPECTED_HMS_MR1_FILENAMES, new String[]{}, SENTRY_HA_SINCE, true);
  }

  private boolean isHaEnabledForRelease(Release release) {
    // True when the build release after roundOff is at or above the given release rounded down to
    // its minor; for example, a build at the same minor line as SENTRY_HA_SINCE passes even if its
    // patch level is lower.
    return VersionData.getRelease().roundOff().getVersion().compareTo(
        release.roundDownMinor().getVersion()) >= 0;
  }

  /**
   * Sets up an HMS, HS2, and Gateway, and generates their configurations to
   * make sure all of the HiveServiceHandler's logic is exercised.
   */
  private void testConfigurationGenerationHelper(boolean bypassMetastore,
      boolean sentry, final boolean sentryHa, String[] expectedFileNames,
      String[] expectedMissingFileNames, Release serviceVersion, boolean mr) throws Exception {
    // The setting helpers below address the service by this name; the cluster builders always
    // create Hive under "hive".
    String hiveName = "hive";

    if (bypassMetastore) {
      // Bypass is written before the handler is built and the transaction begins, so every
      // generated file below reflects it.
      setBypassMetastore(true, hiveName);
    }

    // Guarded by the same version check as the jvmOpts assertion further down, so the truststore
    // is asserted only when it was written.
    if (HiveParams.HS2_TRUSTSTORE_FILE.supportsVersion(serviceVersion)) {
      setHs2Truststore(hiveName);
    }

    // Create a Hive handler of the correct version.
    final HiveServiceHandler hiveServiceHandler =
        new HiveServiceHandler(sdp, serviceVersion);

    // Every step runs with the entity manager supplied by runInRollbackTransaction; a checked
    // exception inside run is wrapped in RuntimeException, because run is not declared to throw
    // one.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Dependencies are started first; hdfs and zk always exist, mr only when the caller says
        // the cluster has it, and yarn only if the service was created (it is not for major
        // version 3).
        TestUtils.startService(cmfEM, "hdfs", shr);
        // For CDH5 (MR1) the use MR; otherwise use Yarn (for CDH6 MR is not supported)
        if (mr) {
          TestUtils.startService(cmfEM, "mr", shr);
        }
        if (cmfEM.findServiceByName("yarn") != null) {
          TestUtils.startService(cmfEM, "yarn", shr);
        }
        TestUtils.startService(cmfEM, "zk", shr);
        if (sentry) {
          TestUtils.startService(cmfEM, "sentry", shr);
        }
        // Looked up after the dependencies start, so the client archive is built from the service
        // as it now stands.
        DbService service = cmfEM.findServiceByName("hive");

        // Test client configuration generation
        try {
          // The client archive is returned as zip bytes; ZipUtil.unzip turns it into a map from
          // path inside the archive to file text.
          byte[] zipbuf = hiveServiceHandler.getClientConfigHandler()
              .createClientConfig(service).getConfigArchive();
          Map<String, String> clientFiles = ZipUtil.unzip(zipbuf);
          for (String filename : EXPECTED_CLIENT_FILENAMES) {
            assertTrue("Client config missing file " + filename,
                clientFiles.containsKey(filename));
            // The generated hive-env.sh must contain the shell find command for the connector JAR,
            // which tells whether the lookup was emitted.
            if (filename.equals(HIVE_ENV_FILEPATH)) {
              // Check that the MySQL JAR path was found successfully
              assertTrue("Missing mysql jar from hive env",
                  clientFiles.get(filename).contains(
                      "$(find /usr/share/java/mysql-connector-java.jar 2> /dev/null)"));
            }
            if (filename.equals(HIVE_SITE_FILEPATH)) {
              String fileContents = clientFiles.get(filename);
              // Exactly one access mode must show up: with bypass, the JDBC URL and no metastore
              // URIs or client socket timeout; without bypass, the reverse.
              if (bypassMetastore) {
                assertFalse("Bypassing metastore, client hive-site can't have URIs",
                    fileContents.contains(URIS_CONFIG_KEY));
                assertTrue("Bypassing metastore, client hive-site must have jdbc url",
                    fileContents.contains("javax.jdo.option.ConnectionURL"));
                assertFalse("Bypassing metastore, client hive-site should not have hive.metastore.client.socket.timeout",
                     fileContents.contains("<name>hive.metastore.client.socket.timeout</name>"));
              } else {
                assertTrue("Not bypassing metastore, client hive-site must have URIs",
                    fileContents.contains(URIS_CONFIG_KEY));
                assertFalse("Not bypassing metastore, client hive-site can't have jdbc url",
                    fileContents.contains("javax.jdo.option.ConnectionURL"));
                assertTrue("Not bypassing metastore, client hive-site didn't have hive.metastore.client.socket.timeout",
                     fileContents.contains("<name>hive.metastore.client.socket.timeout</name>"));
              }

              // Concurrency and ZooKeeper quorum keys must appear in the gateway hive-site.xml
              // whatever the bypass setting.
              assertTrue(
                  "Missing hive.support.concurrency in hive-site.xml for gateway:\n"
                      + fileContents,
                  fileContents.contains("<name>hive.support.concurrency</name>"));
              assertTrue(
                  "Missing hive.zookeeper.quorum in hive-site.xml for gateway:\n"
                      + fileContents,
                  fileContents.contains("<name>hive.zookeeper.quorum</name>"));
            }
          }

          // Empty for every test except the one without HBase, where it holds the HBase files.
          for (String missingFileName : expectedMissingFileNames) {
            assertFalse("Client config shouldn't contain file " + missingFileName,
                clientFiles.containsKey(missingFileName));
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        // We can't start the Hive service yet, because it doesn't have enough
        // running roles (it's missing HS2).
        ServiceHandler serviceHandler = shr.get(service);
        // hasSufficientRunningRoles returns null when enough roles run and a message otherwise; at
        // this point no HS2 role has been started, so a message is expected.
        String errorMessage = serviceHandler.hasSufficientRunningRoles(service);
        assertNotNull(errorMessage);

        // Test configuration generation for the HMS
        TestUtils.startRole(cmfEM, "hm1", shr);
        // The service and metastore role are fetched again after startRole instead of reusing the
        // earlier references.
        service = cmfEM.findServiceByName("hive");
        DbRole hms = cmfEM.findRoleByName("hm1");

        // The role handler is looked up by role type name from the service handler resolved
        // through shr.
        RoleHandler hmsRh =
            serviceHandler.getRoleHandler(HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
        byte[] zipbuf;
        try {
          // prepareConfiguration must run first; its map is the input generateConfiguration turns
          // into the archive for this role.
          zipbuf = hmsRh.generateConfiguration(hms, hmsRh.prepareConfiguration(hms));
          Map<String, String> hmsFiles = ZipUtil.unzip(zipbuf);

          for (String filename : expectedFileNames) {
            assertTrue("Hive Metastore Server config missing file " + filename,
                hmsFiles.containsKey(filename));
          }

          // With Sentry, the metastore hive-site.xml must name the Sentry config URL;
          // sentry-site.xml is read only in the HA case.
          if (sentry) {
            String hiveSite = hmsFiles.get("hive-site.xml");
            assertTrue(hiveSite, hiveSite.contains("hive.sentry.conf.url"));
            if (sentryHa) {
              checkSentryHaParams(hmsFiles.get("sentry-site.xml"));
            }
          }
          // The metastore core-site.xml must carry proxy-user host settings for both the hive and
          // HTTP users.
          String coreSite = hmsFiles.get("core-site.xml");
          assertTrue(coreSite.contains("<name>hadoop.proxyuser.hive.hosts</name>"));
          assertTrue(coreSite, coreSite.contains("<name>hadoop.proxyuser.HTTP.hosts</name>"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        // Test configuration generation for HS2
        TestUtils.startRole(cmfEM, "hs21");
        // Once hs21 is started the service has enough running roles, so null is expected; the
        // message doubles as the failure text.
        errorMessage = serviceHandler.hasSufficientRunningRoles(service);
        assertNull(errorMessage, errorMessage);

        DbRole hs2 = cmfEM.findRoleByName("hs21");
        // Cast to the HS2 handler type; the same prepared map is kept because getEnvironment below
        // needs it too.
        HiveServer2RoleHandler hs2Rh = (HiveServer2RoleHandler)
            serviceHandler.getRoleHandler(HiveServiceHandler.RoleNames.HIVESERVER2.name());
        Map<String, Object> hs2ConfigData = hs2Rh.prepareConfiguration(hs2);
        try {
          zipbuf = hs2Rh.generateConfiguration(hs2, hs2ConfigData);
          Map<String,String> configFiles = ZipUtil.unzip(zipbuf);

          // HS2 must carry the same expected file set as the metastore.
          for (String filename : expectedFileNames) {
            assertTrue("HiveServer2 config missing file " + filename,
                configFiles.containsKey(filename));
          }

          String hiveSite = configFiles.get("hive-site.xml");
          assertTrue(hiveSite, hiveSite.contains("<name>hive.support.concurrency</name>"));
          assertTrue(hiveSite, hiveSite.contains("<name>hive.zookeeper.quorum</name>"));
          // Sentry adds the authorization task factory key to the HS2 hive-site.xml.
          if (sentry) {
            assertTrue(hiveSite,
                hiveSite.contains("<name>hive.security.authorization.task.factory</name>"));
            if (sentryHa) {
              checkSentryHaParams(configFiles.get("sentry-site.xml"));
            }
          }
          // doAs must be present in every case, Sentry or not.
          assertTrue(hiveSite, hiveSite.contains("<name>hive.server2.enable.doAs</name>"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        // Test environment generation for HS2
        Map<String, String> hs2Env = hs2Rh.getEnvironment(hs2, hs2ConfigData);

        if (HiveParams.HS2_TRUSTSTORE_FILE.supportsVersion(serviceVersion)) {
          // HADOOP_CLIENT_OPTS carries the HS2 JVM options; it must hold both the truststore path
          // written by setHs2Truststore and a heap limit.
          String jvmOpts = hs2Env.get("HADOOP_CLIENT_OPTS");
          // Check that we have a truststore configuration and an Xmx setting
          assertTrue("No truststore path in HS2 jvmOpts: " + jvmOpts,
              jvmOpts.contains(TRUSTSTORE_PATH));
          assertTrue("No Xmx in HS2 jvmOpts: " + jvmOpts,
              jvmOpts.contains("-Xmx"));
        }

        // Test configuration generation for the HCat server
        DbRole whc = cmfEM.findRoleByName("whc1");
        // whc1 exists only when the cluster builder was asked for a WebHCat role and the YARN
        // block ran; every caller of this helper builds such a cluster.
        RoleHandler whcRh =
            serviceHandler.getRoleHandler(HiveServiceHandler.RoleNames.WEBHCAT.name());
        try {
          zipbuf = whcRh.generateConfiguration(whc, whcRh.prepareConfiguration(whc));
          Map<String, String> configFiles = ZipUtil.unzip(zipbuf);

          // The expected set of files for WebHCat should be the expected set of
          // files minus the ones we don't expect, plus the files specific to
          // WebHCat
          List<String> allExpectedWebHCatFiles = Lists.newArrayList(expectedFileNames);
          // removeAll drops every occurrence; for the MR1 list, 5 names minus
          // hive-log4j.properties leaves 4, and adding the 2 WebHCat files gives 6 expected
          // entries.
          allExpectedWebHCatFiles.removeAll(WEBHCAT_EXCLUDED_FILES);
          allExpectedWebHCatFiles.addAll(WEBHCAT_FILENAMES);

          for (String filename : allExpectedWebHCatFiles) {
            assertTrue("WebHCat config missing file " + filename,
                configFiles.containsKey(filename));
          }
          // WebHCat core-site.xml only has to carry the HTTP proxy-user hosts, not the hive one.
          String coreSite = configFiles.get("core-site.xml");
          assertTrue(coreSite, coreSite.contains("<name>hadoop.proxyuser.HTTP.hosts</name>"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  private void checkSentryHaParams(String fileContents) {
    // Fails with a clear message if the archive lacks sentry-site.xml, before contains would fail
    // on null.
    assertNotNull(fileContents);
    assertTrue(fileContents,
        fileContents.contains("<name>sentry.service.client.server.rpc-address</name>"));
  }

  @Test
  public void testHiveStates() throws Exception {
    String hiveName = "hive";
    String hdfsName = "hdfs";
    String mrName = "mr";
    String hiveMetastoreName = "hm1";
    String hiveGatewayName = "hg1";

    // Major version 5 with MR1, so hdfs and mr are the dependencies this test starts.
    createClusterWithHive(5, true);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startService(cmfEM, "hdfs", shr);
        TestUtils.startService(cmfEM, "mr", shr);

        DbService hiveService = cmfEM.findServiceByName("hive");
        HiveServiceHandler hiveHandler = (HiveServiceHandler) shr.get(hiveService);

        // By default, MR and HDFS should be running, but not HMS or HS.
        // We do _not_ mandate that gateways are running for the purpose of
        // computing the service state.
        assertEquals(ServiceState.STOPPED, hiveHandler.computeServiceState(hiveService));

        // Check that the gateway role is in the NA state.
        DbRole hiveGatewayRole = cmfEM.findRoleByName("hg1");
        // Gateways have no process, so their configured status is NA, and the service stays
        // STOPPED without them running.
        assertEquals(RoleState.NA, hiveGatewayRole.getConfiguredStatusEnum());


        // After startService the service and handler are fetched again before the state is
        // recomputed.
        TestUtils.startService(cmfEM, "hive", shr);
        hiveService = cmfEM.findServiceByName("hive");
        hiveHandler = (HiveServiceHandler) shr.get(hiveService);
        assertEquals(ServiceState.RUNNING, hiveHandler.computeServiceState(hiveService));

        // Check that the HMS role got to the running state.
        DbRole hiveMetastoreRole = cmfEM.findRoleByName("hm1");
        assertEquals(RoleState.RUNNING, hiveMetastoreRole.getConfiguredStatusEnum());
      }
    });
  }

  @Test
  public void testHiveResources() {
    createClusterWithHive(5, true);

    // Sets the metastore database type to Derby and adds a second HS2 role, "hs2", on host1 beside
    // the "hs21" role created by the cluster builder.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            createConfigString(HiveParams.HIVE_METASTORE_DATABASE_TYPE.getTemplateName(),
                DbType.DERBY.getDbPropertiesValue(), "hive", null),
            createRoleString("hs2", "hive", "host1",
                HiveServiceHandler.RoleNames.HIVESERVER2.name())
        ));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Check resources.
        DbRole hs2 = cmfEM.findRoleByName("hs2");
        DbRole hm = cmfEM.findRoleByName("hm1");

        // The Hive service is reached through the metastore role, and the handler is resolved from
        // it.
        DbService hive = hm.getService();

        ServiceHandler hiveRh = shr.get(hive);
        RoleHandler hs2Rh = hiveRh.getRoleHandler(hs2.getRoleType());
        RoleHandler hmRh = hiveRh.getRoleHandler(hm.getRoleType());

        // Without bypass, HS2 talks to the metastore server, so neither resource route may yield
        // the Derby path for it.
        assertFalse(
            "HS2 Derby path resource when bypass is false",
            computeResourcesHasDerbyPath(hs2Rh, hs2));
        assertFalse(
            "HS2 Derby path resource when bypass is false",
            generateResourcesHasDerbyPath(hs2Rh, hs2));

        assertTrue(
            "HMS Derby path missing",
            computeResourcesHasDerbyPath(hmRh, hm));
        assertTrue(
            "HMS Derby path missing",
            generateResourcesHasDerbyPath(hmRh, hm));

        // setConfig runs inside beginConfigWork and turns bypass on at service level for the same
        // Hive entity.
        om.beginConfigWork(cmfEM, "Change Hive bypass to true");
        om.setConfig(cmfEM, HiveParams.HIVE_BYPASS_METASTORE_SERVER, true, hive, null, null, null,
            null);
        // Points hs2 at the same service entity that setConfig just changed, so resources computed
        // next for HS2 see bypass as true.
        hs2.setService(hive);

        // With bypass on, HS2 reaches the database itself, so the Derby directory must show up for
        // it too.
        assertTrue(
            "HS2 Derby path not resource when bypass is true",
            computeResourcesHasDerbyPath(hs2Rh, hs2));
        assertTrue(
            "HS2 Derby path not resource when bypass is true",
            generateResourcesHasDerbyPath(hs2Rh, hs2));

        // The metastore must keep the Derby path whatever bypass is set to.
        assertTrue(
            "HMS Derby path missing",
           computeResourcesHasDerbyPath(hmRh, hm));
        assertTrue(
            "HMS Derby path missing",
            generateResourcesHasDerbyPath(hmRh, hm));
      }
    });
  }

  private boolean computeResourcesHasDerbyPath(RoleHandler rh, DbRole role) {
    // Matches when the Derby path default for the service version starts with a listed path, so a
    // parent directory also counts; for example, "/a/b" matches a resource "/a".
    HostResources resources = rh.computeHostResources(role);

    for (HostResources.PathResource path : resources.getPaths()) {
      if (HiveParams.HIVE_METASTORE_DERBY_PATH.getDefaultValue(role.getService().getServiceVersion())
          .startsWith(path.getPath())) {
        return true;
      }
    }

    return false;
  }

  private boolean generateResourcesHasDerbyPath(RoleHandler rh, DbRole role) {
    // Requires a DaemonRoleHandler, or the cast throws; it builds resources from a freshly
    // prepared configuration, unlike the computed host resources above.
    List<ResourceUnion> resources = ((DaemonRoleHandler)rh).makeResources(
        role, rh.prepareConfiguration(role));

    for (ResourceUnion resource: resources) {
      // Only directory resources are compared, using the same prefix rule as
      // computeResourcesHasDerbyPath.
      if (resource.getDirectory() != null &&
          HiveParams.HIVE_METASTORE_DERBY_PATH.getDefaultValue(role.getService().getServiceVersion())
              .startsWith(resource.getDirectory().getPath())) {
        return true;
      }
    }

    return false;
  }

  public static void setBypassMetastore(boolean bypassMetastore,
      String hiveName) {
    // The null last argument ties the setting to no role type, so it applies to the named service
    // as a whole.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        createConfigString(
            HiveParams.HIVE_BYPASS_METASTORE_SERVER.getTemplateName(),
            Boolean.toString(bypassMetastore), hiveName, null)
        ));
  }

  public static void setHs2Truststore(String hiveName) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        createConfigString(
            HiveParams.HS2_TRUSTSTORE_FILE.getTemplateName(), TRUSTSTORE_PATH,
            hiveName, null)));
  }

  /**
   * Same as the two-argument form with useMR1 true.
   */
  public static void createClusterWithHive(long clusterVersion) {
    createClusterWithHive(clusterVersion, true);
  }

  public static void createSecureClusterWithHive(long clusterVersion) {
    // MR1, ZooKeeper, a WebHCat role and Kerberos security, with no Sentry or HBase.
    createClusterWithHive(clusterVersion, true, true, true, true);
  }

  /**
   * Chain of defaults: for example, createClusterWithHive(5, true) ends in the full form with raw
   * version "5", ZooKeeper and WebHCat on, and security, Sentry and HBase off.
   */
  public static void createClusterWithHive(long clusterVersion, boolean useMR1) {
    // Enable ZK configuration by default.
    createClusterWithHive(clusterVersion, useMR1, true, true, false);
  }

  public static void createClusterWithHive(long clusterVersion, boolean useMR1,
      boolean useZk) {
    createClusterWithHive(clusterVersion, useMR1, useZk, true, false);
  }

  public static void createClusterWithHive(long clusterVersion, boolean useMR1,
      boolean useZk, boolean configureWebHcatRole, boolean secure) {
    // The raw version string is just the major number, so the cluster gets no minor or patch part.
    createClusterWithHive(
        clusterVersion, Long.toString(clusterVersion), useMR1, useZk,
        configureWebHcatRole, false, false, secure, false);
  }

  public static void createHiveClusterWithHbase(long clusterVersion) {
    // Apart from HBase, this also turns on Sentry without HA and security, uses YARN rather than
    // MR1, and enables ZooKeeper so HBase gets its zk and hdfs links.
    createClusterWithHive(
        clusterVersion, Long.toString(clusterVersion), false, true,
        true, true, false, true, true);
  }

  /**
   * Creates a cluster with HDFS, MR, ZK, and Hive. Also creates the hosts
   * on which the roles are placed.
   *
   * @param clusterRelease the cluster release
   * @param useMR1 flag to determine if we should use MR1 as the intermediate layer
   *    between HMS and HDFS
   * @param useZk flag to determine if we add a ZooKeeper service dependency to hive
   * @param configureWebHatRole flag to determine if we create a WebHCat role
   * @param secure flag to determine if we should enable Kerberos security
   */
  public static void createClusterWithHive(Release clusterRelease,
      boolean useMR1, boolean useZk,
      boolean configureWebHatRole, boolean secure) {
    // Splits the release into its major number, which drives the branching, and its full version
    // string, which names the cluster version.
    createClusterWithHive(clusterRelease.major(),
        clusterRelease.getVersion().toString(), useMR1, useZk,
        configureWebHatRole, false, false, secure, false);
  }

  public static void createClusterWithHive(long clusterMajorVersion,
      String clusterRawVersionString, boolean useMR1, boolean useZk,
      boolean configureWebHatRole, boolean useSentry, boolean sentryHa,
      boolean secure, boolean useHbase) {
    // Every name below is what the tests later look up, for example hm1, hs21, whc1 and the hive,
    // hdfs, mr and yarn services.
    String clusterName = "myCluster";

    String hostId = "host1";
    String hostId2 = "host2";

    String zkName = "zk";
    String hdfsName = "hdfs";
    String mrName = "mr";
    String yarnName = "yarn";
    String hiveName = "hive";
    String nameNodeName = "nn1";
    String dataNodeName = "dn1";
    String hiveMetastoreName = "hm1";
    String hiveGatewayName = "hg1";
    String sentryName = "sentry";
    String sentryServerName = "sentryServer";
    String sentryServer2Name = "sentryServer2";
    String hbaseName = "hbase";
    String hbaseMasterName = "hbaseMaster";
    String hbaseRegionServerName = "hbaseRegionServer";

    String mrConfig = HiveParams.MAPREDUCE_YARN.getTemplateName();

    // The cluster and both hosts must exist before any service or role can be placed on them.
    interpretCli(sdp, ImmutableList.of(
        createClusterStringFullyVersioned(clusterName, clusterRawVersionString),
        createHostString(hostId, "host1", "127.0.0.1"),
        createHostString(hostId2, "host2", "127.0.0.2")));

    // The zk service always exists, so the later ZooKeeper links for Hive, Sentry HA and HBase can
    // always refer to it.
    ZooKeeperServiceTest.setupZKServiceWithSingleRole(zkName);

    // HDFS gets a NameNode and a DataNode on host1 plus a name directory scoped to the NameNode
    // role type; Hive gets its metastore and gateway roles here, while HS2 and WebHCat are added
    // in the YARN block.
    interpretCli(sdp, ImmutableList.of(
        createServiceString(hdfsName, "HDFS"),
        (createRoleString(nameNodeName, hdfsName, hostId,
          HdfsServiceHandler.RoleNames.NAMENODE.name())),
        (createRoleString(dataNodeName, hdfsName, hostId,
          HdfsServiceHandler.RoleNames.DATANODE.name())),
        (createConfigString(
          HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(), "/nn1",
          hdfsName, HdfsServiceHandler.RoleNames.NAMENODE.name())),
        createServiceString(hiveName, "HIVE"),
        (createRoleString(hiveMetastoreName, hiveName, hostId,
          HiveServiceHandler.RoleNames.HIVEMETASTORE.name())),
        (createRoleString(hiveGatewayName, hiveName, hostId,
          HiveServiceHandler.RoleNames.GATEWAY.name()))));

    // Add the appropriate MR service.
    // Do not create the mapreduce service for CDH versions above 5.
    if (clusterMajorVersion < 6) {
      // MR uses hdfs as its file system connector and places its job and task tracker roles on
      // host1.
      interpretCli(sdp, ImmutableList.of(
        createServiceString(mrName, "MAPREDUCE"),
        createConfigString(
          MapReduceParams.DFS_CONNECTOR.getTemplateName(), hdfsName,
          mrName, null),
        (createRoleString("jt1", mrName, hostId,
          MapReduceServiceHandler.RoleNames.JOBTRACKER.name())),
        (createRoleString("tt1", mrName, hostId,
          MapReduceServiceHandler.RoleNames.TASKTRACKER.name())) ));
    }

    // Enable kerberos
    if (secure) {
      // Security is turned on in both HDFS and ZooKeeper.
      interpretCli(sdp, ImmutableList.of(
          createConfigString(SecurityParams.SECURE_AUTHENTICATION.getTemplateName(),
              "kerberos", hdfsName, null),
          createConfigString(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY.getTemplateName(),
              "true", zkName, null)));
    }

    if (useZk) {
      interpretCli(sdp, ImmutableList.of(
          createConfigString(HiveParams.ZOOKEEPER.getTemplateName(), zkName,
              hiveName, null)));
    }

    // The Sentry server goes on host1 and Hive is linked to the sentry service.
    if (useSentry) {
      // Create Sentry Service
      interpretCli(sdp, ImmutableList.of(
          createServiceString(sentryName, "SENTRY"),
          createRoleString(sentryServerName, sentryName, hostId,
            SentryServiceHandler.RoleNames.SENTRY_SERVER.name()),
          (createConfigString(HiveParams.SENTRY.getTemplateName(), sentryName,
              hiveName, null))));

      if (sentryHa) {
        // HA adds a second Sentry server on host2 and links Sentry to zk; it also sets the Hive
        // metastore database password.
        interpretCli(sdp, ImmutableList.of(
            createRoleString(sentryServer2Name,
                sentryName, hostId2, SentryServiceHandler.RoleNames.SENTRY_SERVER.name()),
            createConfigString(SentryParams.ZOOKEEPER.getTemplateName(),
                zkName, sentryName, null),
            createConfigString(
                HiveParams.HIVE_METASTORE_DATABASE_PASSWORD.getTemplateName(),
                "SecretPassword", hiveName, null)));
      }
    }

    if (useHbase) {
      // The HBase master goes on host1 and the region server on host2; Hive is linked to the hbase
      // service.
      interpretCli(sdp, ImmutableList.of(
          createServiceString(hbaseName, "HBASE"),
          createConfigString(HiveParams.HBASE.getTemplateName(), hbaseName,
                             hiveName, null),
          createRoleString(hbaseMasterName, hbaseName, hostId,
            HbaseServiceHandler.RoleNames.MASTER.name()),
          createRoleString(hbaseRegionServerName, hbaseName, hostId2,
            HbaseServiceHandler.RoleNames.REGIONSERVER.name())));

      // HBase gets its ZooKeeper and HDFS links only when ZooKeeper use is requested.
      if (useZk) {
        interpretCli(sdp, ImmutableList.of(
            createConfigString(HbaseParams.ZOOKEEPER.getTemplateName(),
                               zkName, hbaseName, null),
            createConfigString(HbaseParams.DFS_CONNECTOR.getTemplateName(),
                               hdfsName, hbaseName, null)));
      }
    }

    // Add the appropriate Yarn service.
    // Create Yarn service only if the cluster major version is not 3.
    if (clusterMajorVersion != 3) {
      // The HS2 role hs21 and the optional WebHCat role are created only in this block, so a major
      // version 3 cluster has neither.
      interpretCli(
          sdp,
          ImmutableList.of(
              createServiceString(yarnName, "YARN"),
              (createConfigString(YarnParams.DFS_CONNECTOR.getTemplateName(),
                      hdfsName, yarnName, null)),
              (createRoleString("rm1", yarnName, hostId,
                      YarnServiceHandler.RoleNames.RESOURCEMANAGER.name())),
              (createRoleString("nm1", yarnName, hostId,
                      YarnServiceHandler.RoleNames.NODEMANAGER.name())),
              (createRoleString("jh1", yarnName, hostId,
                      YarnServiceHandler.RoleNames.JOBHISTORY.name())),
              (createRoleString("hs21", hiveName, hostId,
                      HiveServiceHandler.RoleNames.HIVESERVER2.name()))));

      if (configureWebHatRole) {
        interpretCli(
            sdp,
            ImmutableList.of((createRoleString("whc1", hiveName, hostId,
              HiveServiceHandler.RoleNames.WEBHCAT.name()))));
      }

      // For major version 6 and later, YARN also gets a MapReduce version string.
      if (clusterMajorVersion >= 6) {
        interpretCli(sdp, ImmutableList.of(
            createConfigString(YarnParams.YARN_HADOOP_MAPREDUCE_VERSION.getTemplateName(),
                "3.0.0-alpha3+cdh6.x+762", yarnName, null)));
      }
    }

    // Set the MapReduce service Hive depends on: MR1 or Yarn.
    interpretCli(
        sdp,
        ImmutableList.of(createConfigString(mrConfig,
          ((useMR1 && clusterMajorVersion < 6) ? "mr" : "yarn"), hiveName, null)));

    // Initialize host1 with the CDH version matching the cluster major version.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Picks the HostCDHVersion constant whose version equals the major number; if none
        // matches, null is passed to initHost.
        Enums.HostCDHVersion version = null;
        for (Enums.HostCDHVersion candidate : Enums.HostCDHVersion.values()) {
          if (clusterMajorVersion == candidate.getVersion()) {
            version = candidate;
            break;
          }
        }
        // Only host1 is initialized; host2 gets no version here.
        TestUtils.initHost(cmfEM, "host1", version);
      }
    });
  }

  /**
   * The cluster built by createClusterWithHive is not written inside the rollback wrapper, so
   * cleanDatabase clears it after every test so the next test can reuse the same names.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }
}
