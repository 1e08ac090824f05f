/*
 * Checks that a NameNode's generated core-site.xml carries the Raz hook settings for Azure ABFS
 * and S3A, and that the Raz REST URL changes with the Raz server's SSL setting. setupCluster
 * builds a one-host mock cluster with HDFS, ZooKeeper, Solr, Ranger and Raz, gives HDFS a name
 * directory, and sets SSL on the Raz server role only when asked. Each test then generates
 * core-site.xml for the NameNode and checks every expected key/value pair in one assertion. The
 * Ranger and Raz bundles are loaded once per class, before any cluster is built.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configContains;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RangerRazServerEvaluatorsTest extends MockBaseTest {
  @BeforeClass
  public static void setup() throws Exception {
    // Both bundles must be registered before setupCluster can use the "RANGER" and "RANGER_RAZ"
    // service types and the "RANGER_ADMIN" and "RANGER_RAZ_SERVER" role types.
    AbstractMockBaseTest.setup(
        ImmutableList.of(
            CsdTestUtils.getRangerBundle(),
            CsdTestUtils.getRangerRazBundle()));
  }

  private MockTestCluster setupCluster(boolean enableSsl) {
    MockTestCluster cluster = MockTestCluster
        .builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "ZOOKEEPER", "SOLR", "RANGER", "RANGER_RAZ")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("ranger1", "host1", "RANGER_ADMIN")
        .roles("ranger_raz1", "host1", "RANGER_RAZ_SERVER").build();

    DbService hdfs = cluster.getService("hdfs1");
    // HDFS gets a single NameNode name directory, /namedir1. It is the only HDFS setting these
    // tests make before generating config.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));

    // When SSL is off, nothing is written, so the non-SSL test sees the role's default.
    // testNonSslCluster's expected URLs show that this default gives http on port 6081.
    if (enableSsl) {
      DbRole rangerRazServer =
          cluster.getRole("ranger_raz1", "host1", "RANGER_RAZ_SERVER");
      // The setting is written by template name as a string, so in this branch the stored value is
      // "true".
      createConfigUnsafe(rangerRazServer,
          FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_SSL_ENABLED.getTemplateName(),
          String.valueOf(enableSsl));
    }

    return cluster;
  }

  @Test
  public void testSslCluster() {
    MockTestCluster cluster = setupCluster(true);

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    // configContains takes the expected value first and the key second. The Raz URL is built from
    // the mock host name, "mocktestcluster" plus the cluster id plus "-host1". With SSL on it uses
    // https and port 6082, and ABFS and S3A must both point at that same URL.
    Assert.assertThat(generateConfigs(nn, "core-site.xml"), CoreMatchers.allOf(
        configContains("org.apache.ranger.raz.hook.abfs.RangerRazTokenProvider", "fs.azure.sas.token.provider.type"),
        configContains("SAS", "fs.azure.account.auth.type"),
        configContains("https://mocktestcluster" + cluster.getCluster().getId() + "-host1:6082/", "fs.azure.ext.raz.rest.host.url"),
        configContains(cluster.getCluster().getDisplayName(), "fs.azure.ext.raz.adls.access.cluster.name"),
        configContains("true", "fs.azure.account.hns.enabled"),
        configContains("org.apache.ranger.raz.hook.abfs.RangerRazIdentityTransformer", "fs.azure.identity.transformer.class"),
        configContains(
            "RazS3SignerPlugin:org.apache.ranger.raz.hook.s3.RazS3SignerPlugin:org.apache.ranger.raz.hook.s3.RazS3SignerPluginInitializer",
            "fs.s3a.custom.signers"),
        configContains("RazS3SignerPlugin", "fs.s3a.s3.signing-algorithm"),
        configContains("org.apache.ranger.raz.hook.s3.RazDelegationTokenBinding", "fs.s3a.delegation.token.binding"),
        configContains("https://mocktestcluster" + cluster.getCluster().getId() + "-host1:6082/", "fs.s3a.ext.raz.rest.host.url")
    ));
  }

  @Test
  public void testNonSslCluster() {
    MockTestCluster cluster = setupCluster(false);

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    // The expectations match the SSL case except that both Raz URLs use http on port 6081. This
    // case also makes no assertion on fs.azure.identity.transformer.class.
    Assert.assertThat(generateConfigs(nn, "core-site.xml"), CoreMatchers.allOf(
        configContains("org.apache.ranger.raz.hook.abfs.RangerRazTokenProvider", "fs.azure.sas.token.provider.type"),
        configContains("SAS", "fs.azure.account.auth.type"),
        configContains("http://mocktestcluster" + cluster.getCluster().getId() + "-host1:6081/", "fs.azure.ext.raz.rest.host.url"),
        configContains(cluster.getCluster().getDisplayName(), "fs.azure.ext.raz.adls.access.cluster.name"),
        configContains("true", "fs.azure.account.hns.enabled"),
        configContains(
            "RazS3SignerPlugin:org.apache.ranger.raz.hook.s3.RazS3SignerPlugin:org.apache.ranger.raz.hook.s3.RazS3SignerPluginInitializer",
            "fs.s3a.custom.signers"),
        configContains("RazS3SignerPlugin", "fs.s3a.s3.signing-algorithm"),
        configContains("org.apache.ranger.raz.hook.s3.RazDelegationTokenBinding", "fs.s3a.delegation.token.binding"),
        configContains("http://mocktestcluster" + cluster.getCluster().getId() + "-host1:6081/", "fs.s3a.ext.raz.rest.host.url")
    ));
  }

}
