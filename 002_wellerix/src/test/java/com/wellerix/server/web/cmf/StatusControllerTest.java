/*
 * Tests StatusController against entities that a CLI script creates once for the whole class: one
 * host, HDFS, HBase, MapReduce and MGMT services with one role each, and a second cluster holding
 * another HDFS service. Each test reads ids by name through its own short CmfEntityManager session
 * and passes them to the controller's status, role status, client config or summary table methods.
 * A test then checks that the call returns, that it throws MessageException for an id shifted by
 * 100, the HTTP status it writes, or text in the rendered HTML. The staleness test works on the
 * role entity directly rather than through the controller.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.components.UserSettingTransactionManagerImpl;
import com.wellerix.server.web.cmf.include.GenericServiceSummaryRows;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class StatusControllerTest extends BaseTest {
  private static StatusController sc;

  @BeforeClass
  public static void setupTest() {
    sc = new StatusController();
    // The controller is initialized before the fixture exists, so it must look entities up per
    // request rather than cache them here.
    sc.initialize(emf, sdp, cp);

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost air air 1.1.1.1 /default",
        "createservice hdfs1 HDFS ",
        "createservice hbase1 HBASE ",
        "createservice mr1 MAPREDUCE ",
        "createservice mgmt1 MGMT ",
        "createrole hdfs1-nn1 hdfs1 air NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs1 hdfs1-nn1",
        "createrole hbase1-master1 hbase1 air MASTER",
        "createrole mr1-jt1 mr1 air JOBTRACKER",
        "createrole mgmt1-sm1 mgmt1 air SERVICEMONITOR",
        "createcluster c2 5",
        "createservice hdfs2 HDFS c2"));

    // Make monitoring available for all unit tests
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbRole role = cmfEM.findRoleByName("mgmt1-sm1");
    // Marks the service monitor role RUNNING and commits, so every later session, including the
    // controller's, sees it as running.
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    cmfEM.commit();
    cmfEM.close();

    // These collaborators are set directly on the controller's fields after initialize, in place
    // of wiring.
    sc.txnManager = new UserSettingTransactionManagerImpl(emf, om);
    sc.opsManager = getOperationsManagerWithPersistedUser(om);
    sc.setViewFactory(viewFactory);
  }

  @AfterClass
  public static void cleanup() {
    // Runs once after all tests; entities created by tests are left in place.
    sc.destroy();
  }

  @Test
  public void testConfigGenerationsProcess() {
    // Generate a process
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName("hdfs1");
      DbRole role = cmfEM.findRoleByName("hdfs1-nn1");
      // After a process is attached to the NameNode role, both the role and its service must read
      // FRESH.
      DbTestUtils.makeProcess(role);
      Assert.assertEquals(ConfigStalenessStatus.FRESH, service.getConfigStalenessStatus());
      Assert.assertEquals(ConfigStalenessStatus.FRESH, role.getConfigStalenessStatus());
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }

    cmfEM = new CmfEntityManager(emf);
    try {
      // No commit follows in this block, so the status changes below only test in-memory behaviour
      // and do not reach later tests.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findServiceByName("hdfs1");
      DbRole role = cmfEM.findRoleByName("hdfs1-nn1");

      // Test that the staleness is recomputed if we transition out of running
      role.setConfiguredStatusEnum(RoleState.RUNNING);
      role.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
      role.setConfiguredStatusEnum(RoleState.STOPPED);

      Assert.assertEquals(ConfigStalenessStatus.FRESH, service.getConfigStalenessStatus());
      Assert.assertEquals(ConfigStalenessStatus.FRESH, role.getConfigStalenessStatus());

      // Test that a staleness set while running is kept
      role.setConfiguredStatusEnum(RoleState.RUNNING);
      role.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
      Assert.assertEquals(ConfigStalenessStatus.STALE, service.getConfigStalenessStatus());
      Assert.assertEquals(ConfigStalenessStatus.STALE, role.getConfigStalenessStatus());

    } finally {
      cmfEM.close();
    }
  }

  /**
   * Each lookup opens and closes its own session, so ids can be read between controller calls
   * without holding a session open.
   */
  private long getServiceId(String serviceName) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findServiceByName(serviceName);
      return service.getId();
    } finally {
      cmfEM.close();
    }
  }

  private long getRoleId(String roleName) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRoleByName(roleName);
      return role.getId();
    } finally {
      cmfEM.close();
    }
  }


  @Test
  public void testValidService() throws Exception {
    // Passes if rendering the status page for an existing service throws nothing.
    sc.serviceStatus(new MockHttpSession(), getServiceId("hdfs1"), null, null, false);
  }

  @Test(expected = MessageException.class)
  public void testInvalidService() throws Exception {
    // Adding 100 to a real service id is taken to match no service, and the controller must reject
    // it with MessageException.
    sc.serviceStatus(new MockHttpSession(), getServiceId("hdfs1") + 100, null, null, false);
  }

  /**
   * Renders every service and role page with no monitor data behind them; any exception fails the
   * test.
   */
  @Test
  public void testExceptionHandling() throws Exception {
    sc.serviceStatus(new MockHttpSession(), getServiceId("hdfs1"), null, null, false);
    sc.serviceStatus(new MockHttpSession(), getServiceId("hbase1"), null, null, false);
    sc.serviceStatus(new MockHttpSession(), getServiceId("mr1"), null, null, false);
    sc.roleInstanceStatus(new MockHttpSession(), getServiceId("hdfs1"), getRoleId("hdfs1-nn1"), null, false);
    sc.roleInstanceStatus(new MockHttpSession(), getServiceId("hbase1"), getRoleId("hbase1-master1"), null, false);
    sc.roleInstanceStatus(new MockHttpSession(), getServiceId("mr1"), getRoleId("mr1-jt1"), null, false);
  }

  @Test
  public void testValidRole() throws Exception {
    sc.roleInstanceStatus(new MockHttpSession(), getServiceId("hdfs1"), getRoleId("hdfs1-nn1"), null, false);
  }

  @Test(expected = MessageException.class)
  public void testInvalidRole() throws Exception {
    sc.roleInstanceStatus(new MockHttpSession(), getServiceId("hdfs1"), getRoleId("hdfs1-nn1") + 100, null, false);
  }


  @Test
  public void testGetClientConfigInvalidService() throws Exception {
    // An id that no fixture service has must give 404.
    doGetClientConfig(0xdeadbeefL, 404);
  }

  @Test
  public void testGetClientConfigInvalidServiceHandler() throws Exception {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      // Adds a cluster and a service of type "foobar", which has no client config handler, and
      // commits them, so they stay for later tests.
      DbCluster cluster = new DbCluster("fooCluster", 3L);
      em.persistCluster(cluster);
      DbService foo = new DbService(cluster, "foo1", "foobar");
      em.persistService(foo);
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
    } finally {
      em.close();
    }
    doGetClientConfig(getServiceId("foo1"), 500);
  }

  @Test
  public void testGetClientConfigUnimplemented() throws Exception {
    // The MGMT service exists but has no client config to offer, so the controller answers 501.
    doGetClientConfig(getServiceId("mgmt1"), 501);
  }

  @Test
  public void testGetClientConfigValid() throws Exception {
    MockHttpServletResponse response = doGetClientConfig(getServiceId("hdfs1"), 200);

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      DbService service = em.findServiceByName("hdfs1");
      DbClientConfig cc = service.getClientConfig();
      // Serving the client config must not store one on the service, so this stays null after a
      // 200.
      Assert.assertNull(cc);
      // The body is a zip whose entries are keyed by path inside the archive.
      Map<String, String> configMap = ZipUtil.unzip(response.getContentAsByteArray());
      Assert.assertTrue(configMap.containsKey("hadoop-conf/hdfs-site.xml"));
    } finally {
      em.close();
    }
  }

  @Test
  public void testHdfsServiceSummaryListsNameNode() throws Exception {
    // The monitor has no status for the NameNode, which still gets its row, in an unknown state.
    String summary = renderToString(sc.serviceSummaryTable(new MockHttpSession(),
        getServiceId("hdfs1"), System.currentTimeMillis(), true, null));
    // The NameNode row links to its role status page, e.g. "/instances/7/status\">NameNode
    // (air)</a>" for role id 7.
    Assert.assertTrue(summary, summary.contains(
        "/instances/" + getRoleId("hdfs1-nn1") + "/status\">NameNode (air)</a>"));
    Assert.assertTrue(summary, summary.contains(" (Unknown)</div>"));
  }

  @Test
  public void testServiceSummaryRoleStates() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService hdfs = cmfEM.findServiceByName("hdfs1");
      // Statuses are built by hand and given to the row renderer directly, so no monitor data is
      // needed.
      NameNodeStatus active = NameNodeStatus.createUnknownNameNodeStatus();
      active.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);
      JobTrackerStatus stopped = JobTrackerStatus.createUnknownJobTrackerStatus();
      stopped.setScmRoleState(RoleState.STOPPED);
      StringWriter out = new StringWriter();
      // A NameNode shows its HA state, a role without one its state.
      new GenericServiceSummaryRows()
          .setRoleStatusByRole(ImmutableMap.of(cmfEM.findRoleByName("hdfs1-nn1"), active,
              cmfEM.findRoleByName("mr1-jt1"), stopped))
          .render(out, hdfs, shr.get(hdfs));
      // Collapses all whitespace runs to one space, so line breaks in the markup cannot split the
      // expected text.
      String rows = out.toString().replaceAll("\\s+", " ");
      Assert.assertTrue(rows, rows.contains("NameNode (air)</a> (Active)"));
      Assert.assertTrue(rows, rows.contains("JobTracker (air)</a> (Stopped)"));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Lets the controller write into a fresh mock response, checks its status code and returns the
   * response for body checks.
   */
  private static MockHttpServletResponse doGetClientConfig(long serviceId, int expected) throws IOException {
    MockHttpServletResponse response = new MockHttpServletResponse();
    sc.getServiceClientConfig(serviceId, response);
    Assert.assertEquals(expected, response.getStatus());
    return response;
  }
}
