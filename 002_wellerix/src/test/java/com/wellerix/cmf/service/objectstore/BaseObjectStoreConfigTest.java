/*
 * Shared base for object-store config tests. It holds a release and the credential property names
 * to check, and builds a one-host cluster with HDFS, Hive, Impala, YARN and a chosen object-store
 * service. It also generates core-site configs for single Hive and Impala roles and asserts how
 * the credential properties appear in them. A subclass calls createStandardCluster first, fetches
 * one role's configs with a get method, then passes that map to one of the assert methods.
 */
package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Assert;

/**
 * Base class for object store config tests.
 */
public abstract class BaseObjectStoreConfigTest extends MockBaseTest {
  /**
   * Version handed to the cluster builder through cdhVersion.
   */
  protected final Release release;
  /**
   * Property names checked by all three assert methods; each check applies to the whole array.
   */
  protected final String[] credentialProperties;

  public BaseObjectStoreConfigTest(Release release,
                                   String[] credentialProperties) {
    this.release = release;
    this.credentialProperties = credentialProperties;
  }

  /**
   * The given type is added as the fifth service, and every role goes on host1. The returned
   * cluster has its HDFS name and data dirs set and Impala's YARN dependency cleared.
   */
  public MockTestCluster createStandardCluster(
      String objectStoreServiceType) {
    final MockTestCluster cluster =
        MockTestCluster.builder(this).cdhVersion(release)
            .services(
                "HDFS",
                "HIVE",
                "IMPALA",
                "YARN",
                objectStoreServiceType)

            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)

            .roles("impala1", "host1", MockTestCluster.IMPALAD_RT,
                MockTestCluster.IMPCATALOG_RT,
                MockTestCluster.IMPSTATESTORE_RT)

            .roles("hive1", "host1", MockTestCluster.HMS_RT,
                MockTestCluster.HS2_RT,
                MockTestCluster.WEBHCAT_RT)

            .roles("yarn1", "host1", MockTestCluster.RM_RT,
                MockTestCluster.JHS_RT)
            .build();

    // emit dfs.namedir config so that we can apply security to the role.
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    // emit dfs.datadir config so that we can apply security to the role.
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(
          new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    // unset the YARN dependency of Impala.
    createConfig(cluster.getService("impala1"), ImpalaParams.YARN_FOR_RM, null);

    return cluster;
  }

  /**
   * Each getter looks up one role on host1 and generates one config file for it. The Hive roles
   * read core-site.xml, while the Impala roles read hadoop-conf/core-site.xml.
   */
  public Map<String, EvaluatedConfig> getHmsConfigs(MockTestCluster cluster) {
    DbRole hms = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);
    return generateConfigs(hms, "core-site.xml");
  }

  public Map<String, EvaluatedConfig> getHs2Configs(MockTestCluster cluster) {
    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.HS2_RT);
    return generateConfigs(hs2, "core-site.xml");
  }

  /**
   * Returns the WebHCat role's configs, even though the local is named hs2.
   */
  public Map<String, EvaluatedConfig> getWebhcatConfigs(MockTestCluster cluster) {
    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.WEBHCAT_RT);
    return generateConfigs(hs2, "core-site.xml");
  }

  public Map<String, EvaluatedConfig> getImpaladConfigs(MockTestCluster cluster) {
    DbRole impalad = cluster.getRole("impala1", "host1", MockTestCluster.IMPALAD_RT);
    return generateConfigs(impalad, "hadoop-conf/core-site.xml");
  }

  public Map<String, EvaluatedConfig> getImpalaCatalogConfigs(MockTestCluster cluster) {
    DbRole impalad = cluster.getRole("impala1", "host1", MockTestCluster.IMPCATALOG_RT);
    return generateConfigs(impalad, "hadoop-conf/core-site.xml");
  }

  /**
   * Passes only if every credential property is present, not concealed and encrypted. The matchers
   * run in that order, so the first one that fails is the one reported.
   */
  public void assertCredentialsEmittedEncrypted(
      Map<String, EvaluatedConfig> configs) {
    Assert.assertThat(configs, EvaluatedConfigMatchers.hasAllConfigs(credentialProperties));
    Assert.assertThat(configs, EvaluatedConfigMatchers.notConcealed(credentialProperties));
    Assert.assertThat(configs, EvaluatedConfigMatchers.areEncrypted(credentialProperties));
  }

  /**
   * Same checks as the encrypted variant, except the last matcher requires plain-text values.
   */
  public void assertCredentialsEmittedPlainText(
      Map<String, EvaluatedConfig> configs) {
    Assert.assertThat(configs, EvaluatedConfigMatchers.hasAllConfigs(credentialProperties));
    Assert.assertThat(configs, EvaluatedConfigMatchers.notConcealed(credentialProperties));
    Assert.assertThat(configs, EvaluatedConfigMatchers.arePlainText(credentialProperties));
  }

  /**
   * Passes when no credential property is present. Otherwise it falls back to requiring the
   * credential properties to be concealed.
   */
  public void assertNoCredentials(
      Map<String, EvaluatedConfig> configs) {
    try {
      // An AssertionError here is caught, not reported. Only a failure of the concealed check
      // inside the catch fails the test.
      Assert.assertThat(configs, EvaluatedConfigMatchers.noneOfConfigs(credentialProperties));
    } catch (AssertionError e) {
      // If the credential configs are present, they must be concealed.
      Assert.assertThat(configs, EvaluatedConfigMatchers.areConcealed(credentialProperties));
    }
  }
}
