/*
 * Checks that ParamSpecEvaluator finds a parameter's value for a role, whether the value is set on
 * that role, on its own service, or on a service it depends on. setupCluster builds one shared
 * cluster once per class, from CLI strings. It puts HDFS, MapReduce, Hive, Hue and Impala on one
 * host and links them through dependency configs. It also sets a few values to look up. Most tests
 * pick a role by name and pass an evaluator, the expected property name and the expected value to
 * ConfigEvaluatorTestHelpers.assertEvaluatedValue. testScmParam instead writes an SCM-level value
 * and evaluates it at both cluster and service/role level.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.DaemonRoleHandler.ProcessSupplierException;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ParamSpecEvaluatorTest extends AbstractServiceTest {
  /**
   * Every expected property name is resolved against this release, and the cluster is created with
   * its major version, so the two stay consistent.
   */
  private static final Release CDH_VERSION = CdhReleases.CDH5_0_0;

  private static final ParamSpecEvaluator<Long> NN_PORT_EVALUATOR =
    new ParamSpecEvaluator<Long>(HdfsParams.NAMENODE_HDFS_PORT);
  /**
   * The second argument is a format pattern applied to the value, so a port of 1234 comes out as
   * "1234" wrapped in double quotes.
   */
  private static final ParamSpecEvaluator<Long> QUOTED_NN_PORT_EVALUATOR =
    new ParamSpecEvaluator<Long>(HdfsParams.NAMENODE_HDFS_PORT, "\"%s\"");
  private static final ParamSpecEvaluator<String>
  HUE_KERBEROS_PRINCIPAL_SHORT_NAME_EVALUATOR =
      new ParamSpecEvaluator<String>(
          HdfsParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME);
  private static final ParamSpecEvaluator<Boolean> CLIENT_USE_TRASH_EVALUATOR =
    new ParamSpecEvaluator<Boolean>(HdfsParams.HDFS_CLIENT_USE_TRASH);

  /**
   * This string is written into the cluster's config in setupCluster and compared against the
   * evaluated output, so one constant keeps both sides in step.
   */
  private static final String NN_PORT = "1234";
  private static final String HUE_PRINC_SHORT_NAME = "short_hue";


  /**
   * Runs once for the whole class, so every test reads the same cluster; tests that follow rely on
   * the exact roles and dependency links created here.
   */
  @BeforeClass
  public static void setupCluster() {
    // The dependency configs form the chains the tests trace: mapred1 uses hdfs1, hive1 uses
    // mapred1, hue1 uses hive1, and impala1 uses both hdfs1 and hive1. The NameNode port is set
    // only on role nn, while the Hue principal short name is set on service hdfs1 with no role.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createClusterString("cluster1", CDH_VERSION.major()),
        TestUtils.createServiceString("hdfs1", "HDFS", "cluster1"),
        TestUtils.createServiceString("mapred1", "MAPREDUCE", "cluster1"),
        TestUtils.createServiceString("hive1", "HIVE", "cluster1"),
        TestUtils.createServiceString("hue1", "HUE", "cluster1"),
        TestUtils.createServiceString("impala1", "IMPALA", "cluster1"),
        TestUtils.createHostString("host1", "host1", "127.0.0.1"),
        TestUtils.createRoleString("nn", "hdfs1", "host1",
            HdfsServiceHandler.RoleNames.NAMENODE.name()),
        TestUtils.createRoleString("dn", "hdfs1", "host1",
            HdfsServiceHandler.RoleNames.DATANODE.name()),
        TestUtils.createRoleString("jt", "mapred1", "host1",
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
        TestUtils.createRoleString("gw", "mapred1", "host1",
            MapReduceServiceHandler.RoleNames.GATEWAY.name()),
        TestUtils.createRoleString("hs", "hue1", "host1",
            HueServiceHandler.RoleNames.HUE_SERVER.name()),
        TestUtils.createRoleString("is", "impala1", "host1",
            ImpalaServiceHandler.RoleNames.STATESTORE.name()),
        TestUtils.createRoleString("ic", "impala1", "host1",
            ImpalaServiceHandler.RoleNames.CATALOGSERVER.name()),
        TestUtils.createRoleString("id", "impala1", "host1",
            ImpalaServiceHandler.RoleNames.IMPALAD.name()),
        TestUtils.createRoleString("hs2", "hive1", "host1",
            HiveServiceHandler.RoleNames.HIVESERVER2.name()),

        TestUtils.createConfigString(
            MapReduceParams.DFS_CONNECTOR.getTemplateName(), "hdfs1", "mapred1",
            ""),
        TestUtils.createConfigString(
            HiveParams.MAPREDUCE_YARN.getTemplateName(), "mapred1", "hive1",
            ""),
        TestUtils.createConfigString(HueParams.HIVE.getTemplateName(), "hive1",
            "hue1", ""),
        TestUtils.createConfigString(ImpalaParams.DFS_CONNECTOR.getTemplateName(),
            "hdfs1", "impala1", ""),
        TestUtils.createConfigString(ImpalaParams.HIVE.getTemplateName(),
            "hive1", "impala1", ""),

        TestUtils.createConfigString(
            HdfsParams.NAMENODE_HDFS_PORT.getTemplateName(), NN_PORT, "hdfs1",
            "nn"),

        TestUtils.createConfigString(
            HiveParams.HS2_KEYSTORE_PASSWORD.getTemplateName(), "cloudera", "hive1", ""),
        TestUtils.createConfigString(
            HiveParams.HS2_TRUSTSTORE_PASSWORD.getTemplateName(), "cloudera", "hive1", ""),

        TestUtils.createConfigString(
            HdfsParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME.getTemplateName(),
            HUE_PRINC_SHORT_NAME, "hdfs1", ""),

        TestUtils.createConfigString(
            HdfsParams.HDFS_CLIENT_USE_TRASH.getTemplateName(),
            "true", "hdfs1", HdfsServiceHandler.RoleNames.GATEWAY.name()),

        TestUtils.createConfigString(
            CommonParamSpecs.OOM_HEAP_DUMP_DIR.getTemplateName(),
            "/foo", "hdfs1", HdfsServiceHandler.RoleNames.NAMENODE.name()),
        TestUtils.createConfigString(
            CommonParamSpecs.OOM_HEAP_DUMP_DIR.getTemplateName(),
            "/bar", "mapred1", MapReduceServiceHandler.RoleNames.JOBTRACKER.name())
        ));
  }

  /**
   * Checks that the sensitive flag follows the parameter: a port is not sensitive, a keystore
   * password is, and the evaluator's extra boolean can turn the flag off.
   */
  @Test
  public void testSensitive() throws ConfigGenException, ProcessSupplierException {
    ParamSpecEvaluator<Long> nonSensitive = new ParamSpecEvaluator<Long>(HdfsParams.NAMENODE_HDFS_PORT);
    ParamSpecEvaluator<String> keyStorePass =  new ParamSpecEvaluator<String>(HiveParams.HS2_KEYSTORE_PASSWORD);
    // The explicit false is what makes the truststore password come back non-sensitive at the end
    // of the test, while the keystore password built without it comes back sensitive.
    ParamSpecEvaluator<String> trustStorePass =  new ParamSpecEvaluator<String>(HiveParams.HS2_TRUSTSTORE_PASSWORD, false);

    EvaluatedConfig ecNonSensitive = ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "nn", nonSensitive,
        HdfsParams.NAMENODE_HDFS_PORT.getPropertyName(CDH_VERSION), NN_PORT);
    Assert.assertFalse(ecNonSensitive.isSensitive());

    EvaluatedConfig ecKeystorePass = ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "hs2", keyStorePass,
        HiveParams.HS2_KEYSTORE_PASSWORD.getPropertyName(CDH_VERSION), "cloudera");
    Assert.assertTrue(ecKeystorePass.isSensitive());
    EvaluatedConfig ecTruststorePass = ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "hs2", trustStorePass,
                                                                                       HiveParams.HS2_TRUSTSTORE_PASSWORD.getPropertyName(CDH_VERSION),
                                                                                       "cloudera");
    Assert.assertFalse(ecTruststorePass.isSensitive());
  }
  /**
   * Role nn holds the port itself, so no derivation is needed.
   */
  @Test
  public void testDirectRoleParamEvaluation() throws ConfigGenException,
      ProcessSupplierException {
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "nn", NN_PORT_EVALUATOR,
        HdfsParams.NAMENODE_HDFS_PORT.getPropertyName(CDH_VERSION), NN_PORT);
  }

  /**
   * dn has no port of its own, but it is in the same service hdfs1 as nn, so the value 1234 set on
   * nn must still reach it.
   */
  @Test
  public void testDerivedRoleParamFromSameService() throws ConfigGenException,
      ProcessSupplierException {
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "dn", NN_PORT_EVALUATOR,
        HdfsParams.NAMENODE_HDFS_PORT.getPropertyName(CDH_VERSION), NN_PORT);
  }

  /**
   * jt lives in mapred1, which reaches hdfs1 only through its DFS connector dependency, so this
   * proves lookup crosses one service dependency.
   */
  @Test
  public void testDerivedRoleParamFromServiceDependencyService()
      throws ConfigGenException, ProcessSupplierException {
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "jt", NN_PORT_EVALUATOR,
        HdfsParams.NAMENODE_HDFS_PORT.getPropertyName(CDH_VERSION), NN_PORT);
  }

  /**
   * The principal short name was set on service hdfs1 rather than on a role, and nn must still
   * receive it.
   */
  @Test
  public void testDirectServiceParamEvaluation() throws ConfigGenException,
      ProcessSupplierException {
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "nn", HUE_KERBEROS_PRINCIPAL_SHORT_NAME_EVALUATOR,
        HdfsParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME.getPropertyName(
            CDH_VERSION), HUE_PRINC_SHORT_NAME);
  }

  /**
   * Same service-level value, read from a different role in hdfs1.
   */
  @Test
  public void testDerivedServiceParamFromSameService()
      throws ConfigGenException, ProcessSupplierException {
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "dn", HUE_KERBEROS_PRINCIPAL_SHORT_NAME_EVALUATOR,
        HdfsParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME.getPropertyName(
            CDH_VERSION), HUE_PRINC_SHORT_NAME);
  }

  /**
   * hs is in hue1, which reaches hdfs1 only by hue1 to hive1 to mapred1 to hdfs1, so the port
   * travels three dependency links.
   */
  @Test
  public void testIndirectDependencyConfigEvaluation()
      throws ConfigGenException, ProcessSupplierException {
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "hs", NN_PORT_EVALUATOR,
        HdfsParams.NAMENODE_HDFS_PORT.getPropertyName(CDH_VERSION), NN_PORT);
  }

  /**
   * Same lookup as the indirect case, but through the quoting evaluator, so 1234 must come back
   * surrounded by double quotes.
   */
  @Test
  public void testConfigValueFormattingConfigEvaluation()
      throws ConfigGenException, ProcessSupplierException {
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "hs", QUOTED_NN_PORT_EVALUATOR,
        HdfsParams.NAMENODE_HDFS_PORT.getPropertyName(CDH_VERSION),
        '"' + NN_PORT + '"');
  }

  /**
   * setupCluster never sets the NameNode name directory list, and the test expects evaluation on
   * nn to throw ConfigGenException. The null name and value are never compared.
   */
  @Test(expected = ConfigGenException.class)
  public void testMissingRequired() throws ConfigGenException,
      ProcessSupplierException {
    ParamSpec<List<String>> ps = HdfsParams.DFS_NAME_DIR_LIST;
    ConfigEvaluator evaluator = new ParamSpecEvaluator<List<String>>(ps);
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, "nn", evaluator, null, null);
  }

  /**
   * Checks that an SCM-wide parameter, stored on the SCM config container rather than on any
   * cluster object, is still found at both cluster and role level.
   */
  @Test
  public void testScmParam() {
    final ParamSpec<Long> ps = ScmParams.HEARTBEAT_INTERVAL;
    final Long expected = 4200L;
    // Passed to the evaluator as the output name; both evaluations must report this name instead
    // of the parameter's own property name.
    final String propName = "heartbeatPropNameOverride";
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Opens config work on the manager before the setConfig call below writes to the SCM
        // container.
        om.beginConfigWork(cmfEM, "test heartbeat evaluator");
        DbConfigContainerConfigProvider scm = cmfEM.getScmConfigProvider();

        // Set the heart beat value.
        om.setConfig(cmfEM, ps, expected, null, null, null, scm.getConfigContainer(), null);

        // Get the config.
        DbRole role = cmfEM.findRoleByName("gw");
        DbService service = role.getService();
        DbCluster cluster = service.getCluster();
        // The role handler supplies both the handler argument and the prepared configuration for
        // the service/role overload of evaluateConfig.
        RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
        // The third constructor argument overrides the emitted property name, as the two name
        // assertions below show.
        ParamSpecEvaluator<Long> pse = new ParamSpecEvaluator<Long>(ps,
            null, propName, null);
        // getOnlyElement fails if the evaluator yields zero or more than one config, so each call
        // must produce exactly one entry.
        try {
          // Evaluate the config in the context of the cluster.
          EvaluatedConfig cfg = Iterables.getOnlyElement(pse.evaluateConfig(
              ConfigEvaluationContext.of(sdp, cluster, null)));
          Assert.assertEquals(propName, cfg.getName());
          // The evaluated value is text, so parse converts it back to a Long before comparing it
          // with 4200.
          Assert.assertEquals(expected, ps.parse(cfg.getValue()));

          // Now, evaluate the config in service/role context.
          cfg = Iterables.getOnlyElement(pse.evaluateConfig(sdp, service, role,
              rh, rh.prepareConfiguration(role)));
          Assert.assertEquals(propName, cfg.getName());
          Assert.assertEquals(expected, ps.parse(cfg.getValue()));

        } catch (Exception e) {
          // run declares no checked exceptions, so ConfigGenException and others are wrapped to
          // make the test fail with the cause attached.
          throw new RuntimeException(e);
        }
      }
    });
  }
}
