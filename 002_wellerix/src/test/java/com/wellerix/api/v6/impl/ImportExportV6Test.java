/*
 * Checks that the service DAO includes nested roles, service config, role config groups,
 * replication schedules and snapshot policies under the EXPORT view, and leaves roles, config,
 * schedules and policies out under FULL. Class setup points the singleton DAO factory at a spied
 * data provider whose only change is to return a real schedule manager. It then sets API version 6
 * and creates one cluster, one host and one HDFS service carrying a role, a replication schedule
 * and a snapshot policy. The single test reads the same cluster in both views and compares them;
 * the static version context is cleared once all tests finish.
 */
package com.wellerix.api.v6.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHdfsSnapshotPolicyArguments;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.components.CmfSchedulerImpl;
import com.wellerix.cmf.scheduler.components.ScheduleManagerImpl;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class ImportExportV6Test extends BaseTest {
  private static final String CLUSTER_NAME = "myClusterName";
  private static final String CLUSTER_DISPLAY_NAME = "myCluster";
  private static final String SERVICE_NAME = "myServiceName";
  private static final String SERVICE_TYPE = "HDFS";
  /**
   * This is the same singleton that setupDao initializes, so every manager it creates uses the
   * spied provider.
   */
  private static final DAOFactory DAO_FACTORY = ScmDAOFactory.getSingleton();

  @BeforeClass
  public static void setupDao() {
    // A real schedule manager is built from the provider's operations manager and entity manager
    // factory so replication schedules and snapshot policies can be stored.
    ScheduleManager schManager = new ScheduleManagerImpl(sdp.getOperationsManager(),
        sdp.getEntityManagerFactory(), new CmfSchedulerImpl());
    // The spy delegates every call to sdp except getScheduleManager, which returns the manager
    // built above.
    ServiceDataProvider spy = Mockito.spy(sdp);
    Mockito.when(spy.getScheduleManager()).thenReturn(schManager);
    ScmDAOFactory.getSingleton().initialize(spy);

    // The version is set before any DAO call and stays set for the whole class until
    // unsetApiVersion clears it.
    ApiVersionContext.setVersion(6);

    // Create cluster
    ApiCluster cluster = new ApiCluster();
    cluster.setName(CLUSTER_NAME);
    cluster.setVersion(ApiClusterVersion.CDH5);
    DAO_FACTORY.newClusterManager().createClusters(new ApiClusterList(Arrays.asList(cluster)), false);

    // Create host
    ApiHost host = new ApiHost();
    host.setHostId("myHostId");
    host.setHostname("myHostname");
    host.setIpAddress("1.1.1.1");
    host.setRackId("/default");
    // The host id "myHostId" matches the role's host reference below, so the DATANODE role can be
    // placed on it.
    DAO_FACTORY.newHostManager().createHosts(Arrays.asList(host));

    // Create service
    ApiService service = new ApiService();
    service.setName(SERVICE_NAME);
    service.setType(SERVICE_TYPE);
    service.setConfigStale(true);

    ApiClusterRef clusterRef = new ApiClusterRef(CLUSTER_NAME, CLUSTER_DISPLAY_NAME);
    service.setClusterRef(clusterRef);

    // An empty service config object is attached to the service.
    ApiServiceConfig serviceConfig = new ApiServiceConfig();
    service.setConfig(serviceConfig);

    ApiRole role = new ApiRole();
    role.setName("myRoleName");
    role.setType("DATANODE");
    ApiHostRef hostRef = new ApiHostRef("myHostId");
    role.setHostRef(hostRef);

    service.setRoles(Arrays.asList(role));

    ApiReplicationSchedule sched = new ApiReplicationSchedule();
    // Start and end times are 1 ms and 2 ms after the epoch; the export check requires the end
    // time to survive.
    sched.setStartTime(new Date(1));
    sched.setEndTime(new Date(2));
    sched.setDisplayName("sched");
    ApiHdfsReplicationArguments hdfsArguments = new ApiHdfsReplicationArguments();
    hdfsArguments.setMapreduceServiceName("mr");
    hdfsArguments.setSourcePath("/source");
    hdfsArguments.setDestinationPath("/dest");
    hdfsArguments.setSourceService(new ApiServiceRef(null, "a", "b"));
    sched.setHdfsArguments(hdfsArguments);
    service.setReplicationSchedules(Arrays.asList(sched));

    ApiSnapshotPolicy policy = new ApiSnapshotPolicy();
    policy.setName("hdfsPolicy");
    // Five daily snapshots; the export check reads this count back as non-null.
    policy.setDailySnapshots(5L);
    ApiHdfsSnapshotPolicyArguments hdfsPolicyArgs = new ApiHdfsSnapshotPolicyArguments();
    hdfsPolicyArgs.setPathPatterns(Lists.newArrayList("/user"));
    policy.setHdfsArguments(hdfsPolicyArgs);
    service.setSnapshotPolicies(Lists.newArrayList(policy));

    // Add the service to the cluster
    DAO_FACTORY.newServiceManager().createService(CLUSTER_NAME, service.getType(), service);
  }

  @AfterClass
  public static void unsetApiVersion() {
    ApiVersionContext.unsetVersion();
  }

  @Test
  public void testExportView() {
    ApiServiceList exportList = DAO_FACTORY.newServiceManager()
        .getAllServices(CLUSTER_NAME, DataView.EXPORT);
    for (ApiService service : exportList) {
      assertNotNull("Missing roles on service export", service.getRoles());
      assertNotNull("Missing config on service export", service.getConfig());
      assertNotNull("Missing groups on service export", service.getRoleConfigGroups());
      assertNotNull("Missing replication schedules on service export",
          service.getReplicationSchedules());
      assertNotNull("Missing snapshot policies on service export",
          service.getSnapshotPolicies());

      // each list must be non-empty and every entry complete
      assertFalse(service.getRoles().isEmpty());
      for (ApiRole roleSetupInfo : service.getRoles()) {
        assertNotNull("Missing role config on service export", roleSetupInfo.getConfig());
      }
      assertFalse(service.getRoleConfigGroups().isEmpty());
      for (ApiRoleConfigGroup group : service.getRoleConfigGroups()) {
        assertNotNull("Missing group config on service export", group.getConfig());
      }
      assertFalse(service.getReplicationSchedules().isEmpty());
      for (ApiReplicationSchedule sched : service.getReplicationSchedules()) {
        assertNotNull("Missing schedule end time on service export", sched.getEndTime());
      }

      assertFalse(service.getSnapshotPolicies().isEmpty());
      for (ApiSnapshotPolicy policy : service.getSnapshotPolicies()) {
        assertNotNull("Missing daily snapshot count on service export",
            policy.getDailySnapshots());
      }
    }

    // FULL must return the same number of services as EXPORT, but with roles, config, replication
    // schedules and snapshot policies all null.
    ApiServiceList fullList = DAO_FACTORY.newServiceManager()
        .getAllServices(CLUSTER_NAME, DataView.FULL);
    assertEquals("Different views returned different number of services",
        exportList.getServices().size(), fullList.getServices().size());
    for (ApiService service : fullList) {
      assertNull("Roles on service when view != export", service.getRoles());
      assertNull("Config on services when view != export", service.getConfig());
      assertNull("Replication schedules on service when view != export",
          service.getReplicationSchedules());
      assertNull("Snapshot policies on service when view != export",
          service.getSnapshotPolicies());
    }
  }
}
