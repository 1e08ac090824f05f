/*
 * Checks that the Kudu gflags transform adds Hive metastore flags to a gflag file according to how
 * Hive is set up and whether Kerberos is on. setupCluster builds a mock CDH6 cluster with Hive,
 * HDFS and YARN, registers Kudu from its bundle, adds a Kudu service and master role, and links
 * Hive to Kudu and YARN. It then builds the context for the Kudu master role. Each test must call
 * setupCluster first, then transforms an empty SimpleConfigFile and checks flag names in the
 * mapped result.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertThat;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Test;

public class KuduGflagsTransformTest extends MockBaseTest {
  /**
   * Both fields are assigned only in setupCluster and stay null until it runs.
   */
  private ConfigEvaluationContext ctx;
  private DbService hiveService;

  public void setupCluster(boolean withKerberos) {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(
        CdhReleases.LATEST_CDH6_RELEASE).
        services("HIVE", "HDFS", "YARN").
        roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT).
        roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT).
        roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT).
        enableKerberos(withKerberos).build();
    // The Kudu service handler is registered from the bundle before the KUDU service is added
    // below.
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getKuduBundle(), sdp,
        CdhReleases.LATEST_CDH6_RELEASE);

    DbRole nnRole = cluster.getRole("hdfs1-host1-NAMENODE");

    hiveService = cluster.getService("hive1");
    DbService yarnService = cluster.getService("yarn1");
    DbService kuduService = cluster.addService("KUDU", false,
        MockTestCluster.AutoDependencyLevel.NONE, withKerberos);
    // This role is the Kudu master whose context the transform runs in.
    DbRole kuduRole = cluster.addRole("kudu1", "host1", "KUDU_MASTER");

    createConfig(nnRole.getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    // Points Hive's KUDU parameter at the Kudu service; testNoConfigs changes another Hive setting
    // on the same hiveService after this call.
    createConfig(hiveService, HiveParams.KUDU, kuduService);
    createConfig(hiveService, HiveParams.MAPREDUCE_YARN, yarnService);

    // The context covers the Kudu service and master role together with that role's handler from
    // the registry, and its last argument is null.
    ctx = ConfigEvaluationContext.of(sdp, kuduService, kuduRole,
        sdp.getServiceHandlerRegistry().getRoleHandler(kuduRole), null);
  }

  @Test
  public void testKerberosDisabled() throws ConfigGenException {
    setupCluster(false);
    ConfigFile gflagFile = new SimpleConfigFile("/foo/gflagfile");

    KuduGflagsTransform t = new KuduGflagsTransform();
    // transformConfigFile returns a file; reassigning gflagFile makes the checks read the returned
    // file, not the input.
    gflagFile = t.transformConfigFile(ctx, gflagFile);

    final Map<String, EvaluatedConfig> configMap = mapConfigFile(gflagFile);

    assertThat(configMap, EvaluatedConfigMatchers.hasAllConfigs("hive_metastore_uris"));
    // Without Kerberos the URIs flag is written but the SASL flag is left out.
    assertThat(configMap, EvaluatedConfigMatchers.noneOfConfigs("hive_metastore_sasl_enabled"));

  }

  @Test
  public void testKerberosEnabled() throws ConfigGenException {
    setupCluster(true);
    ConfigFile gflagFile = new SimpleConfigFile("/foo/gflagfile");

    KuduGflagsTransform t = new KuduGflagsTransform();
    gflagFile = t.transformConfigFile(ctx, gflagFile);

    final Map<String, EvaluatedConfig> configMap = mapConfigFile(gflagFile);

    // With Kerberos both flags are present.
    assertThat(configMap, EvaluatedConfigMatchers.hasAllConfigs("hive_metastore_uris",
        "hive_metastore_sasl_enabled"));

  }


  @Test
  public void testNoConfigs() throws ConfigGenException {
    setupCluster(false);
    // With Hive set to bypass the metastore server, neither flag is written, not even the URIs.
    createConfig(hiveService, HiveParams.HIVE_BYPASS_METASTORE_SERVER, true);
    ConfigFile gflagFile = new SimpleConfigFile("/foo/gflagfile");

    KuduGflagsTransform t = new KuduGflagsTransform();
    gflagFile = t.transformConfigFile(ctx, gflagFile);

    final Map<String, EvaluatedConfig> configMap = mapConfigFile(gflagFile);

    assertThat(configMap, EvaluatedConfigMatchers.noneOfConfigs("hive_metastore_uris",
        "hive_metastore_sasl_enabled"));
  }
}
