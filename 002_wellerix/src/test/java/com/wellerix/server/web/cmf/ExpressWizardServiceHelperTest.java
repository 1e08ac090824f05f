/*
 * Tests how the express wizard service helper picks and orders service handlers for clusters of
 * different versions and types. Before each test a mocked SPARK handler is set up that reports
 * version CDH 6.0.0 and wizard support. getShrWithSpark places that mock, together with the real
 * registry's handlers for the cluster's version, inside a mocked registry. Tests check whether the
 * helper keeps the mock, depending on version, on activated releases and on its service type. They
 * also check the sorted order against the full CDH5 package and which service types appear for
 * compute and base clusters.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ExpressWizardServiceHelperTest extends MockBaseTest {
  private ExpressWizardServiceHelper helper = new ExpressWizardServiceHelper();

  private ServiceHandler spark;

  @Before
  public void setupSpark() {
    // The mock is recreated before each test, so a stub override such as the service type change
    // in the sorting test does not carry over.
    spark = mock(ServiceHandler.class);
    when(spark.getVersion()).thenReturn(CdhReleases.CDH6_0_0);
    when(spark.getServiceType()).thenReturn("SPARK");
    when(spark.isInExpressWizard()).thenReturn(true);
  }

  @Test
  public void testGetAllServiceTypesSparkPackageCdh4() {
    // No activated releases are set, so this version 4 cluster is treated as a package install and
    // the Spark mock must be dropped.
    DbCluster cluster1 = new DbCluster("My Cluster CDH 4", 4L);
    cluster1.setId(1L);

    ServiceHandlerRegistry registry = getShrWithSpark(cluster1);
    List<ServiceHandler> shs = helper.getAllServiceHandlers(cluster1, registry, true);
    // Services capable of running in CDH4 should not contain spark
    assertFalse(shs.contains(spark));
  }

  /**
   * Asserts whether "SQOOP" appears among the service types; the loop keeps scanning after a
   * match, which does not change the result.
   */
  private void checkForSqoop(List<String> serviceTypes, boolean expectedResult) {
    boolean isSqoopPresent = false;
    for (String serviceType : serviceTypes) {
      if (serviceType.equals("SQOOP")) {
        isSqoopPresent = true;
      }
    }
    assertEquals(expectedResult, isSqoopPresent);
  }

  @Test
  public void testGetAllServiceTypesSparkParcelsCdh4() {
    DbCluster cluster1 = new DbCluster("My Cluster CDH 4", 4L);
    cluster1.setId(1L);
    // One mocked release in the activated set makes this version 4 cluster a parcels cluster, and
    // the Spark mock must then be kept.
    DbRelease release = Mockito.mock(DbRelease.class);
    cluster1.setActivatedReleases(ImmutableSet.of(release));

    ServiceHandlerRegistry registry = getShrWithSpark(cluster1);
    List<ServiceHandler> shs = helper.getAllServiceHandlers(cluster1, registry, true);
    // Services capable of running in CDH4 should contain spark when using parcels
    assertTrue(shs.contains(spark));
  }

  @Test
  public void testGetAllServiceTypesSparkPackageCdh5() {
    // For version 5 the plain SPARK mock is dropped both here, without releases, and in the
    // parcels test below.
    DbCluster cluster1 = new DbCluster("My Cluster CDH 5", 5L);
    cluster1.setId(1L);

    ServiceHandlerRegistry registry = getShrWithSpark(cluster1);
    List<ServiceHandler> shs = helper.getAllServiceHandlers(cluster1, registry, true);
    // Services capable of running in CDH5 should not contain spark when using package
    assertFalse(shs.contains(spark));
  }

  @Test
  public void testGetAllServiceTypesSparkParcelsCdh5() {
    DbCluster cluster1 = new DbCluster("My Cluster CDH 5", 5L);
    cluster1.setId(1L);
    DbRelease release = Mockito.mock(DbRelease.class);
    cluster1.setActivatedReleases(ImmutableSet.of(release));

    ServiceHandlerRegistry registry = getShrWithSpark(cluster1);
    List<ServiceHandler> shs = helper.getAllServiceHandlers(cluster1, registry, true);
    // Services capable of running in CDH5 should not contain spark when using parcels
    assertFalse(shs.contains(spark));
  }

  @Test
  public void testServiceTypeSorting() {
    DbCluster cluster1 = new DbCluster("My Cluster CDH 5", 5L);
    cluster1.setId(1L);
    // With its type changed to SPARK_ON_YARN, the mock is kept for a version 5 package cluster,
    // unlike the plain SPARK type.
    when(spark.getServiceType()).thenReturn("SPARK_ON_YARN");

    ServiceHandlerRegistry registry = getShrWithSpark(cluster1);
    List<ServiceHandler> shs = helper.getAllServiceHandlers(cluster1, registry, true);
    // Services capable of running in CDH5 should contain spark on YARN when using package
    assertTrue(shs.contains(spark));
    shs = helper.sortServiceHandlersByFullServiceListInRelease(cluster1.getCdhVersion(), shs);

    List<String> serviceTypes = ExpressWizardServiceHelper.Package.FULL_CDH5.getServiceTypes();
    // For CDH5, the services in the CDH5 FULL package should sort correctly
    checkForSqoop(serviceTypes, false);
    // The sorted list must be longer than the full CDH5 package list, and its first entries must
    // match that list in order; the loop stops at the shorter of the two lengths.
    assertTrue(serviceTypes.size() < shs.size());
    for (int i = 0; i < shs.size() && i < serviceTypes.size(); i++) {
      assertEquals(shs.get(i).getServiceType(), serviceTypes.get(i));
    }
  }

  private ServiceHandlerRegistry getShrWithSpark(DbCluster cluster) {
    List<ServiceHandler> all = Lists.newArrayList();
    // Real handlers for the cluster's version come from the base class's shr, with the Spark mock
    // appended last.
    all.addAll(shr.getAllByVersion(cluster.getCdhVersion()));
    all.add(spark);
    ServiceHandlerRegistry registry = mock(ServiceHandlerRegistry.class);
    // Only getAllByVersion for this exact version is stubbed; other calls on the mock registry
    // return Mockito defaults.
    when(registry.getAllByVersion(cluster.getCdhVersion())).thenReturn(all);
    return registry;
  }

  @Test
  public void testGetAllServiceTypesComputeCluster() {
    // This compute cluster has a local data context; the connector, S3, ADLS and Ranger types must
    // be absent while HDFS stays.
    DbCluster cluster1 = new DbCluster("Compute1", 6L);
    cluster1.setId(1L);
    cluster1.setClusterType(ClusterType.COMPUTE_CLUSTER);
    DbDataContext dc = mock(DbDataContext.class);
    when(dc.isRemote()).thenReturn(false);
    cluster1.setFromDataContext(dc);

    ServiceHandlerRegistry registry = getShrWithSpark(cluster1);
    List<ServiceHandler> shs = helper.getAllServiceHandlers(cluster1, registry, false);
    assertFalse(shs.stream().anyMatch(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")));
    assertTrue(shs.stream().anyMatch(s -> s.getServiceType().equals("HDFS")));
    assertFalse(shs.stream().anyMatch(s -> s.getServiceType().equals("AWS_S3")));
    assertFalse(shs.stream().anyMatch(s -> s.getServiceType().equals("ADLS_CONNECTOR")));
    assertFalse(shs.stream().anyMatch(s -> s.getServiceType().equals("RANGER")));
  }

  @Test
  public void testGetAllServiceTypesDistroXCluster() throws ParamParseException {
    // The current entity manager is stubbed with when(), so it must be a mock here; its SCM config
    // provider reports cdp_environment as PUBLIC_CLOUD, with an SCM-type container.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbConfigContainerConfigProvider conf = mock(DbConfigContainerConfigProvider.class);
    Map<String, String> mapForMock = new HashMap<>();
    mapForMock.put("cdp_environment", "PUBLIC_CLOUD");
    when(conf.getConfigContainerConfigsMap()).thenReturn(mapForMock);
    DbConfigContainer mockContainer = mock(DbConfigContainer.class);
    when(mockContainer.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);
    when(conf.getConfigContainer()).thenReturn(mockContainer);
    when(cmfEM.getScmConfigProvider()).thenReturn(conf);

    DbCluster cluster1 = new DbCluster("Compute1", 6L);
    cluster1.setId(1L);
    cluster1.setClusterType(ClusterType.COMPUTE_CLUSTER);
    DbDataContext dc = mock(DbDataContext.class);
    // This compute cluster has a remote data context and the public-cloud setting; HDFS and HBASE
    // must be offered, while the connector and Ranger must not.
    when(dc.isRemote()).thenReturn(true);
    cluster1.setFromDataContext(dc);

    ServiceHandlerRegistry registry = getShrWithSpark(cluster1);
    List<ServiceHandler> shs = helper.getAllServiceHandlers(cluster1, registry, false);
    assertFalse(shs.stream().anyMatch(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")));
    assertTrue(shs.stream().anyMatch(s -> s.getServiceType().equals("HDFS")));
    assertTrue(shs.stream().anyMatch(s -> s.getServiceType().equals("HBASE")));
    assertFalse(shs.stream().anyMatch(s -> s.getServiceType().equals("RANGER")));
  }

  @Test
  public void testGetAllServiceTypesBaseCluster() {
    // This base cluster has no data context set; HDFS must be offered and the data context
    // connector must not.
    DbCluster cluster1 = new DbCluster("Base1", 6L);
    cluster1.setId(1L);
    cluster1.setClusterType(ClusterType.BASE_CLUSTER);

    ServiceHandlerRegistry registry = getShrWithSpark(cluster1);
    List<ServiceHandler> shs = helper.getAllServiceHandlers(cluster1, registry, false);
    assertFalse(shs.stream().anyMatch(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")));
    assertTrue(shs.stream().anyMatch(s -> s.getServiceType().equals("HDFS")));
  }

}
