/*
 * Exercises the v1 services REST resource end to end through the root proxy inherited from
 * ApiBaseTest. Before each test two clusters are created, one CDH6 and one CDH5. Helper methods
 * send a service create or delete to one of them by version number and name each service
 * "test-service-" plus an integer id. The database is wiped after every test. The tests cover
 * create, delete and list, error responses, config updates and their revision message, role types,
 * commands, metrics parameter checks, HDFS nameservices, config validation and client config
 * deployment.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiNameservice;
import com.wellerix.api.model.ApiNameserviceList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.api.v1.NameservicesResource;
import com.wellerix.api.v1.ServicesResource;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmon.MgmtServiceLocatorException;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServiceUnavailableException;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Tests for the service resource implementation.
 *<p>
 * TODO:
 * <ul>
 *   <li>Test HDFS-specific commands</li>
 *   <li>Test MR-specific commands</li>
 * </ul>
 */
public class ServicesResourceTest extends ApiBaseTest {

  /**
   * Per-instance counter that hands out service ids. JUnit 4 builds a fresh instance for each test
   * method, so every test starts at 0, and names can repeat across tests because cleanup empties
   * the database.
   */
  private int ID = 0;
  private ApiCluster cluster_v1;
  private ApiCluster cluster_v2;

  /**
   * Ten service types picked by id modulo the length, so id 12 maps to index 2, "ZOOKEEPER", and
   * id 3 maps to "HBASE".
   */
  private static final String[] TYPES = new String[] {
    "HDFS",
    "MAPREDUCE",
    "ZOOKEEPER",
    "HBASE",
    "HIVE",
    "HUE",
    "IMPALA",
    "SOLR",
    "SQOOP",
    "OOZIE"
  };

