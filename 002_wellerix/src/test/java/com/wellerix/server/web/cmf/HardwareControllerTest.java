/*
 * Tests the hardware web controller against a fixture built before each test: cluster1 with six
 * hosts, HDFS and MapReduce services, datanodes on h1 to h4, processes on h3 and h4, and the free
 * hosts h5 and h6 added to the cluster with no roles. The controller is a Mockito spy set up with
 * a ServiceDataProvider that wraps a spied OperationsManager, so tests can verify calls made
 * through it and stub the controller's own access checks. Each test acts through the controller
 * and checks the database in a separate transaction afterwards, or verifies calls on the spies.
 * The database is cleaned after each test.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ParamResolver;
import com.wellerix.server.cmf.AbstractBaseTest.RunnableWithCmfEM;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.cmf.components.ServiceDataProviderImpl;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatcher;
import org.mockito.InjectMocks;
import org.mockito.Spy;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class HardwareControllerTest extends BaseTest {

  /**
   * Stubs void methods on the controller spy so they return without running; used for access and
   * authorization checks.
   */
  private static final Answer<Void> VOID_NO_OP = new Answer<Void>() {
    @Override
    public Void answer(InvocationOnMock invocation) throws Throwable {
      return null;
    }
  };
  /**
   * Hosts removed by runTest; h3 and h4 each carry one datanode from DELETE_ROLES and one process
   * created in setup.
   */
  private static final List<String> DELETE_HOSTS = ImmutableList.of("h3", "h4");
  private static final List<String> DELETE_ROLES = ImmutableList.of("dn3", "dn4");
  /**
   * Hosts added to the cluster without roles, used as targets for the host template and the
   * decommission dispatch.
   */
  private static final List<String> FREE_HOSTS = ImmutableList.of("h5", "h6");
  private static final String HDFS = "hdfs1";

  private static final String MR = "mr1";
  private static final String DATANODE = "DATANODE";
  private static final String TASKTRACKER = "TASKTRACKER";
  private static final String DATANODE_RCG = "datanode-rcg";
  private static final String TASKTRACKER_RCG = "tasktracker-rcg";
  private static final String TEST_HOST_TEMPLATE = "test-template";

  @Spy
  private OperationsManager spyOM = om;
  @Spy
  private HostTemplateManager htm = hostTemplateManager;
  @InjectMocks
  private HardwareController hardwareController;
  private HttpServletResponse response;

  @Before
  public void setupController() {
    // Passing spyOM, rather than the base om, routes the controller's operations through the spy
    // that testApplyHostTemplate verifies; collaborators given as null are left unset.
    ServiceDataProvider sdpWithSpyOM = new ServiceDataProviderImpl(emf,
        shr,
        spyOM,
        new RulesEngine(),
        auhr,
        uhr,
        null,
        null,
        null,
        arf,
        dduh,
        null,
        fm,
        tm,
        new EmbeddedDbManager(),
        null,
        scmParamTrackerStore,
        cdhExecutorFactory,
        metricSchemaGeneration,
        currentUserMgr,
        null,
        actionablesProvider,
        releaseDetector,
        scmDbValueStore,
        firehoseRequestService,
        new ConfigHelper(shr, new ParamResolver(shr)),
        null,
        null,
        null,
        null);
    // Spying after injection lets individual controller methods be stubbed below; initialize runs
    // on the spy, so the initialised state and the stubs live on the same object.
    hardwareController = spy(hardwareController);
    hardwareController.initialize(emf, sdpWithSpyOM, cp);
    // Prevent failing on access control (plus we aren't testing that)
    doAnswer(VOID_NO_OP)
        .when(hardwareController)
        .checkHostCmdAccess((List) any(), (String) any());
    doAnswer(VOID_NO_OP)
        .when(hardwareController)
        .checkHostsAccess((List) any(), (String) any());
  }

  @After
  public void tearDown() {
    // The database is emptied before the controller is destroyed.
    cleanDatabase();
    hardwareController.destroy();
  }

  @Before
  public void createClusterAndProcesses() {
    // Only h1 to h4 get roles here; h5 and h6 stay empty until they are added to the cluster later
    // in this method.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createcluster cluster1 5",
            "createhost h1 h1 1.1.1.1 /default",
            "createhost h2 h2 2.2.2.2 /default",
            "createhost h3 h3 3.3.3.3 /default",
            "createhost h4 h4 4.4.4.4 /default",
            "createhost h5 h5 5.5.5.5 /default",
            "createhost h6 h6 6.6.6.6 /default",
            "createservice " + HDFS + " HDFS cluster1",
            "createservice " + MR + " MAPREDUCE cluster1",
            "createconfig hdfs_service " + HDFS + " " + MR,
            "createrole nn1 " + HDFS + " h1 NAMENODE",
            "createrole dn1 " + HDFS + " h1 DATANODE",
            "createrole dn2 " + HDFS + " h2 DATANODE",
            "createrole dn3 " + HDFS + " h3 DATANODE",
            "createrole dn4 " + HDFS + " h4 DATANODE",
            "createrole jt1 " + MR + " h1 JOBTRACKER",
            "createrole tt1 " + MR + " h1 TASKTRACKER"));

    // Links each process to both its role and its host, so a successful delete in runTest must
    // remove processes as well as roles and hosts.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbProcess p1 = new DbProcess("p1");
        DbRole r = cmfEM.findRoleByName("dn3");
        DbHost h = cmfEM.findHostByHostName("h3");
        p1.setRole(r);
        p1.setHost(h);
        r.addProcess(p1);

        DbProcess p2 = new DbProcess("p2");
        r = cmfEM.findRoleByName("dn4");
        h = cmfEM.findHostByHostName("h4");
        p2.setRole(r);
        p2.setHost(h);
        r.addProcess(p2);

        // Create role config groups and the host template
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        // Config work is opened before the role config groups and the template that uses them are
        // created.
        om.beginConfigWork(cmfEM, "setting up groups and templates for test");
        om.createRoleConfigGroup(cmfEM, HDFS, DATANODE, DATANODE_RCG, null);
        om.createRoleConfigGroup(cmfEM, MR, TASKTRACKER, TASKTRACKER_RCG, null);
        hostTemplateManager.createHostTemplate(cmfEM, TEST_HOST_TEMPLATE, cluster.getId());
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            TEST_HOST_TEMPLATE,
            DATANODE_RCG);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            TEST_HOST_TEMPLATE,
            TASKTRACKER_RCG);

        // Each free host gets the oldest supported CDH version and is then added to cluster1
        // without any roles.
        for (DbHost host: cmfEM.findHostsByHostNames(FREE_HOSTS)) {
          TestUtils.setHostCDHVersion(host, HostCDHVersion.oldestSupportedVersion());
          om.addHostToCluster(cmfEM, host, cluster);
        }
      }
    });
  }

  /**
   * Resolves names to ids in a read-only transaction that is rolled back; ids follow the query's
   * result order, not necessarily the order of hostNames.
   */
  private List<Long> getHostIdsFromHostnames(List<String> hostNames) {

    List<Long> hostIds = Lists.newArrayList();
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      for (DbHost h : em.findHostsByHostNames(hostNames)) {
        hostIds.add(h.getId());
      }
      return hostIds;
    } finally {
      em.close();
    }
  }

  /**
   * Checks that roles, hosts and processes exist, attaches a client config to h3, calls
   * deleteHosts, then requires all three to be gone when success is true and all present when it
   * is false.
   */
  private void runTest(final boolean success) {
    final List<Long> hostIds = getHostIdsFromHostnames(DELETE_HOSTS);
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        assertFalse(cmfEM.findRolesByNames(DELETE_ROLES).isEmpty());
        assertFalse(cmfEM.findHostsByHostNames(DELETE_HOSTS).isEmpty());
        assertFalse(cmfEM.getProcessDao().findAll().isEmpty());
      }
    });

    // Add a client config to one of our hosts
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        // getFirst of DELETE_HOSTS is h3, so the client config ties cluster1 to a host that is
        // about to be deleted.
        DbHost host = cmfEM.findHostByHostName(Iterables.getFirst(DELETE_HOSTS, null));

        DbClientConfig cc = new DbClientConfig("foo", "text/plain", "deadbeef".getBytes());
        cc.addHost(host);
        cluster.addClientConfig(cc);
      }
    });

    // Ids are resolved before the client config is added, and the delete runs outside any test
    // transaction.
    hardwareController.deleteHosts("Delete", hostIds);

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // if a test is invalid, nothing should be deleted, otherwise everything should be deleted
        assertEquals(success, cmfEM.findRolesByNames(DELETE_ROLES).isEmpty());
        assertEquals(success, cmfEM.findHostsByHostNames(DELETE_HOSTS).isEmpty());
        assertEquals(success, cmfEM.getProcessDao().findAll().isEmpty());
      }
    });
  }

  /**
   * Decommissions both roles and both hosts first, and asserts each host is deletable, so runTest
   * expects the full delete to go through.
   */
  @Test
  public void testDeleteHostsNormal() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Decommission roles
        for (DbRole r : cmfEM.findRolesByNames(DELETE_ROLES)) {
          r.startDecommissioning();
          r.finishDecommissioning();
        }
        // Make hosts deletable
        for (DbHost h : cmfEM.findHostsByHostNames(DELETE_HOSTS)) {
          h.startDecommissioning();
          h.finishDecommissioning();
          assertTrue(ControllerUtils.isHostDeletable(h, shr, cmfEM));
        }
      }
    });
    runTest(true);
  }

  /**
   * No decommissioning is done, so the hosts are not deletable and runTest expects nothing to be
   * removed.
   */
  @Test
  public void testDeleteHostsInvalid() {
    runTest(false);
  }

  /**
   * Checks that the template is applied once with exactly these ids, and that one
   * HostsStartRolesWithServiceWait global command names h5 and h6 in any order.
   */
  @Test
  public void testApplyHostTemplate() {
    List<Long> hostIds = getHostIdsFromHostnames(FREE_HOSTS);
    hardwareController.applyTemplate(TEST_HOST_TEMPLATE, hostIds, true);
    verify(htm, times(1)).applyHostTemplate(any(CmfEntityManager.class),
        eq(TEST_HOST_TEMPLATE),
        (List) eq(hostIds));
    verify(spyOM, times(1)).executeGlobalCmd(any(CmfEntityManager.class),
        eq("HostsStartRolesWithServiceWait"),
        (CmdArgs) argThat(new BasicCmdArgsMatcher(FREE_HOSTS)));
  }

  @Test
  public void testDecommissionDispatchShowsModal() {
    // Authorization is stubbed only for this test, since hardwareDispatch checks it.
    doAnswer(VOID_NO_OP).when(hardwareController)
        .authorizationCheck((WebController.AuthorizationOp) any());
    String s = renderToString(hardwareController.hardwareDispatch("HostsDecommission",
        getHostIdsFromHostnames(FREE_HOSTS), null, ""));
    // Free hosts are commissioned, so the decommission dialog is shown, not the no-op alert.
    assertFalse(s.contains(I18n.t("message.maintenanceMode.noop")));
    assertTrue(s.contains("HostsMaintenanceCommandModal"));
  }

  /**
   * Traces three states: both hosts decommissioned gives false and false; both recommissioned
   * gives all-commissioned true and mixed false; only h3 decommissioned again gives
   * all-commissioned false and mixed true.
   */
  @Test
  public void testCommissionStates() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hosts = cmfEM.findHostsByHostNames(DELETE_HOSTS);
        for (DbHost h : hosts) {
          h.startDecommissioning();
          h.finishDecommissioning();
        }
        assertEquals(false, hardwareController.isAllCommissioned(hosts));
        assertEquals(false, hardwareController.hasMixedCommissionStates(hosts));
        for (DbHost h : hosts) {
          h.recommission();
        }
        assertEquals(true, hardwareController.isAllCommissioned(hosts));
        assertEquals(false, hardwareController.hasMixedCommissionStates(hosts));
        for (DbHost h : hosts) {
          if (h.getName().equals("h3")) {
            h.startDecommissioning();
            h.finishDecommissioning();
          }
        }
        assertEquals(false, hardwareController.isAllCommissioned(hosts));
        assertEquals(true, hardwareController.hasMixedCommissionStates(hosts));
      }
    });
  }

  /**
   * The cluster is read and its manager closed before the call, so only its id is used afterwards.
   * Output goes to a mocked stream, and the test passes if no exception is thrown.
   */
  @Test
  public void testGetRoleAssignmentData() throws IOException {
    CmfEntityManager cmfEM;
    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbCluster cluster = cmfEM.findClusterByName("cluster1");
    cmfEM.close();
    if (cluster != null) {
      response = mock(HttpServletResponse.class);
      ServletOutputStream mockOutput = mock(ServletOutputStream.class);
      when(response.getOutputStream()).thenReturn(mockOutput);
      hardwareController.getRoleAssignmentsData(response, cluster.getId());
    }
  }

  /**
   * ArgumentMatcher to check if a list of strings exactly matches a list of expected
   * string contained in BasicCmdArgs.
   */
  private class BasicCmdArgsMatcher extends ArgumentMatcher<BasicCmdArgs> {
    /**
     * Held as a sorted copy so comparison ignores the caller's order and the caller's list is
     * never sorted in place.
     */
    private List<String> expected;

    BasicCmdArgsMatcher(List<String> expected) {
      this.expected = Lists.newArrayList(expected);
      Collections.sort(this.expected);
    }

    @Override
    public boolean matches(Object item) {
      // Copies and sorts the command's arguments before comparing, so args [h6, h5] match expected
      // [h5, h6], while any missing or extra argument fails the match.
      List<String> args = Lists.newArrayList(((BasicCmdArgs)item).getArgs());
      Collections.sort(args);
      return expected.equals(args);
    }
  }
}
