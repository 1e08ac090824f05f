/*
 * Checks the cloud-storage delegation settings that a Knox IDBroker adds to the NameNode's
 * core-site.xml, with and without SSL on the IDBroker. The class setup registers the Knox bundle
 * once. Each check then builds a fresh mock cluster with setupCluster, generates core-site.xml for
 * the NameNode, and matches the connector keys. For S3 and ADLS, the @Test methods run each check
 * twice, once with SSL off and once with it on. The only expected value that changes with SSL is
 * the scheme of the broker address.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertThat;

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

import org.junit.BeforeClass;
import org.junit.Test;

public class KnoxIDBrokerEvaluatorsTest extends MockBaseTest {
  @BeforeClass
  public static void setup() throws Exception {
    // Loads the Knox bundle into the shared base-test setup before any cluster is built, so the
    // KNOX service types and the IDBROKER role type used below can be resolved.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getKnoxBundle()));
  }

  private MockTestCluster setupCluster(boolean enableSsl) {
    // Builds HDFS plus two KNOX services, hdfs1, knox1 and knox2. knox1 runs the gateway and knox2
    // runs the IDBroker, and every role sits on host1, so the expected broker address always names
    // host1.
    MockTestCluster cluster =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
            .services("HDFS", "KNOX", "KNOX")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
            .roles("knox1", "host1", "KNOX_GATEWAY")
            .roles("knox2", "host1", "IDBROKER")
            .build();

    DbService hdfs = cluster.getService("hdfs1");
    // Gives the NameNode a single name directory before its configs are generated by the checks
    // below.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/foo"));

    if (enableSsl) {
      DbRole idBroker = cluster.getRole("knox2", "host1", "IDBROKER");
      // The IDBroker SSL flag is set by its template name on the role itself, so only the
      // IDBroker's setting decides the scheme in the expected addresses.
      createConfigUnsafe(idBroker,
          FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_SSL_ENABLED.getTemplateName(), "true");
    }

    return cluster;
  }

  @Test
  public void testUnsecureClusterS3Connector() {
    this.testS3Configs(false);
  }

  @Test
  public void testUnsecureClusterADLSConnector() {
    this.testADLSConfigs(false);
  }

  @Test
  public void testSecureClusterS3Connector() {
    this.testS3Configs(true);
  }

  @Test
  public void testSecureClusterADLSConnector() {
    this.testADLSConfigs(true);
  }

  public void testSecureClusterGCSConnector() {
    this.testGCSConfigs(true);
  }

  public void testUnsecureClusterGCSConnector() {
    this.testGCSConfigs(false);
  }

  /**
   * Expects S3A to use the IDBroker token binding, with dt and aws-cab as the relative token and
   * credential paths.
   */
  public void testS3Configs(boolean sslEnabled) {
    MockTestCluster cluster = setupCluster(sslEnabled);
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    assertThat(
        generateConfigs(nn, "core-site.xml"),
        allOf(
            configEquals(
                "org.apache.knox.gateway.cloud.idbroker.s3a.IDBDelegationTokenBinding",
                "fs.s3a.delegation.token.binding"
            ),
            configEquals(
                (sslEnabled ? "https" : "http") +
                "://mocktestcluster" + cluster.getCluster().getId() + "-host1:8444/gateway",
                "fs.s3a.ext.cab.address"
            ),
            configEquals("dt", "fs.s3a.ext.cab.dt.path"),
            configEquals("aws-cab", "fs.s3a.ext.cab.path")
        )
    );
  }

  /**
   * Expects ABFS to turn on delegation tokens, use Custom auth with the IDBroker token manager and
   * credential provider, point at azure-cab, and map the service principal through the $superuser
   * and * substitution settings.
   */
  public void testADLSConfigs(boolean sslEnabled) {
    MockTestCluster cluster = setupCluster(sslEnabled);
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    assertThat(
        generateConfigs(nn, "core-site.xml"),
        allOf(
          configEquals(
            "true",
            "fs.azure.enable.delegation.token"
          ),
          configEquals(
            "org.apache.knox.gateway.cloud.idbroker.abfs.AbfsIDBDelegationTokenManager",
            "fs.azure.delegation.token.provider.type"
          ),
          configEquals(
            "Custom",
            "fs.azure.account.auth.type"
          ),
          configEquals(
            "org.apache.knox.gateway.cloud.idbroker.abfs.AbfsIDBCredentialProvider",
            "fs.azure.account.oauth.provider.type"
          ),
          configEquals(
            (sslEnabled ? "https" : "http") +
            "://mocktestcluster" + cluster.getCluster().getId() + "-host1:8444/gateway",
            "fs.azure.ext.cab.address"
          ),
          configEquals("dt", "fs.azure.ext.cab.dt.path"),
          configEquals("azure-cab", "fs.azure.ext.cab.path"),
          configEquals(
            "$superuser",
            "fs.azure.identity.transformer.service.principal.id"
          ),
          configEquals(
            "*",
            "fs.azure.identity.transformer.service.principal.substitution.list"
          )
        )
    );
  }

  /**
   * Same shape as the S3 check, but expects the GCS token binding class and gcp-cab as the
   * credential path.
   */
  public void testGCSConfigs(boolean sslEnabled) {
    MockTestCluster cluster = setupCluster(sslEnabled);
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    assertThat(
        generateConfigs(nn, "core-site.xml"),
        allOf(
            configEquals(
                "org.apache.knox.gateway.cloud.idbroker.google.CABDelegationTokenBinding",
                "fs.gs.delegation.token.binding"
            ),
            configEquals(
                (sslEnabled ? "https" : "http") +
                    "://mocktestcluster" + cluster.getCluster().getId() + "-host1:8444/gateway",
                "fs.gs.ext.cab.address"
            ),
            configEquals("dt", "fs.gs.ext.cab.dt.path"),
            configEquals("gcp-cab", "fs.gs.ext.cab.path")
        )
    );
  }
}
