/*
 * Checks that a CORE_SETTINGS service passes its filesystem, security and client SSL settings into
 * the config files of services in the same cluster. Most tests first build a mock SDX cluster with
 * createSdx and attach a workload cluster to it through createEmptyDistrox. They then set values
 * on core_settings1, generate one role's config file and match keys in it. testVpcHue instead
 * builds a base cluster with HDFS and Hive. It passes those services to the workload cluster and
 * stubs the HDFS lookup that em performs, so the expected default filesystem comes from the real
 * HDFS client config.
 */
package com.wellerix.cmf.service.core;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.sdx.AbstractMockSdxTest;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class CoreServiceTest extends AbstractMockSdxTest {

  /**
   * The release is used to build every cluster and to resolve SSL property names. It is not final,
   * so a subclass can assign a different release.
   */
  protected Release RELEASE = CdhReleases.LATEST_CDH_RELEASE;
  /**
   * Set by createSdx; it must be called before createEmptyDistrox, which takes this cluster as its
   * parent.
   */
  MockTestCluster sdxCluster;

  public void createSdx() {
    sdxCluster = createSdx(RELEASE);
  }

  @Test
  public void testDataMart() {
    createSdx();

    // Three hosts carry the Impala roles, with the statestore on host1 and the catalog on host3.
    // Later lookups rely on the names core_settings1 and impala1.
    MockTestCluster wlc =
        createEmptyDistrox(sdxCluster, RELEASE)
            .hostCount(3)
            .services("CORE_SETTINGS", "IMPALA")
            .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT)
            .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
            .roles(
                "impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT)
            .build();

    // The default filesystem is set to a remote URI and secure authentication is turned on, so the
    // expectation is checked with security enabled.
    createConfig(wlc.getService("core_settings1"), CoreSettingsParams.CORE_DEFAULT_FS, "hdfs://remote");
    createConfig(wlc.getService("core_settings1"), SecurityParams.SECURE_AUTHENTICATION, "true");

    // Only the impalad on host1 is checked: the value set on CORE_SETTINGS must appear unchanged
    // as fs.defaultFS in its hadoop-conf/core-site.xml.
    Assert.assertThat(generateConfigs(wlc.getRole("impala1", "host1", MockTestCluster.IMPALAD_RT),
        "hadoop-conf/core-site.xml"),
        CoreMatchers.allOf(EvaluatedConfigMatchers
            .configEquals("hdfs://remote", "fs.defaultFS")));
  }

  @Test
  public void testDataMartSsl() {
    createSdx();

    MockTestCluster wlc =
        createEmptyDistrox(sdxCluster, RELEASE)
            .hostCount(3)
            .services("CORE_SETTINGS", "IMPALA")
            .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT)
            .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
            .roles(
                "impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT)
            .build();

    // This test uses an abfs URI rather than hdfs and also sets a client truststore location and
    // password on CORE_SETTINGS.
    createConfig(wlc.getService("core_settings1"), CoreSettingsParams.CORE_DEFAULT_FS, "abfs://remote");
    createConfig(wlc.getService("core_settings1"), SecurityParams.SECURE_AUTHENTICATION, "true");
    createConfig(wlc.getService("core_settings1"), HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_LOCATION, "/truststore");
    createConfig(wlc.getService("core_settings1"), HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_PASSWORD, "truststore-password");

    // Property names come from getPropertyName(RELEASE) rather than literals, so the keys expected
    // in ssl-client.xml follow whatever names that release maps to.
    Assert.assertThat(generateConfigs(wlc.getRole("impala1", "host1", MockTestCluster.IMPALAD_RT),
        "hadoop-conf/ssl-client.xml"),
        CoreMatchers.allOf(
            EvaluatedConfigMatchers
                .configEquals("/truststore", HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_LOCATION.getPropertyName(RELEASE)),
            EvaluatedConfigMatchers
                .configEquals("truststore-password", HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_PASSWORD.getPropertyName(RELEASE))));
  }

  @Test
  public void testSpark() {
    createSdx();

    MockTestCluster wlc =
        createEmptyDistrox(sdxCluster, RELEASE)
            .hostCount(3)
            .services("CORE_SETTINGS", "YARN",
                "SPARK_ON_YARN", "ZOOKEEPER")
            .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT, MockTestCluster.NM_RT)
            .roles("spark_on_yarn1", "host2", "SPARK_YARN_HISTORY_SERVER")
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .build();

    createConfig(wlc.getService("core_settings1"), CoreSettingsParams.CORE_DEFAULT_FS, "hdfs://remote");
    createConfig(wlc.getService("core_settings1"), SecurityParams.SECURE_AUTHENTICATION, "true");

    // The JobHistory role of yarn1 is checked, and its file is core-site.xml with no hadoop-conf
    // prefix, unlike the Impala and Kafka cases.
    DbRole role = wlc.getRole("yarn1", "host1", MockTestCluster.JHS_RT);
    Assert.assertThat(generateConfigs(role, "core-site.xml"),
        CoreMatchers.allOf(EvaluatedConfigMatchers
            .configEquals("hdfs://remote", "fs.defaultFS")));
  }

  @Test
  public void testKafka() {
    createSdx();

    // satisfyDependency explicitly links kafka1 to core_settings1, so the brokers take their
    // Hadoop settings from it.
    MockTestCluster wlc =
        createEmptyDistrox(sdxCluster, RELEASE)
            .hostCount(3)
            .services("CORE_SETTINGS", "KAFKA",
                "ZOOKEEPER")
            .roles("kafka1", "host1", "KAFKA_BROKER")
            .roles("kafka1", "host2", "KAFKA_BROKER")
            .roles("kafka1", "host3", "KAFKA_BROKER")
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
            .satisfyDependency("kafka1", "core_settings1")
            .build();

    createConfig(wlc.getService("core_settings1"), CoreSettingsParams.CORE_DEFAULT_FS, "hdfs://remote");
    createConfig(wlc.getService("core_settings1"), SecurityParams.SECURE_AUTHENTICATION, "true");

    // Each ZooKeeper server gets a distinct SERVER_ID by incrementing from the starting value, so
    // the two servers here get 666 and 667.
    long zkid = 666;
    for (DbRole server : wlc.getService("zookeeper1").getRolesWithType(MockTestCluster.ZKSERVER_RT)) {
      createConfig(server, ZooKeeperParams.SERVER_ID, zkid++);
    }

    DbRole role = wlc.getRole("kafka1", "host1", "KAFKA_BROKER");
    Assert.assertThat(generateConfigs(role, "hadoop-conf/core-site.xml"),
        CoreMatchers.allOf(EvaluatedConfigMatchers
            .configEquals("hdfs://remote", "fs.defaultFS")));
  }

  @Test
  public void testHue() {
    createSdx();

    MockTestCluster wlc =
        createEmptyDistrox(sdxCluster, RELEASE)
            .hostCount(3)
            .services("CORE_SETTINGS", "IMPALA",
                "HUE")
            .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT)
            .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
            .roles(
                "impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT)
            .roles("hue1", "host1", MockTestCluster.HUESERVER_RT, MockTestCluster.HUELB_RT)
            .build();

    createConfig(wlc.getService("core_settings1"), CoreSettingsParams.CORE_DEFAULT_FS, "hdfs://remote");
    createConfig(wlc.getService("core_settings1"), SecurityParams.SECURE_AUTHENTICATION, "true");

    DbRole role = wlc.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    // hue.ini is sectioned, so mapConfigFileSection pulls the [[[default]]] section, where Hue's
    // key is fs_defaultfs.
    Assert.assertThat(mapConfigFileSection(getConfigFiles(role).get("hue.ini"), "[[[default]]]"),
        CoreMatchers.allOf(EvaluatedConfigMatchers
                .configEquals("hdfs://remote", "fs_defaultfs")));
  }

  @Test
  public void testVpcHue() throws ConfigGenException {
    // No SDX here: a standalone base cluster with HDFS, Hive, YARN and ZooKeeper is built, and the
    // CONFIGURE_HDFS flag is set on it.
    MockTestCluster base =
        MockTestCluster.builder(this)
            .cdhVersion(RELEASE)
            .hostCount(3)
            .services("HDFS", "YARN", "HIVE", "ZOOKEEPER")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
            .roles("hive1", "host2", MockTestCluster.HMS_RT)
            .roles("yarn1", "host3", MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS)
            .build();

    // These two services are handed to the workload cluster through baseServices below.
    DbService hdfs = base.getService("hdfs1");
    DbService hive = base.getService("hive1");

    MockTestCluster wlc =
        MockTestCluster.builder(this)
            .cdhVersion(RELEASE)
            .hostCount(3)
            .services("CORE_SETTINGS", "IMPALA",
                "HUE")
            .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT)
            .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
            .roles(
                "impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT)
            .roles("hue1", "host1", MockTestCluster.HUESERVER_RT, MockTestCluster.HUELB_RT)
            .baseServices(hdfs, hive)
            .build();

    // The expected value is read from the base HDFS client core-site.xml instead of a literal. The
    // get() call throws if fs.defaultFS is absent, which fails the test.
    String expectedDefaultFs =
        getClientConfigFiles(hdfs)
            .get("hadoop-conf/core-site.xml")
            .getConfigs()
            .stream()
            .filter(e -> e.getName().equals("fs.defaultFS"))
            .findFirst()
            .get()
            .getValue();

    // Stubbed before any config generation so that looking up HDFS in the workload cluster's data
    // context returns the base hdfs service.
    Mockito.when(em.findServicesInDataContextByType(wlc.getCluster().getFromDataContext(), "HDFS"))
            .thenReturn(ImmutableList.of(hdfs));

    // Once HDFS is found, the client config of core_settings1 must also include
    // hadoop-conf/hdfs-site.xml.
    Assert.assertTrue(getClientConfigFiles(wlc.getService("core_settings1"))
    .containsKey("hadoop-conf/hdfs-site.xml"));

    // Impala is using CORE_SETTINGS.
    Assert.assertThat(generateConfigs(wlc.getRole("impala1", "host1", MockTestCluster.IMPALAD_RT),
        "hadoop-conf/core-site.xml"),
        CoreMatchers.allOf(EvaluatedConfigMatchers
            .configEquals(expectedDefaultFs, "fs.defaultFS")));
    // The hdfs-site.xml that Impala gets must have short-circuit reads turned off, with
    // dfs.client.read.shortcircuit set to false.
    Assert.assertThat(generateConfigs(wlc.getRole("impala1", "host1", MockTestCluster.IMPALAD_RT),
        "hadoop-conf/hdfs-site.xml"),
        CoreMatchers.allOf(EvaluatedConfigMatchers
            .configEquals("false", "dfs.client.read.shortcircuit")));

    // Hue is using CORE_SETTINGS.
    DbRole role = wlc.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    // Hue must get the same default filesystem as Impala, read from its [[[default]]] section.
    Assert.assertThat(mapConfigFileSection(getConfigFiles(role).get("hue.ini"), "[[[default]]]"),
        CoreMatchers.allOf(EvaluatedConfigMatchers
            .configEquals(expectedDefaultFs, "fs_defaultfs")));
  }
}
