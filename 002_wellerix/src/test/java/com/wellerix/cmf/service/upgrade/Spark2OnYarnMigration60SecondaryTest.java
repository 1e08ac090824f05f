/*
 * Checks that converting a Spark 2 service to SPARK_ON_YARN points a dependent CDSW service's CDH6
 * dependency parameter at it. The cluster is built in two steps: first a base HDFS, ZooKeeper and
 * YARN cluster, then extra hosts with a SPARK2_ON_YARN_ECHO service and a CDSW_DELTA service whose
 * CDH5 and CDH6 handlers are spied. The test makes the Spark mock's service type change when
 * setServiceType is called. It then runs convertConfigs and verifies the resulting setConfig call
 * on the shared operations manager mock.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class Spark2OnYarnMigration60SecondaryTest extends MockBaseTest {
  @BeforeClass
  public static void setup() throws Exception {
    // Loads the Spark bundle once, before any test in the class runs.
    setup(ImmutableList.of(CsdTestUtils.getSparkBundle()));
  }

  @Test
  public void testDependencyRestoredForDependents() throws Exception {
    MockTestCluster cluster =
        createCdswDeltaCluster(this, CdhReleases.CDH5_14_0, sdp);
    Spark2OnYarnMigration60 uh = new Spark2OnYarnMigration60(sdp);
    // Services are keyed as the lowercased type plus the index 1, matching the keys that
    // configureCdswDelta builds, e.g. "spark2_on_yarn_echo1".
    DbService spark = cluster.getService("SPARK2_ON_YARN_ECHO".toLowerCase() + "1");
    DbService cdsw = cluster.getService("CDSW_DELTA".toLowerCase() + "1");
    Assert.assertNotNull(spark);
    Assert.assertNotNull(cdsw);

    // The one-element array lets the lambdas below share a value they can change. Once
    // setServiceType("SPARK_ON_YARN") is called, getServiceType returns that type instead of the
    // original one, as a real setter would.
    String[] serviceTypeWrapper = {spark.getServiceType()};
    Mockito.when(spark.getServiceType()).thenAnswer(invocationOnMock -> serviceTypeWrapper[0]);
    Mockito.doAnswer(invocation -> {
      serviceTypeWrapper[0] = "SPARK_ON_YARN";
      return null;
    }).when(spark).setServiceType("SPARK_ON_YARN");

    uh.convertConfigs(em, spark);

    // Looks up the parameter that the migration is expected to set on CDSW, taken from CDSW's CDH6
    // config spec.
    ServiceParamSpec sps = getServiceParam(cdsw, "SPARK_ON_YARN", CdhReleases.CDH6_0_0);
    Assert.assertNotNull(sps);

    // Passes only if setConfig was called with that parameter, the Spark service as the value and
    // the CDSW service next, with the four trailing arguments null.
    Mockito.verify(operationsManager).setConfig(em, (ParamSpec) sps, spark, cdsw, null, null, null, null);
  }

  private ServiceParamSpec getServiceParam(DbService service, String dependencyServiceType, Release version) {
    // Uses the handler registered for the service's type at the given release. The parameter name
    // is the lowercased dependency type plus "_service", so SPARK_ON_YARN gives
    // "spark_on_yarn_service".
    ConfigSpec configSpec = shr.get(service.getServiceType(), version).getConfigSpec();
    return (ServiceParamSpec) configSpec
        .getParam(dependencyServiceType.toLowerCase() + "_service");
  }

  private MockTestCluster createCdswDeltaCluster(AbstractMockBaseTest test, Release version, ServiceDataProvider sdp) {
    MockTestCluster cluster =
        MockTestCluster.builder(test)
            .hostCount(7)
            .cdhVersion(version)
            .services("HDFS", "ZOOKEEPER", "YARN")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
            .roles("hdfs1", "host2", MockTestCluster.DN_RT)
            .roles("hdfs1", "host3", MockTestCluster.DN_RT)
            .roles("hdfs1", "host4", MockTestCluster.DN_RT)
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
            .roles("yarn1", "host2", MockTestCluster.NM_RT)
            .roles("yarn1", "host3", MockTestCluster.NM_RT)
            .roles("yarn1", "host4", MockTestCluster.NM_RT)
            .build();
    return configureCdswDelta(cluster, sdp);
  }

  private MockTestCluster configureCdswDelta(MockTestCluster cluster, ServiceDataProvider sdp) {
    // The index is read before addHosts(3). The first new host key is formatted from the old host
    // count, and each later role group takes the next index.
    int hostIdx = cluster.getAllHosts().size();
    int serviceIdx = 1;
    cluster.addHosts(3);

    CsdTestUtils.createSpark2ServiceHandler(sdp, 5L);
    String hostFormat = "host%s";
    String spark2ServiceKey = "SPARK2_ON_YARN_ECHO".toLowerCase() + serviceIdx;
    cluster.addService("SPARK2_ON_YARN_ECHO");
    String hostKey = String.format(hostFormat, hostIdx++);
    cluster.addRole(spark2ServiceKey, hostKey, "SPARK2_YARN_HISTORY_SERVER_ECHO");
    cluster.addRole(spark2ServiceKey, hostKey, "GATEWAY");

    // Both handlers are spies so that externallyRequiresClientConfigs can be stubbed below for the
    // CDSW service.
    DynamicServiceHandler cdswSh5 = Mockito.spy(CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.createBundle(CsdTestUtils.CDSW_CDH5_DELTA_DIR), sdp, 5L));
    DynamicServiceHandler cdswSh6 = Mockito.spy(CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.createBundle(CsdTestUtils.CDSW_CDH6_DELTA_DIR), sdp, 6L));
    String cdswServiceKey = "CDSW_DELTA".toLowerCase() + serviceIdx;
    cluster.addService("CDSW_DELTA");
    hostKey = String.format(hostFormat, hostIdx++);
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_APPLICATION_ECHO");
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_MASTER_ECHO");
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_DOCKER_ECHO");

    hostKey = String.format(hostFormat, hostIdx++);
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_WORKER_ECHO");
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_DOCKER_ECHO");
    DbService cdsw = cluster.getService(cdswServiceKey);

    // doReturn is used because calling when() on a spy would run the real method while stubbing
    // it.
    Mockito.doReturn(true).when(cdswSh5).externallyRequiresClientConfigs(cdsw);
    Mockito.doReturn(true).when(cdswSh6).externallyRequiresClientConfigs(cdsw);
    return cluster;
  }

}