  @Before
  public void init() {
    ClustersResource clusterManager = getRootProxy().getRootV1().getClustersResource();

    ApiCluster cluster2 = new ApiCluster();
    cluster2.setName("svc-test-cluster-2");
    cluster2.setVersion(ApiClusterVersion.CDH6);
    ApiCluster cluster1 = new ApiCluster();
    cluster1.setName("svc-test-cluster-1");
    cluster1.setVersion(ApiClusterVersion.CDH5);

    ApiClusterList list = new ApiClusterList();
    list.add(cluster2);
    list.add(cluster1);

    // The response is indexed on the assumption that clusters come back in request order, so index
    // 0 is the CDH6 cluster and index 1 is the CDH5 one.
    List<ApiCluster> res = clusterManager.createClusters(list).getClusters();
    this.cluster_v2 = res.get(0);
    this.cluster_v1 = res.get(1);
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  private ServicesResource getServicesResource(ApiCluster cluster) {
    return getRootProxy().getRootV1().getClustersResource().getServicesResource(cluster.getName());
  }

  private NameservicesResource getNameservicesResource(String serviceName) {
    return getRootProxy().getRootV1().getClustersResource()
        .getServicesResource(cluster_v1.getName()).getNameservicesResource(serviceName);
  }

  private ApiService serviceAction(int id, String type, long version, boolean create) {
    return serviceAction(id, type, null, version, create);
  }

  /**
   * Static and driven by a Supplier, so the resource is looked up only when the call happens.
   * Create posts a one-element list and asserts that exactly one service comes back. Delete goes
   * by name and asserts that the returned name matches. A null displayName is passed through
   * unchanged.
   */
  public static ApiService serviceAction2(Supplier<ServicesResource> resourceSupplier, String type, String name, String displayName, long version, boolean create) {
    ApiService svc = new ApiService();
    svc.setName(name);
    svc.setType(type);
    svc.setDisplayName(displayName);
    ApiServiceList list = new ApiServiceList();
    list.getServices().add(svc);

    if (create) {
      ApiServiceList res = resourceSupplier.get().createServices(list);
      assertEquals(1, res.getServices().size());
      return res.getServices().get(0);
    } else {
      ApiService deletedService = resourceSupplier.get().deleteService(svc.getName());
      assertEquals(deletedService.getName(), svc.getName());
      return deletedService;
    }
  }

  private ApiService serviceAction(int id, String type, String displayName, long version, boolean create) {
    // Only version 5 selects the CDH5 cluster, and every other value goes to the CDH6 cluster. For
    // example, createService(3, 6L) creates an "HBASE" service named "test-service-3" in
    // svc-test-cluster-2.
    ApiCluster cluster = (version == 5L) ? cluster_v1 : cluster_v2;
    return serviceAction2(() -> getServicesResource(cluster),
        type, "test-service-" + id, displayName, version, create);
  }

  private ApiService createService(int id, String type, long version) {
    return serviceAction(id, type, version, true);
  }

  private ApiService createService(int id, String type) {
    return serviceAction(id, type, 5L, true);
  }

  private ApiService createService(int id, long version) {
    // The type comes from the id, so a later delete with the same id and version rebuilds the same
    // name and type.
    return createService(id, TYPES[id % TYPES.length], version);
  }

  private ApiService createService(int id) {
    return createService(id, TYPES[id % TYPES.length]);
  }

  private ApiService deleteService(int id, long version) {
    return serviceAction(id, TYPES[id % TYPES.length], version, false);
  }

  private ApiService deleteService(int id, String type) {
    return serviceAction(id, type, 5L, false);
  }

  private ApiService deleteService(int id) {
    return deleteService(id, TYPES[id % TYPES.length]);
  }

  /**
   * Checks name and type for equality, and checks only that the actual service has a cluster ref
   * and a state. The cluster name is compared only when the expected service carries a cluster
   * ref.
   */
  private void compareService(ApiService expected, ApiService actual) {
    assertEquals(expected.getName(), actual.getName());
    assertEquals(expected.getType(), actual.getType());
    assertNotNull(actual.getClusterRef());
    assertNotNull(actual.getServiceState());
    if (expected.getClusterRef() == null) {
      if (expected.getClusterRef() != null) {
        assertEquals("default", expected.getClusterRef().getClusterName());
      }
    } else {
      assertEquals(expected.getClusterRef().getClusterName(), actual.getClusterRef().getClusterName());
    }
  }

  @Test
  public void testCreateDeleteService() {
    // A create followed by a delete of the same id must return matching name and type, since both
    // go to the CDH5 cluster.
    int id = ID++;
    ApiService svc = createService(id);
    ApiService deleted = deleteService(id);
    compareService(svc, deleted);
  }

  @Test
  public void testListServices() {
    ApiService[] services = new ApiService[3];
    int[] ids = new int[services.length];
    for (int i = 0 ; i < services.length; i++) {
      ids[i] = ID++;
      services[i] = createService(ids[i], 6L);
    }
    // Counts only listed services whose names match the three just created. Each match is read
    // again individually before comparing, and other services in the cluster are ignored.
    int found = 0;
    ApiServiceList list = getServicesResource(cluster_v2).readServices(null);
    for (ApiService svc : list.getServices()) {
      for (int i = 0; i < services.length; i++) {
        if (services[i].getName().equals(svc.getName())) {
          svc = getServicesResource(cluster_v2).readService(svc.getName());
          compareService(services[i], svc);
          found ++;
          break;
        }
      }
    }
    // Every listed service, not just the matched ones, must carry health summary, stale-config and
    // health-check fields.
    for (ApiService service : list.getServices()) {
      assertNotNull("Service w/view=full did not have health summary",
          service.getHealthSummary());
      assertNotNull("Service w/view=full did not have stale config info",
          service.getConfigStale());
      assertNotNull("Service w/view=full did not have health checks",
          service.getHealthChecks());
    }
    // Exactly three matches are required, so a missing service or a name that appears twice in the
    // list both fail here.
    assertEquals(services.length, found);
    for (int id : ids) {
      deleteService(id, 6L);
    }
  }

  @Test
  public void testErrors() {
    int id = ID++;
    createService(id);
    try {
      // Creating the same id again repeats name and type; any exception counts as success.
      createService(id);
      fail("Should not create duplicate service.");
    } catch (Exception e) {
      // Ok.
    }
    try {
      // ID has already moved past the created id, so "test-service-" plus ID names a service that
      // was never created.
      getServicesResource(cluster_v2).readService("test-service-" + ID);
      fail("Should not retrieve non-existant service.");
    } catch (NotFoundException e) {
      // Ok.
    }
    try {
      // Deletes the same never-created name in the CDH5 cluster, which must give
      // NotFoundException.
      deleteService(ID);
      fail("Should not delete non-existant service.");
    } catch (NotFoundException e) {
      // Ok.
    }
  }

  @Test
  public void testServiceConfig() {
    ApiService svc = createService(ID++, 6L);

    // The full view is read so that role type configs are present for the role-level update below.
    ApiServiceConfig cfg = getServicesResource(cluster_v2).readServiceConfig(svc.getName(), DataView.FULL);
    ApiServiceConfig newCfg = new ApiServiceConfig();

    populateConfig(cfg, newCfg);

    assertNotNull(cfg.getRoleTypeConfigs());
    assertFalse(cfg.getRoleTypeConfigs().isEmpty());

    // Only the first role type's config is copied into the update, and only it is checked after
    // the update.
    ApiRoleTypeConfig rtConfig = new ApiRoleTypeConfig();
    rtConfig.setRoleType(cfg.getRoleTypeConfigs().get(0).getRoleType());
    populateConfig(cfg.getRoleTypeConfigs().get(0), rtConfig);
    newCfg.setRoleTypeConfigs(Arrays.asList(rtConfig));

    String message = "Config update test.";
    newCfg = getServicesResource(cluster_v2).updateServiceConfig(svc.getName(), message, newCfg);
    checkConfig(cfg, newCfg);

    assertNotNull(newCfg.getRoleTypeConfigs());
    assertFalse(newCfg.getRoleTypeConfigs().isEmpty());
    checkConfig(cfg.getRoleTypeConfigs().get(0), newCfg.getRoleTypeConfigs().get(0));

    // A separate entity manager reads the stored revision directly, to confirm the message passed
    // to updateServiceConfig was saved on the current revision.
    CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      // A read-only, rollback transaction, so the check leaves no changes behind; close runs in
      // finally even when an assertion fails.
      cmfEM.beginForRollbackAndReadonly();
      DbService dbSvc = cmfEM.findServiceByName(svc.getName());
      DbRevision rev = cmfEM.getRevisionDao().getCurrentRevision(dbSvc).getRev();
      assertEquals(message, rev.getMessage());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testRoleTypeList() {
    ApiService svc = createService(ID++, 6L);
    ApiRoleTypeList list = getServicesResource(cluster_v2).listRoleTypes(svc.getName());
    ServiceHandler shandler = sdp.getServiceHandlerRegistry().get(svc.getType(), 6L);

    // Each role name from the registry's handler for this type and version must appear in the
    // listed names; extra names in the list are allowed.
    for (RoleHandler rh : shandler.getRoleHandlers()) {
      assertTrue(list.getTypeNames().contains(rh.getRoleName()));
    }
  }

  @Test
  public void testStartStopCommand() {
    ApiService svc = createService(ID++, 6L);
    ApiCommand cmd = getServicesResource(cluster_v2).startCommand(svc.getName());
    cmd = getRootProxy().getRootV1().getCommandsResource().readCommand(cmd.getId());
    // The command is read again by id through the commands resource, so the stored record is
    // checked rather than the start response.
    CommandsResourceTest.checkCommand(cmd, false);

    ApiCommandList list = getServicesResource(cluster_v2).listActiveCommands(svc.getName(), DataView.FULL);
    // Once the start command has been read back, the service must have no active commands.
    assertTrue(list.getCommands().isEmpty());

    cmd = getServicesResource(cluster_v2).stopCommand(svc.getName());
    cmd = getRootProxy().getRootV1().getCommandsResource().readCommand(cmd.getId());
    CommandsResourceTest.checkCommand(cmd, false);

    // The stop command is already finished, so aborting it must be refused with
    // BadRequestException.
    try {
      getRootProxy().getRootV1().getCommandsResource().abortCommand(cmd.getId());
      fail("Should fail to abort command that is not running.");
    } catch (BadRequestException e) {
      // Ignore.
    }

    list = getServicesResource(cluster_v2).listActiveCommands(svc.getName(), DataView.FULL);
    assertTrue(list.getCommands().isEmpty());
  }

  @Test
  public void testServiceSpecificCommands() {
    ApiService zookeeper = createService(ID++, "ZOOKEEPER", 6L);
    ApiService hbase = createService(ID++, "HBASE", 6L);

    try {
      // The HBase root command must be rejected for a ZooKeeper service and accepted for the HBase
      // service below.
      getServicesResource(cluster_v2).createHBaseRootCommand(zookeeper.getName());
      fail("createHBaseRootCommand should fail for zookeeper service.");
    } catch (BadRequestException e) {
      // Pass.
    }

    ApiCommand cmd = getServicesResource(cluster_v2).createHBaseRootCommand(hbase.getName());
    CommandsResourceTest.checkCommand(cmd, false);
  }

  @Test
  public void testMetricsProvider() throws MgmtServiceLocatorException {
    try {
      // The first four calls use the name "any" and fail on their parameters alone, before any
      // service lookup.
      getServicesResource(cluster_v2).getMetrics("any", "invalid-from", "now", null, DataView.SUMMARY);
      fail("Should have failed to parse invalid 'from' date.");
    } catch (BadRequestException e) {
    }
    try {
      getServicesResource(cluster_v2).getMetrics("any", null, "invalid-to", null, DataView.SUMMARY);
      fail("Should have failed to parse invalid 'to' date.");
    } catch (BadRequestException e) {
    }
    try {
      // Here "to" is one hour before "from".
      getServicesResource(cluster_v2).getMetrics("any", "2012-01-01T12:00:00Z", "2012-01-01T11:00:00Z", null, DataView.SUMMARY);
      fail("Should have complained about 'to' being earlier than 'from'.");
    } catch (BadRequestException e) {
    }
    try {
      // The window from 12:00 to 23:00 is eleven hours, which must be rejected as too large.
      getServicesResource(cluster_v2).getMetrics("any", "2012-01-01T12:00:00Z", "2012-01-01T23:00:00Z", null, DataView.SUMMARY);
      fail("Should have complained about large window.");
    } catch (BadRequestException e) {
    }
    // With valid parameters and a real HDFS service the request goes further and must fail with
    // ServiceUnavailableException.
    ApiService svc = createService(ID++, "HDFS", 6L);
    try {
      getServicesResource(cluster_v2).getMetrics(svc.getName(), null, "now", null, DataView.SUMMARY);
      fail("Should have failed with service locator error.");
    } catch (ServiceUnavailableException e) {
    }
  }

  @Test
  public void testNameservices() {
    final String NN_NS_CFG = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName();
    HdfsParams.ZOOKEEPER.getTemplateName();
    // ID advances five times below, so in a fresh instance the host is API_NS_TEST_HOST0, the
    // service hdfs-service-1, the nameservice hdfs-nameservice-2 and the namenodes hdfs_namenode_3
    // and hdfs_namenode_4.
    final String HOST_ID = "API_NS_TEST_HOST" + (ID++);
    TestUtils.createHost(sdp.getEntityManagerFactory(), sdp,
      HOST_ID, HOST_ID, "1.2.3.4");
    ApiService service = new ApiService();
    service.setName("hdfs-service-" + (ID++));
    service.setType("HDFS");
    final String NAME_SERVICE = "hdfs-nameservice-" + (ID++);

    // One config list is shared by both namenodes, so both point at the same nameservice and both
    // sit on the one test host.
    ApiConfigList roleCfg = new ApiConfigList();
    roleCfg.add(new ApiConfig(NN_NS_CFG, NAME_SERVICE));
    ApiRole nn1 = new ApiRole();
    nn1.setName("hdfs_namenode_" + (ID++));
    nn1.setType("NAMENODE");
    nn1.setConfig(roleCfg);
    nn1.setHostRef(new ApiHostRef(HOST_ID));
    ApiRole nn2 = new ApiRole();
    nn2.setName("hdfs_namenode_" + (ID++));
    nn2.setType("NAMENODE");
    nn2.setConfig(roleCfg);
    nn2.setHostRef(new ApiHostRef(HOST_ID));
    service.setRoles(Arrays.asList(nn1, nn2));
    ApiServiceList res = getServicesResource(cluster_v1)
        .createServices(new ApiServiceList(Arrays.asList(service)));
    assertEquals(1, res.getServices().size());

    // The two namenodes must produce exactly one nameservice, named after the configured value.
    ApiNameserviceList nsList = getNameservicesResource(service.getName()).listNameservices(DataView.SUMMARY);
    assertEquals(1, nsList.getNameservices().size());
    ApiNameservice ns = getNameservicesResource(service.getName()).readNameservice(
        nsList.getNameservices().get(0).getName());
    assertEquals(NAME_SERVICE, ns.getName());
    assertNotNull(ns.getHealthSummary());
    assertNotNull(ns.getHealthChecks());
    // Either namenode may be reported active; the other one must then be the standby.
    if (nn1.getName().equals(ns.getActive().getRoleName())) {
      assertEquals(nn2.getName(), ns.getStandBy().getRoleName());
    } else if (nn2.getName().equals(ns.getActive().getRoleName())) {
      assertEquals(nn1.getName(), ns.getStandBy().getRoleName());
    } else  {
      fail("Couldn't match active name node name.");
    }
    // No secondary namenode role was created, so none may be reported.
    assertNull(ns.getSecondary());
  }

  @Test
  public void testConfigValidation() {
    ApiService hue = createService(ID++, "HUE", 5L);

    // Determine all required configs.
    ApiConfigList cfgList = getServicesResource(cluster_v1).readServiceConfig(hue.getName(), DataView.FULL);
    // At least one required config must exist. Each required config must report ERROR validation
    // with a message, since the new HUE service has no values set.
    boolean foundRequired = false;
    for (ApiConfig cfg : cfgList) {
      if (cfg.getRequired()) {
        foundRequired = true;
        assertEquals(ApiConfig.ValidationState.ERROR, cfg.getValidationState());
        assertNotNull(cfg.getValidationMessage());
      }
    }
    assertTrue(foundRequired);

    // TODO: add tests with role configurations that fail validation.
    // TODO: add tests with valid configurations.
  }

  @Test
  public void testDeployClientConfig() {
    // Builds the fixture through the CLI interpreter: host "foo", cluster cdh4, HDFS service hdfs1
    // with NameNode, SecondaryNameNode and DataNode roles, and data directories for each.
    TestUtils.interpretCli(sdp, Arrays.asList(
      "createhost dcc_host foo 1.1.1.1 /default",
      "createcluster cdh4 5",
      "createservice hdfs1 HDFS cdh4",
      "createrole nn1 hdfs1 dcc_host NAMENODE",
      "createrole snn1 hdfs1 dcc_host SECONDARYNAMENODE",
      "createrole dn1 hdfs1 dcc_host DATANODE",
      "createconfig dfs_name_dir_list /data hdfs1 nn1",
      "createconfig fs_checkpoint_dir_list /data hdfs1 snn1",
      "createconfig dfs_data_dir_list /data hdfs1 DATANODE"));
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost h = cmfEM.findHostByHostName("foo");
      // Gives host "foo" a heartbeat at the current instant inside the open transaction, before
      // the deploy calls run.
      h.setHeartbeat(DbTestUtils.makeHostHeartbeat(new Instant()));

      getRootProxy().getRootV3().getClustersResource().readCluster("cdh4");

      try {
        // Should fail -- v1 API requires at least one role to be passed (-ish).
        getRootProxy().getRootV1().getClustersResource().
                getServicesResource("cdh4").deployClientConfigCommand(
                "hdfs1", new ApiRoleNameList());
        fail("Should have failed client config deployment with empty role list in v1.");
      } catch (BadRequestException e) {
        // Pass
      }

      ApiCommand deployCmd =
          getRootProxy().getRootV3().getClustersResource().
              getServicesResource("cdh4").deployClientConfigCommand(
              "hdfs1", new ApiRoleNameList());
      // The v3 API accepts the same empty role list and must return a command that is still
      // active.
      assertTrue(deployCmd.isActive());
    } finally {
      cmfEM.close();
    }
  }
}
