/*
 * Checks how the Spark history server's event log path parameter becomes the HISTORY_LOG_DIR
 * environment variable of its process, on a regular cluster and on a compute cluster linked to a
 * data context. Class setup loads the Spark CSD bundle once and finds its event log PathParameter,
 * whose default is the expected value. Before each test the database is wiped and both clusters
 * are rebuilt through CLI commands, and fields capture the lookups the tests need. Each test
 * builds a history server process and compares its environment value with the default or a custom
 * value, prefixed by the compute cluster path where relevant.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.csd.components.DynamicDaemonRoleHandler;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.parameters.BasicParameter;
import com.wellerix.csd.descriptors.parameters.PathParameter;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PathParamSpecEvaluatorTest extends AbstractBaseTest {

  
  private DbCluster cluster;
  private DbCluster computeCluster;
  private DbService hdfs;
  /**
   * Compute cluster path plus "/fs"; on cc1 the tests expect HISTORY_LOG_DIR to be this prefix
   * followed by the configured directory.
   */
  private String mcPath;
  private static CsdBundle sparkBundle;
  private static PathParameter eventLog;
  /**
   * Used both for the version of each created cluster and for the service handler lookup in
   * testComputeClusterCustom.
   */
  private static Release release = CdhReleases.LATEST_CDH6_RELEASE;

  @BeforeClass
  public static void setup() throws Exception {
    // Parcel caching is turned off before the base setup runs.
    ParcelHelpers.setCaching(false);
    sparkBundle = CsdTestUtils.getSparkBundle();
    // The Spark bundle is passed in here, so its service type can be used by the createservice
    // commands later.
    AbstractBaseTest.setup(true, false, false, false,
        ImmutableList.of(sparkBundle));

    ServiceDescriptor sd = sparkBundle.getServiceDescriptor();
    // If several parameters share the template name, the last one wins.
    for (BasicParameter bp : sd.getParameters()) {
      if (bp.getName().equals(FirstPartyCsdServiceTypes.SPARK_ON_YARN_EVENT_LOG.getTemplateName())) {
        // The cast assumes the matching parameter is a PathParameter; any other type throws
        // ClassCastException and fails class setup.
        eventLog = (PathParameter) bp;
      }
    }
  }

  @Before
  public void setupCluster () {
    // Wiping first means each test starts from an empty database, whatever an earlier test left
    // behind.
    AbstractBaseTest.cleanDatabase();
    // Each command names objects created by earlier ones (clusters before hosts, services before
    // roles, config groups before the roles using them, and hdfs-1 and hive-1 before the data
    // context dc that cc1 is built on), so reordering breaks setup.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 " + release.majorMinor(),
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice hdfs-1 HDFS cluster1",
        "createrole nn1 hdfs-1 host1 NAMENODE",
        "createrole nn2 hdfs-1 host1 NAMENODE",
        "createservice zookeeper1 ZOOKEEPER cluster1",
        "createrole zs1 zookeeper1 foo SERVER",
        "createservice yarn-1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn-1",
        "createrole rm1 yarn-1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn-1 host2 RESOURCEMANAGER rcg",
        "createrole jh1 yarn-1 host1 JOBHISTORY",
        "createconfig hdfs_service hdfs-1 yarn-1",
        "createconfig dfs_name_dir_list /data hdfs-1 nn1",
        "createconfig dfs_name_dir_list /data hdfs-1 nn2",
        "createconfig zookeeper_service zookeeper1 yarn-1",
        "createservice spark-1 " + sparkBundle.getServiceType() + " cluster1",
        "createroleconfiggroup grp1 SPARK_YARN_HISTORY_SERVER spark-1",
        "createrole role1 spark-1 host1 SPARK_YARN_HISTORY_SERVER grp1",
        "createroleconfiggroup grp2 GATEWAY spark-1",
        "createrole role2 spark-1 host1 GATEWAY grp2",
        "createservice hive-1 HIVE cluster1",
        "createdatacontext dc dc cluster1 custom hdfs-1 hive-1",
        "createcomputecluster cc1 " + release.majorMinor() + " dc",
        "createhost host3 host3.fakedomain.com 1.2.3.4 /rack1",
        "createhost host4 host4.fakedomain.com 5.6.7.8 /rack1",
        "createservice hdfsc-1 HDFS cc1",
        "createrole nnc1 hdfsc-1 host3 NAMENODE",
        "createservice zookeeperc1 ZOOKEEPER cc1",
        "createrole zsc1 zookeeperc1 host3 SERVER",
        "createservice yarnc-1 YARN cc1",
        "createroleconfiggroup rcgc RESOURCEMANAGER yarnc-1",
        "createrole rmc1 yarnc-1 host3 RESOURCEMANAGER rcgc",
        "createrole rmc2 yarnc-1 host4 RESOURCEMANAGER rcgc",
        "createrole jhc1 yarnc-1 host3 JOBHISTORY",
        "createservice sparkc-1 " + sparkBundle.getServiceType() + " cc1",
        "createroleconfiggroup grpc1 SPARK_YARN_HISTORY_SERVER sparkc-1",
        "createrole rolec1 sparkc-1 host3 SPARK_YARN_HISTORY_SERVER grpc1",
        "createroleconfiggroup grpc2 GATEWAY sparkc-1",
        "createrole rolec2 sparkc-1 host3 GATEWAY grpc2",
        "createconfig hdfs_service hdfsc-1 yarnc-1",
        "createconfig dfs_name_dir_list /data hdfsc-1 nnc1",
        "createconfig zookeeper_service zookeeperc1 yarnc-1"
    ));
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        cluster = em.findClusterByName("cluster1");
        computeCluster = em.findClusterByName("cc1");
        hdfs = em.findServiceByName("hdfs-1");
        // For example, if getClusterPath returns P, mcPath is P + "/fs".
        mcPath = DataContextConnectorServiceHandler.getClusterPath(computeCluster) +
            "/fs";
      }
    });
  }

  @After
  public void cleanupDatabase() {
    cleanDatabase();
  }

  @Test
  public void testZeroEvaluatedConfigs() throws ConfigGenException {
    // The builder values only need to form a valid spec, since the evaluator below never reads a
    // real value.
    PathParamSpec pps = PathParamSpec
      .builder()
      .pathType(PathParamSpec.PathType.LOCAL_MANAGED_DIR)
      .templateName("lineage_event_log_dir")
      .supportedVersions("lineage_event_log_dir")
      .displayGroupKey("config.common.logs.display_group")
      .displayNameKey("config.common.csd.lineage_log_dir.display_name")
      .displayNameArguments(new String[]{"Test"})
      .descriptionKey("config.common.csd.lineage_log_dir.description")
      .descriptionArguments(new Object[]{"Test"})
      .required(false)
      .authority("AUTH_NAVIGATOR").build();

    // An evaluator whose value is always null should produce no configs.
    PathParamSpecEvaluator ppse = new PathParamSpecEvaluator(pps) {
      @Override
      protected String getParamSpecValue(ConfigEvaluationContext ctx) throws ConfigGenException {
        return null;
      }
    };
    // A context built from sdp alone, with no cluster, service or role attached.
    ConfigEvaluationContext cec = ConfigEvaluationContext.of(sdp);
    Assert.assertTrue(ppse.evaluateConfig(cec, "dummy").isEmpty());
  }

  @Test
  public void testBaseCluster() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService spark = em.findServiceByName("spark-1");
        DbRole sparkRole = em.findRoleByName("role1");
        // Spark roles come from the CSD, so their handler is cast to DynamicDaemonRoleHandler to
        // reach makeProcess.
        RoleHandler rh = shr.getRoleHandler(spark, "SPARK_YARN_HISTORY_SERVER");
        try {
          DynamicDaemonRoleHandler drh = (DynamicDaemonRoleHandler)rh;
          DbProcess process = drh.makeProcess(sparkRole, ImmutableList.of());
          // On the base cluster no prefix is added, so the variable must equal the descriptor
          // default exactly.
          String baseExpectedString = eventLog.getDefault();
          Assert.assertEquals(baseExpectedString,
              process.getEnvironment().get("HISTORY_LOG_DIR"));
        } catch (Exception e) {
          // run cannot throw checked exceptions, so any failure is wrapped and rethrown to fail
          // the test.
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testComputeCluster() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService spark = em.findServiceByName("sparkc-1");
        DbRole sparkRole = em.findRoleByName("rolec1");
        RoleHandler rh = shr.getRoleHandler(spark, "SPARK_YARN_HISTORY_SERVER");
        try {
          DynamicDaemonRoleHandler drh = (DynamicDaemonRoleHandler)rh;
          DbProcess process = drh.makeProcess(sparkRole, ImmutableList.of());
          // Same role type as testBaseCluster but on cc1, so the default D is expected as mcPath +
          // D.
          String baseExpectedString = eventLog.getDefault();
          Assert.assertEquals(mcPath + baseExpectedString,
              process.getEnvironment().get("HISTORY_LOG_DIR"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testComputeClusterCustom() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService yarn = em.findServiceByName("yarnc-1");
        DbRole yarnRole = em.findRoleByName("jhc1");
        DbService spark = em.findServiceByName("sparkc-1");
        DbRole sparkRole = em.findRoleByName("rolec1");
        RoleHandler rh = shr.getRoleHandler(yarn, yarnRole.getRoleType());
        // The handler is fetched by service type and release to get the typed PathParamSpec, which
        // setConfig needs instead of the descriptor's BasicParameter.
        ServiceHandler sparkHandler = sdp.getServiceHandlerRegistry().get("SPARK_ON_YARN", release);
        PathParamSpec sparkParam = sparkHandler.getConfigSpec().getParam(FirstPartyCsdServiceTypes.SPARK_ON_YARN_EVENT_LOG);
        // A remote store URI for YARN's remote app log dir; the Spark assertion below does not use
        // it.
        String yarnRemote = "s3a://account/my/bucket";
        String sparkHistDir = "/usr/other/userp_specific_hist";
        // Custom remote app log dir for YARN and custom history dir for Spark.
        sdp.getOperationsManager().setConfig(em, YarnParams.NM_REMOTE_APP_LOG_DIR, 
            yarnRemote, yarn, null, null, null, null);
        sdp.getOperationsManager().setConfig(em, sparkParam, 
            sparkHistDir, spark, null, null, null, null);
        // Generating and unzipping the JobHistory configuration runs config generation with the
        // custom remote log dir in place; only an IOException from unzipping fails the test here.
        Map<String, Object>configs = HandlerUtil.getConfigs(sdp, yarn, yarnRole, rh);
        byte[] zipbuf = rh.generateConfiguration(yarnRole, configs);
        try {
          ZipUtil.unzip(zipbuf);
        } catch (IOException ioe) {
          throw new RuntimeException(ioe);
        }
        try {
          // Here the handler is looked up from the role itself rather than from the service and
          // role type.
          DynamicDaemonRoleHandler drh = (DynamicDaemonRoleHandler)shr.getRoleHandler(sparkRole);
          DbProcess process = drh.makeProcess(sparkRole, ImmutableList.of());
          // The custom Spark directory replaces the default but still gets the prefix: mcPath +
          // "/usr/other/userp_specific_hist".
          Assert.assertEquals(mcPath + sparkHistDir,
              process.getEnvironment().get("HISTORY_LOG_DIR"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

      }
    });
  }
}
