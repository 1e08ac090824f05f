package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.mockito.Mockito;

/**
 * Base class for all Sentry tests.
 */
public abstract class SentryBaseTest extends MockBaseTest {

  /**
   * The first release in the HA_SINCE range, the earliest version on which tests can turn Sentry
   * HA on.
   */
  protected final Release HA_RELEASE =
      SentryServiceHandler.HA_SINCE.lowerEndpoint();

  // Some general variables that other tests can re-use.
  protected static final boolean SENTRY_HA = true;
  protected static final boolean KERBEROS = true;
  protected static final boolean ZK_SECURE = true;
  protected static final boolean HDFS_SYNC = true;
  protected static final boolean EMIT_TICKET_CACHE = true;
  protected static final boolean USE_NEW_C6_1_PROCESSORS = true;

  /**
   * @return a builder for a generic Sentry cluster that includes the minimum
   * dependencies Sentry needs, without any other components like Hive.
   */
  protected MockTestCluster.Builder commonClusterBuilder() {
    // Four hosts hold three ZooKeeper servers on host1 to host3; the helpers below find Sentry and
    // ZooKeeper hosts by these names.
    return
        MockTestCluster.builder(this)
            .hostCount(4)
            .services(
                "ZOOKEEPER",
                "HDFS",
                "YARN",
                "IMPALA",
                "OOZIE",
                "HUE")

            // Three for quorum!
            .roles("zookeeper1", "host1",
                MockTestCluster.ZKSERVER_RT)
            .roles("zookeeper1", "host2",
                MockTestCluster.ZKSERVER_RT)
            .roles("zookeeper1", "host3",
                MockTestCluster.ZKSERVER_RT)

            // HDFS roles
            .roles("hdfs1", "host1",
                MockTestCluster.NN_RT)
            .roles("hdfs1", "host2",
                MockTestCluster.SNN_RT,
                MockTestCluster.DN_RT)

            // YARN roles
            .roles("yarn1", "host1",
                MockTestCluster.RM_RT,
                MockTestCluster.JHS_RT)

            // Impala roles
            .roles("impala1", "host1",
                MockTestCluster.IMPCATALOG_RT)
            .roles("impala1", "host1",
                MockTestCluster.IMPSTATESTORE_RT)
            .roles("impala1", "host2",
                MockTestCluster.IMPALAD_RT)

            // Oozie roles
            .roles("oozie1", "host1",
                MockTestCluster.OOZIESERVER_RT)

            // HUE roles
            .roles("hue1", "host1",
                MockTestCluster.HUESERVER_RT,
                MockTestCluster.KTRENEWER_RT);
  }

  /**
   * @param release CDH release to use
   * @return a builder that includes the minimum dependencies for Sentry (see
   * {@link #commonClusterBuilder()}) plus Hive and the Sentry service.
   */
  protected MockTestCluster.Builder basicSentryClusterBuilder(Release release) {
    return
        commonClusterBuilder().cdhVersion(release)
            .additionalServices(
                "HIVE",
                "SENTRY")

            // Hive roles
            .roles("hive1", "host1",
                MockTestCluster.HMS_RT,
                MockTestCluster.HS2_RT)

            // Sentry roles
            .roles("sentry1", "host1",
                MockTestCluster.SENTRYSERVER_RT);
  }

  protected MockTestCluster.Builder basicComputeClusterBuilder(MockTestCluster
      base) {
    // Only HDFS, Hive and Sentry from the base cluster are shared with the compute cluster; every
    // other base service is dropped here.
    ImmutableSet<String> validBaseServices =
        ImmutableSet.of("HDFS", "HIVE", "SENTRY");
    Set<DbService> baseServices =
        base.getAllServices()
            .stream()
            .filter(s -> validBaseServices.contains(s.getServiceType()))
            .collect(Collectors.toSet());

    // The compute cluster reuses the common layout and takes the base cluster's CDH version, so
    // version-dependent defaults such as ports match on both sides.
    MockTestCluster.Builder compute =
        commonClusterBuilder()
            .cdhVersion(base.getCluster().getCdhVersion())
            .baseServices(ImmutableSet.copyOf(baseServices));
    // HIVE_EXEC, with its HiveServer2 on host1, is added only from CDH 6.2.0 on;
    // checkClientConfigs checks its sentry-site.xml only when this service exists.
    if (base.getCluster().getCdhVersion().atLeast(CdhReleases.CDH6_2_0)) {
      compute
          .additionalServices(
          "HIVE_EXEC")
              .roles("hive_exec1", "host1",
                  MockTestCluster.HS2_RT);
    }
    return compute;
  }

