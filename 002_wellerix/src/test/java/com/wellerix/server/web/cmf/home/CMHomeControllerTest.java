/*
 * Tests the summary that the home-page controller builds from a small test deployment. One static
 * setup creates hosts, a management service, a base cluster with HDFS and Hive, a data context,
 * and a compute cluster with YARN through CLI commands. It then gives a mocked actionables
 * provider a fixed list of validations and computes the display info once. Each test reads that
 * shared display object and checks it against the persisted entities, looked up inside a rollback
 * transaction.
 */
package com.wellerix.server.web.cmf.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.actionables.Actionable;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.wellerix.server.cmf.actionables.FacetableAttributes;
import com.wellerix.server.cmf.actionables.MessageType;
import com.wellerix.server.cmf.actionables.components.ActionablesProviderImpl;
import com.wellerix.server.cmf.components.CmServerState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CMHomeControllerTest extends BaseTest {

  /**
   * The subclass only exposes the controller constructor so the test can build a controller with a
   * mocked actionables provider.
   */
  private static class CMHomeControllerTestHelper extends CMHomeController {
    public final Map<String, AvroHealthReport> servicesAvroHealthReport =
        Maps.newHashMap();

    public CMHomeControllerTestHelper(TrialManager trialMgr,
        CmServerState serverState,
        ActionablesProvider actionablesProvider) {
      super(trialMgr, serverState, actionablesProvider);
    };
  }

  private static CMHomeControllerTestHelper cmHomeController;
  private static CMHomeDisplay displayInfo;
  /**
   * Static counter shared by every createActionable call. Incrementing it before use makes each
   * mocked validation's producer id unique, starting at "notification_producer_id_1".
   */
  private static int notificationCount = 0;

  private static final String baseClusterName = "cluster1";
  private static final String computeClusterName = "computeCluster1";
  private static final String managementServiceName = "mgmt1";
  private static final String baseHdfsServiceName = "hdfs1";
  private static final String baseHiveServiceName = "hive1";
  private static final String dataContextName1 = "dataContext1";
  private static final String computeYarnServiceName = "yarn1";

  /**
   * Builds an actionable around a mocked Validation whose state and suppression flags are fixed by
   * the arguments. A null cluster gives a global actionable, and a non-null cluster gives one
   * faceted to that cluster.
   */
  private static Actionable createActionable(Validation.ValidationState state,
      boolean isSuppressible, boolean isSuppressed, String messageId,
      DbCluster cluster) {
    Validation validation = mock(Validation.class);
    String notificationId = "notification_producer_id_" +
            Integer.toString(++notificationCount);
    when(validation.getNotificationProducerId()).thenReturn(notificationId);
    when(validation.getState()).thenReturn(state);
    when(validation.isSuppressible()).thenReturn(isSuppressible);
    when(validation.isSuppressed()).thenReturn(isSuppressed);

    FacetableAttributes attrs;
    if (cluster == null) {
      attrs = FacetableAttributes.of(MessageType.VALIDATION);
    } else {
      attrs = FacetableAttributes.of(cluster, MessageType.VALIDATION);
    }

    return new Actionable(validation, MessageWithArgs.of(messageId),
        Actionable.NO_DETAILS_MESSAGE, Actionable.NO_LINK, attrs);
  }

  /**
   * The cluster lookup needs an open entity manager, so this must run after setupTest has created
   * cluster1. Any exception during the lookup fails the setup rather than leaving the cluster
   * actionables unset.
   */
  private static void createAllActionables(
      ActionablesProvider actionablesProvider) {
    Actionable globalWarning = createActionable(ValidationState.WARNING,
        true, false, "warning msg", null);
    Actionable globalSuppressedWarning = createActionable(ValidationState.WARNING,
        true, true, "suppressed warning msg", null);
    Actionable globalError = createActionable(ValidationState.ERROR,
        false, false, "error msg", null);

    Actionable cluster1Warning = null;
    Actionable cluster1Error = null;

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbCluster cluster1 = cmfEM.findClusterByName(baseClusterName);
      cluster1Warning = createActionable(ValidationState.WARNING,
          false, false, "warning msg", cluster1);
      cluster1Error = createActionable(ValidationState.ERROR,
          false, false, "error msg", cluster1);
      if ((cluster1Warning == null) || (cluster1Error == null)) {
        throw new Exception("Unable to create cluster actionables");
      }
    } catch (Exception ex) {
      fail("Exception while creating cluster actionables");
    } finally {
      cmfEM.close();
    }

    // The list holds four warning entries: globalWarning twice, one suppressed, and the cluster
    // warning. It also holds two errors. testTopLevelSummary expects 2 critical and 3 warnings,
    // with the suppressed warning the one not counted.
    when(actionablesProvider.getActionables()).thenReturn(
        ImmutableList.of(globalWarning, globalError,
            globalWarning, globalSuppressedWarning,
            cluster1Warning, cluster1Error));
  }

  @BeforeClass
  public static void setupTest() {
    // The controller gets a null server state and a mocked provider, then is initialized with the
    // BaseTest entity manager factory and helpers before any entities exist.
    final ActionablesProvider actionablesProvider = mock(ActionablesProviderImpl.class);
    cmHomeController = new CMHomeControllerTestHelper(tm, null, actionablesProvider);
    cmHomeController.initialize(emf, sdp, cp);

    List<String> services1 = Lists.newArrayList();
    services1.add("hdfs");
    services1.add("hive2");

    List<String> services2 = Lists.newArrayList();
    services2.add("hdfs");

    // Create hosts and a management service
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host-1 1.1.1.1 /default",
        "createhost host2 host-2 1.1.1.2 /default",
        "createhost host3 host-3 1.1.1.3 /default",
        String.format("createservice %s MGMT", managementServiceName),
        String.format("createrole smon %s host3 SERVICEMONITOR", managementServiceName),
        // create a base cluster
        String.format("createcluster %s %s", baseClusterName,
            Long.valueOf(7L)),
        String.format("createservice %s HDFS %s", baseHdfsServiceName,
            baseClusterName),
        String.format("createrole nn1 %s host1 NAMENODE", baseHdfsServiceName),
        String.format("createrole sbn1 %s host2 NAMENODE", baseHdfsServiceName),
        String.format("createrole dn1 %s host2 DATANODE", baseHdfsServiceName),
        String.format("createrole bal1 %s host2 BALANCER", baseHdfsServiceName),
        String.format("createrole journal1 %s host1 JOURNALNODE", baseHdfsServiceName),
        String.format("createrole journal2 %s host1 JOURNALNODE", baseHdfsServiceName),
        String.format("createservice %s HIVE %s", baseHiveServiceName,
            baseClusterName),
        String.format("createrole g1 %s host1 GATEWAY", baseHiveServiceName),
        String.format("createrole hs1 %s host1 HIVESERVER2", baseHiveServiceName),
        String.format("createrole hm1 %s host1 HIVEMETASTORE", baseHiveServiceName),
        String.format("createrole g2 %s host2 GATEWAY", baseHiveServiceName),
        // create a data context
        String.format("createdatacontext %s datacontext-1 %s %s %s %s", dataContextName1,
            baseClusterName, "", baseHdfsServiceName, baseHiveServiceName),
        // create a compute cluster
        String.format("createcomputecluster %s %s %s", computeClusterName,
            Long.valueOf(7L), dataContextName1),
        // create a service for the compute cluster
        String.format("createservice %s YARN %s", computeYarnServiceName,
            computeClusterName)));

    // Actionables are stubbed only after cluster1 exists, and the display info is computed
    // afterwards. Every test reads this single snapshot, so tests must not expect it to reflect
    // later database changes.
    createAllActionables(actionablesProvider);

    try {
      displayInfo = cmHomeController.createCMHomeDisplayInfo();
    } catch (Exception ex) {
      fail("Exception while creating cmhome display info, exception = " +
          ex.getMessage());
    }
  }

  @AfterClass
  public static void cleanup() {
    // The controller is initialized once per class, so it is destroyed once after every test has
    // run.
    cmHomeController.destroy();
  }

  @Test
  public void testCMHomeDisplay() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // check data contexts
        List<DbDataContext> dcList = cmfEM.findAllDataContexts();
        // The display must count every data context in the database, here the single one created
        // in setup.
        assertEquals(dcList.size(), displayInfo.getNumDataContext());

        // The expected single global issue with "error" severity comes from the three global
        // actionables in the stubbed list.
        assertEquals(1L, displayInfo.getNumGlobalConfigIssues());
        assertEquals("error", displayInfo.getGlobalConfigSeverity());

        Map<ClusterType, List<ClusterDisplayModel>> clusterMap =
            displayInfo.getClusterDisplayByTypeMap();
        assertNotNull(clusterMap);
      }
    });
  }

  @Test
  public void testTopLevelSummary() throws Exception {
    TopLevelSummary topLevelSummary = displayInfo.getTopLevelSummary();
    assertNotNull(topLevelSummary);
    assertEquals(2L, topLevelSummary.actionables.critical);
    assertEquals(3L, topLevelSummary.actionables.warning); // one muted
  }

  /**
   * Compares a cluster model's services with the persisted services, position by position. The
   * expected list must therefore be ordered with the same comparator the model uses, and compute
   * clusters drop their DATA_CONTEXT_CONNECTOR services first.
   */
  private void testClusterServices(CmfEntityManager cmfEM, DbCluster cluster,
      ClusterDisplayModel clusterModel) {
    List<DbService> serviceList = cmfEM.findServicesInCluster(cluster);

    // Exclude data context connectors if cluster is compute cluster
    serviceList = cluster.isCompute() ? serviceList.stream()
        .filter(s -> !s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
        .collect(Collectors.toList()) : serviceList;

    Collections.sort(serviceList, new SortDbServiceByName());

    List<ServiceDisplayModel> serviceModelList = clusterModel.getServiceList();
    assertNotNull(serviceModelList);
    assertEquals(serviceList.size(), serviceModelList.size());
    for (int i = 0; i < serviceList.size(); i++) {
      DbService service = serviceList.get(i);
      ServiceDisplayModel serviceModel = serviceModelList.get(i);
      assertEquals(service.getDisplayName(), serviceModel.getDisplayName());
      assertEquals(service.getServiceType(), serviceModel.getServiceType());
    }
  }

  /**
   * Takes the cluster of whichever base service the set's iterator yields first, or returns null
   * when the data context has no base services.
   */
  private DbCluster getDataContextBaseCluster(DbDataContext dataContext) {
    DbCluster cluster = null;
    Set<DbService> baseServices = dataContext.getBaseServices();
    if (!baseServices.isEmpty()) {
      DbService service = baseServices.iterator().next();
      cluster = service.getCluster();
    }
    return cluster;
  }

  /**
   * Collects the data contexts whose base cluster name matches this cluster. It sorts them by
   * display name and checks count, order, names and base-cluster display name against the model.
   */
  private void testBaseClusterDataContexts(CmfEntityManager cmfEM,
      DbCluster cluster, ClusterDisplayModel clusterModel) {
    List<DbDataContext> dcList = cmfEM.findAllDataContexts();

    // find the data contexts that belong to the current cluster
    // and put them in dcClusterList
    List<DbDataContext> dcClusterList = Lists.newArrayList();
    for (DbDataContext dataContext : dcList) {
      DbCluster dcCluster = getDataContextBaseCluster(dataContext);
      if (dcCluster.getName().equals(cluster.getName())) {
        dcClusterList.add(dataContext);
      }
    }
    Collections.sort(dcClusterList, new SortDbDataContextByDisplayName());

    assertEquals(dcClusterList.size(), clusterModel.getNumDataContext());

    List<DataContextDisplayModel> dcModelList =
        clusterModel.getDataContextList();
    assertNotNull(dcModelList);
    assertEquals(dcClusterList.size(), dcModelList.size());
    for (int i = 0; i < dcClusterList.size(); i++) {
      DbDataContext dataContext = dcClusterList.get(i);
      DataContextDisplayModel dcModel = dcModelList.get(i);
      assertEquals(dataContext.getDisplayName(), dcModel.getDisplayName());
      assertEquals(dataContext.getName(), dcModel.getName());
      assertEquals(cluster.getDisplayName(), dcModel.getBaseClusterDisplayName());
    }
  }

  @Test
  public void testBaseClusterDisplayModel() {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        Map<ClusterType, List<ClusterDisplayModel>> clusterMap =
            displayInfo.getClusterDisplayByTypeMap();
        assertNotNull(clusterMap);

        // The entity is loaded inside the rollback transaction so it can be compared with the
        // model captured during setup.
        DbCluster baseCluster = cmfEM.findClusterByName(baseClusterName);

        // There should be just one cluster with ClusterType.BASE_CLUSTER
        List<ClusterDisplayModel> clusterList =
            clusterMap.get(ClusterType.BASE_CLUSTER);
        assertNotNull(clusterList);
        assertEquals(1L, clusterList.size());

        assertEquals(baseCluster.getClusterType(), ClusterType.BASE_CLUSTER);

        // This should be test base cluster
        ClusterDisplayModel clusterModel = clusterList.get(0);
        assertEquals(baseCluster.getName(), clusterModel.getName());
        assertEquals(baseCluster.getDisplayName(), clusterModel.getDisplayName());
        // Expected values for the base cluster: a "stopped" icon, and "error" severity with one
        // config issue, matching the one cluster error in the stubbed actionables.
        assertEquals("stopped",
            clusterModel.getStatusIcon());
        assertEquals("error",
            clusterModel.getConfigSeverity()); // Because of the cluster error
        assertEquals(1L, clusterModel.getNumConfigIssues());

        Set<DbHost> hosts = baseCluster.getHosts();
        assertEquals(hosts.size(), clusterModel.getNumHosts());
        testClusterServices(cmfEM, baseCluster, clusterModel);
        testBaseClusterDataContexts(cmfEM, baseCluster, clusterModel);
      }
    });
  }

  /**
   * A compute cluster shows exactly the one data context it was created from. That entry's base
   * cluster display name is resolved through the context's first base service, so here it is
   * cluster1.
   */
  protected void testComputeClusterDataContext(CmfEntityManager cmfEM,
      DbCluster cluster, ClusterDisplayModel clusterModel) {

    DbDataContext dataContext = cluster.getFromDataContext();
    assertNotNull(dataContext);

    List<DataContextDisplayModel> dcModelList =
        clusterModel.getDataContextList();
    assertNotNull(dcModelList);
    assertEquals(1L, dcModelList.size());
    DataContextDisplayModel dcModel = dcModelList.get(0);
    assertEquals(dataContext.getDisplayName(), dcModel.getDisplayName());
    assertEquals(dataContext.getName(), dcModel.getName());
    DbCluster baseCluster = getDataContextBaseCluster(dataContext);
    assertEquals(baseCluster.getDisplayName(),
        dcModel.getBaseClusterDisplayName());
  }

  @Test
  public void testComputeClusterDisplayModel() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Map<ClusterType, List<ClusterDisplayModel>> clusterMap =
            displayInfo.getClusterDisplayByTypeMap();
        assertNotNull(clusterMap);

        DbCluster computeCluster = cmfEM.findClusterByName(computeClusterName);

        // There should be just one cluster with ClusterType.COMPUTE_CLUSTER
        List<ClusterDisplayModel> clusterList =
            clusterMap.get(ClusterType.COMPUTE_CLUSTER);
        assertNotNull(clusterList);
        assertEquals(1L, clusterList.size());

        assertEquals(computeCluster.getClusterType(), ClusterType.COMPUTE_CLUSTER);

        // This should be the test compute cluster
        ClusterDisplayModel clusterModel = clusterList.get(0);
        assertEquals(computeCluster.getName(), clusterModel.getName());
        assertEquals(computeCluster.getDisplayName(), clusterModel.getDisplayName());
        // No actionables target the compute cluster, so it has a "none" icon, empty severity and
        // zero issues. It still lists one data context.
        assertEquals("none",
            clusterModel.getStatusIcon());
        assertEquals("",
            clusterModel.getConfigSeverity());
        assertEquals(0L, clusterModel.getNumConfigIssues());
        assertEquals(1L, clusterModel.getNumDataContext());

        Set<DbHost> hosts = computeCluster.getHosts();
        assertEquals(hosts.size(), clusterModel.getNumHosts());
        testClusterServices(cmfEM, computeCluster, clusterModel);
        testComputeClusterDataContext(cmfEM, computeCluster, clusterModel);
      }
    });
  }

  /**
   * The management service belongs to no cluster, so it is the one unattached service expected in
   * the display.
   */
  @Test
  public void testUnattachedServiceDisplayModel() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
      List<UnattachedServiceDisplayModel> serviceList =
          displayInfo.getUnattachedServiceList();
        assertNotNull(serviceList);
        assertEquals(1L, serviceList.size());

        UnattachedServiceDisplayModel serviceModel = serviceList.get(0);
        assertEquals(managementServiceName, serviceModel.getName());
        assertEquals("stopped",
            serviceModel.getStatusIcon());
      }
    });
  }
}