  @BeforeClass
  public static void setup() throws Exception {
    // Minimal invocation tracking keeps the mocks from recording every call made while configs are
    // generated.
    setupWithMinimalMockInvocationTracking();
  }

  /**
   * Sets some configs required by Sentry startup, such as the NN directory and
   * ZK server IDs.
   */
  protected void setBasicConfigs(MockTestCluster cluster) {
    // Dummy configs required to work with Sentry
    DbRole nn = cluster.getRole("hdfs1-host1-NAMENODE");
    DbRoleConfigGroup nnGroup = nn.getRoleConfigGroup();

    createConfig(nnGroup, HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/nn1"));

    // A mocked ParamSpec with template name "serverId" is used for the ZooKeeper server id, with
    // each server getting its own role id as a distinct value.
    ParamSpec<?> serverId =  Mockito.mock(ParamSpec.class);
    Mockito.when(serverId.getTemplateName()).thenReturn("serverId");
    // All ZooKeeper roles need the server id set.
    for (DbRole zkServer :
        cluster.getService("zookeeper1").getRolesWithType(
        MockTestCluster.ZKSERVER_RT)) {

      // Every ZooKeeper server role needs its own server id before config generation can run.
      createConfigUnsafe(zkServer, serverId, zkServer.getId().toString());
    }

    // Both Impala settings are set to null so that Impala neither depends on YARN for resource
    // management nor uses the Ranger setting during these tests.
    createConfigUnsafe(cluster.getService("impala1"), ImpalaParams.YARN_FOR_RM,
        null);
    createConfig(cluster.getService("impala1"), ImpalaParams.RANGER, null);
  }

  /**
   * Checks that expectations about client configuration versions of
   * sentry-site.xml are met.
   *
   * @param base The MockTestCluster whose Sentry hosts and CDH version the
   *             client connection settings are compared against.
   * @param cluster The MockTestCluster containing roles and services on which
   *                we will be testing that generateConfigs is correct.
   */
  protected void checkClientConfigs(MockTestCluster base, MockTestCluster
      cluster, boolean isSentryHa, boolean isKerberos) {
    boolean hasHES =
        cluster.getAllServices()
            .stream()
            .anyMatch(s -> s.getServiceType()
                .equals("HIVE_EXEC"));

    // The HiveServer2 role is looked up only when HIVE_EXEC exists, because getRole on a missing
    // role name would not find it.
    if (hasHES) {
      // Check HiveServer2 client configs.
      Map<String, ConfigFile> files =
          getConfigFiles(cluster.getRole("hive_exec1-host1-HIVESERVER2"));
      Map<String, String> configsMap = mapConfigFileAsStrings(files
          .get("sentry-site.xml"));

      checkStandardKerberosSettings(configsMap, isKerberos);
      checkClientConnectionSettings(base, configsMap, isSentryHa);
    }

    // Check CatalogServer client configs.
    Map<String, ConfigFile> files =
        getConfigFiles(cluster.getRole("impala1-host1-CATALOGSERVER"));
    Map<String, String> configsMap = mapConfigFileAsStrings(files.get
        ("impala-conf/sentry-site.xml"));

    checkStandardKerberosSettings(configsMap, isKerberos);
    checkClientConnectionSettings(base, configsMap, isSentryHa);

    // Check IMPALAD client configs.
    files = getConfigFiles(cluster.getRole("impala1-host2-IMPALAD"));
    configsMap = mapConfigFileAsStrings(files.get
        ("impala-conf/sentry-site.xml"));

    checkStandardKerberosSettings(configsMap, isKerberos);
    checkClientConnectionSettings(base, configsMap, isSentryHa);

    // Check HUE_SERVER's client configs.
    files = getConfigFiles(cluster.getRole("hue1-host1-HUE_SERVER"));
    configsMap = mapConfigFileAsStrings(files.get(
        "sentry-conf/sentry-site.xml"));

    checkStandardKerberosSettings(configsMap, isKerberos);
    checkClientConnectionSettings(base, configsMap, isSentryHa);
  }

  /**
   * Method used across multiple tests to check that all the config files are as
   * expected after generateConfigs is run on a MockTestCluster with Sentry in
   * it.
   * @param cluster MockTestCluster on which to run this class
   * @param isSentryHa whether or not to check for Sentry HA configs.
   * @param isKerberos whether or not to check for Kerberos configs. True ==
   *                   yes, check for Kerberos configs.
   * @param isZkSecure whether or not to check for Sentry HA ZK Kerberos
   *                   configs.
   * @param isHdfsSync whether or not to check for HDFS-Sentry sync configs.
   *                   True means yes, check for them, and False means no,
   *                   they shouldn't be there.
   * @param isC6Processors whether or not to check for CDH 6 versions of the
   *                       processors in sentry-site.xml.
   *                       True == look for CDH 6 processors.
   */
  protected void checkConfigFiles(MockTestCluster cluster,
      boolean isSentryHa, boolean isKerberos, boolean isZkSecure,
      boolean isHdfsSync, boolean isC6Processors) {
    DbHost host1 = cluster.getHost("host1");
    Release cdhVersion = cluster.getCluster().getCdhVersion();

    // The Sentry config depends on the sync config and kerberos.
    // Check Sentry sentry-site.
    Map<String, ConfigFile> files =
        getConfigFiles(cluster.getRole("sentry1-host1-SENTRY_SERVER"));
    Map<String, String> configsMap = mapConfigFileAsStrings(files
        .get("sentry-site.xml"));

    Assert.assertEquals(host1.getName(), configsMap.get("sentry.service" +
        ".server.rpc-address"));
    String defaultSentryPort =
        SentryParams.SENTRY_SERVER_RPC_PORT.getDefaultValue(cdhVersion)
            .toString();
    Assert.assertEquals(defaultSentryPort,configsMap.get("sentry.service" +
        ".server.rpc-port"));

    // Kerberos checks.
    checkStandardKerberosSettings(configsMap, isKerberos);

    if (isSentryHa) {
      // HA and ZooKeeper settings are checked only when HA is on; the server rpc-address and port
      // were already checked above, so isServerRole stays false.
      checkStandardConnectionSettings(cluster, configsMap, isSentryHa,
          isZkSecure, false, "sentry");
    }

    String processors;
    if (isC6Processors) {
      processors =
          "org.apache.sentry.api.service.thrift" +
          ".SentryPolicyStoreProcessorFactory," +
          "org.apache.sentry.api.generic.thrift" +
          ".SentryGenericPolicyProcessorFactory";
    } else {
      // C5 processors.
      processors =
          "org.apache.sentry.provider.db.service.thrift" +
          ".SentryPolicyStoreProcessorFactory," +
          "org.apache.sentry.provider.db.generic.service.thrift" +
          ".SentryGenericPolicyProcessorFactory";
    }

    // Sync-related configs.
    if (isHdfsSync) {
      // The HDFS sync processor factory is appended last, after a comma, so the expected value
      // depends on this order.
      processors = processors + ",org.apache.sentry.hdfs" +
          ".SentryHDFSServiceProcessorFactory";
    }
    Assert.assertEquals(processors, configsMap.get("sentry.service" +
        ".processor.factories"));

    // Check HMS hive-site.
    files = getConfigFiles(cluster.getRole("hive1-host1-HIVEMETASTORE"));
    configsMap= mapConfigFileAsStrings(files
        .get("hive-site.xml"));

    // Sync-related configs for Hive
    if (isHdfsSync) {
      // Basic HDFS-Sentry sync
      checkSettingsWithHdfsInKey(cluster, configsMap, isSentryHa,
          isKerberos, isZkSecure, false, "hive");

      // With HA, the metastore plugin key must be absent; without HA it is only expected on
      // releases older than HA_SINCE, and on newer releases without HA its value is not checked at
      // all.
      if (isSentryHa) {
        Assert.assertNull(configsMap.get("sentry.metastore.plugins"));
      } else if (!SentryServiceHandler.HA_SINCE.contains(cdhVersion)) {
        Assert.assertEquals("org.apache.sentry.hdfs.MetastorePlugin",
            configsMap.get("sentry.metastore.plugins"));
      }
    } else {
      Assert.assertNull(configsMap.get("sentry.hdfs.service.client.server" +
          ".rpc-address"));
      Assert.assertNull(configsMap.get("sentry.ha.enabled"));
      Assert.assertNull(configsMap.get("sentry.metastore.plugins"));
    }

    // Client configs provided to Hive.
    configsMap = mapConfigFileAsStrings(files
        .get("sentry-site.xml"));
    checkStandardKerberosSettings(configsMap, isKerberos);
    checkClientConnectionSettings(cluster, configsMap, isSentryHa);

    // Passing the same cluster twice makes the Sentry hosts and the config files come from one
    // cluster.
    checkClientConfigs(cluster, cluster, isSentryHa, isKerberos);

    // We know Hive, the client, is setup as expected. We should also verify
    // that HDFS-Sentry sync settings are correct on the HDFS side.
    if (isHdfsSync) {
      files = getConfigFiles(cluster.getRole("hdfs1-host1-NAMENODE"));
      configsMap = mapConfigFileAsStrings(files
          .get("hdfs-site.xml"));

      checkSettingsWithHdfsInKey(cluster, configsMap, isSentryHa, isKerberos,
          isZkSecure, false, "hdfs");

      // Server principal
      if (isKerberos && isSentryHa) {
        // The NameNode's hdfs-site.xml carries the Sentry server principal only when Kerberos and
        // HA are both on; in every other case the key must be absent.
        Assert.assertEquals("sentry/_HOST@HADOOP.COM", configsMap.get("sentry" +
            ".service.server.principal"));
      } else {
        Assert.assertNull(configsMap.get("sentry.service.server.principal"));
      }
    }
  }

  /**
   * Method used across multiple tests in this class to check connection
   * settings were generated correctly.
   * @param configsMap Map containing Sentry client config key-values
   * @param isSentryHa whether or not this cluster has Sentry HA enabled.
   */
  protected void checkClientConnectionSettings(MockTestCluster cluster,
      Map<String, String> configsMap, boolean isSentryHa) {
    // Uses the standard client prefix; the HDFS plugin instead passes
    // "sentry.hdfs.service.client.server".
    checkClientConnectionSettings(cluster, configsMap,
        isSentryHa, "sentry.service.client.server");
  }

  protected void checkClientConnectionSettings(MockTestCluster cluster,
      Map<String, String> configsMap, boolean isSentryHa, String rpcPrefix) {
    Release cdhVersion = cluster.getCluster().getCdhVersion();
    String defaultSentryPort =
        SentryParams.SENTRY_SERVER_RPC_PORT.getDefaultValue(cdhVersion)
            .toString();

    DbHost host1 = cluster.getHost("host1");
    DbHost host2 = cluster.getHost("host2");

    if (isSentryHa) {
      // The expected list has host1 first, then host2, with the default port of this CDH release
      // on each, e.g. "host1:8038,host2:8038" if the default is 8038; both hosts must carry a
      // Sentry server role in HA tests.
      String rpcServers = String.format("%s:%s,%s:%s",
          host1.getName(), defaultSentryPort,
          host2.getName(), defaultSentryPort);
      Assert.assertEquals(rpcServers, configsMap.get(
          rpcPrefix + ".rpc-addresses"));

        // On releases before CDH 6 the client also gets a single rpc-address, which may be either
        // Sentry host because both run the server in HA, so the check accepts host1 or host2
        // rather than a fixed order.
        if (Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0.contains(cdhVersion)) {
          // Only look for these settings on releases before CDH 6.
          Assert.assertTrue(host1.getName().equals(configsMap.get(
              rpcPrefix + ".rpc-address")) ||
              host2.getName().equals(configsMap
              .get(rpcPrefix + ".rpc-address")));
          Assert.assertEquals(defaultSentryPort,configsMap.get(rpcPrefix +
              ".rpc-port"));
        }
    } else {
      // Without HA on a release that already supports HA, the client still gets the rpc-addresses
      // key, but with only one host:port pair; which host is listed is not pinned, so either form
      // passes, e.g. "host1:<port>" or "host2:<port>".
      if (SentryServiceHandler.HA_SINCE.contains(cdhVersion)) {
        String rpc1 = String.format("%s:%s",
            host1.getName(), defaultSentryPort);
        String rpc2 = String.format("%s:%s",
            host2.getName(), defaultSentryPort);
        Assert.assertTrue(rpc1.equals(configsMap.get(rpcPrefix
            + ".rpc-addresses")) ||
            rpc2.equals(configsMap.get(rpcPrefix
                + ".rpc-addresses")));

      }
      if (Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0.contains(cdhVersion)) {
        // Only look for these settings on releases before CDH 6.
        Assert.assertEquals(host1.getName(), configsMap.get(
            rpcPrefix + ".rpc-address"));
        Assert.assertEquals(defaultSentryPort,configsMap.get(rpcPrefix +
            ".rpc-port"));
      }
    }
  }

  /**
   * Only the mode is checked without Kerberos; the principal key is not asserted in that case.
   */
  protected void checkStandardKerberosSettings(Map<String, String> configsMap,
        boolean isKerberos) {
    if (isKerberos) {
      Assert.assertEquals("sentry/_HOST@HADOOP.COM", configsMap.get("sentry" +
          ".service.server.principal"));
      Assert.assertEquals("kerberos", configsMap.get("sentry.service" +
          ".security.mode"));
    } else {
      Assert.assertEquals("none", configsMap.get("sentry.service.security.mode"));
    }
  }

  /**
   * Checks:
   * 1. Sentry HA details - namespace, quorum, zk security
   * 2. Server connection details - hostname where server will run and port
   *
   * @param configsMap Map of configuration key values after generateConfigs
   *                   or updateConfigs gets invoked.
   * @param isSentryHa whether the cluster has Sentry HA enabled. If
   *                   it does, an extra check will be run that verifies all the
   *                   Sentry HA configuration data is present.
   * @param isZkSecure whether security should be enabled between Sentry and
   *                   ZooKeeper.
   * @param emitTicketCache whether the ZooKeeper client ticket cache setting
   *                        is expected.
   * @param principalShortName the principal for your service that should be
   *                           conveyed to Sentry.
   */
  protected void checkStandardConnectionSettings(MockTestCluster cluster,
      Map<String, String> configsMap, boolean isSentryHa,
      boolean isZkSecure, boolean emitTicketCache, String principalShortName) {
    checkStandardConnectionSettings(cluster, configsMap, isSentryHa,
        isZkSecure, emitTicketCache, principalShortName, false);
  }

  protected void checkStandardConnectionSettings(MockTestCluster cluster,
      Map<String, String> configsMap, boolean isSentryHa,
      boolean isZkSecure, boolean emitTicketCache, String principalShortName,
      boolean isServerRole) {
    DbHost host1 = cluster.getHost("host1");
    DbHost host2 = cluster.getHost("host2");
    DbHost host3 = cluster.getHost("host3");
    Release cdhVersion = cluster.getCluster().getCdhVersion();

    if (isSentryHa) {
      Assert.assertEquals("/sentry",
          configsMap.get("sentry.ha.zookeeper.namespace"));

      // Standard checks for verifying the quorum.
      String defaultZkPort = ZooKeeperParams.CLIENT_PORT.getDefaultValue
          (cdhVersion)
          .toString();
      // The quorum string lists host1, host2 and host3 in that order, matching the three ZooKeeper
      // servers added in commonClusterBuilder; adding or moving a ZooKeeper role changes this
      // expected value.
      String zkHosts = String.format("%s:%s,%s:%s,%s:%s",
          host1.getName(), defaultZkPort,
          host2.getName(), defaultZkPort,
          host3.getName(), defaultZkPort);
      Assert.assertEquals(zkHosts, configsMap.get(
          "sentry.ha.zookeeper.quorum"));

      // The next few configuration properties are only checked if Sentry
      // HA is enabled.
      if (isZkSecure) {
        Assert.assertEquals("true", configsMap.get(
            "sentry.ha.zookeeper.security"));
        Assert.assertEquals(principalShortName + "/_HOST@HADOOP.COM",
            configsMap.get("sentry.zookeeper.client.principal"));
        Assert.assertEquals(principalShortName + ".keytab",
            configsMap.get("sentry.zookeeper.client.keytab"));
      } else {
        Assert.assertEquals(null, configsMap.get(
            "sentry.ha.zookeeper.security"));
      }

      // The ticket cache setting is expected only when ZooKeeper security and the ticket cache are
      // both on; otherwise the key must be absent.
      if (isZkSecure && emitTicketCache) {
        Assert.assertEquals("true", configsMap.get(
            "sentry.zookeeper.client.ticketcache"));
      } else {
        Assert.assertEquals(null, configsMap.get(
            "sentry.zookeeper.client.ticketcache"));
      }
    }

    // When we're looking at this data from the client's perspective,
    // we wouldn't expect this stuff to be set, since it's only applicable to
    // the Sentry server.
    if (isServerRole) {
      Assert.assertEquals(host1.getName(),configsMap.get("sentry.service" +
          ".server.rpc-address"));
      String defaultSentryPort =
          SentryParams.SENTRY_SERVER_RPC_PORT.getDefaultValue(cdhVersion)
              .toString();
      Assert.assertEquals(defaultSentryPort,configsMap.get("sentry.service" +
          ".server.rpc-port"));

    }
  }

  /**
   * Checks configs that exist when you deploy Sentry-HDFS syncing. Might end
   * up being conveyed to Hive's hive-site.xml or to hdfs-site.xml
   * @param configsMap Map containing HDFS plugin configs.
   */
  protected void checkSettingsWithHdfsInKey(MockTestCluster cluster,
      Map<String, String> configsMap, boolean isSentryHa,
      boolean isKerberos, boolean isZkSecure, boolean emitTicketCache,
      String principalShortName) {
    // The returned host is not used.
    cluster.getHost("host1");

    if (isKerberos) {
      Assert.assertEquals("sentry/_HOST@HADOOP.COM",configsMap
          .get("sentry.hdfs.service.server.principal"));
      Assert.assertEquals("kerberos",
          configsMap
              .get("sentry.hdfs.service.security.mode"));
    } else {
      Assert.assertEquals("none",
          configsMap
              .get("sentry.hdfs.service.security.mode"));
    }

    // Client RPC settings are checked under the HDFS service client prefix.
    checkClientConnectionSettings(cluster, configsMap, isSentryHa,
        "sentry.hdfs.service.client.server");
  }

  /**
   * Enables the HDFS configs required for HDFS-Sentry sync, which are
   * missing by default.
   */
  protected void enableHdfsSentrySync(MockTestCluster cluster) {
    DbService hdfs = cluster.getService("hdfs1");
    // HDFS sync is generated only when sync is enabled and HDFS permissions are on, so both
    // settings are set here.
    createConfig(hdfs, HdfsParams.HDFS_SENTRY_SYNC_ENABLE, true);
    createConfig(hdfs, HdfsParams.DFS_PERMISSIONS, true);
  }

  /**
   * Disables ZooKeeper security on the cluster.
   */
  protected void disableZkSecurity(MockTestCluster cluster) {
    DbService zk = cluster.getService("zookeeper1");
    // HA tests that expect sentry.ha.zookeeper.security to be absent rely on this being set to
    // false.
    createConfig(zk, ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, false);
  }
}
