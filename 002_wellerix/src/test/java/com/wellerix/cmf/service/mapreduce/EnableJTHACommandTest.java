/*
 * Tests the command that turns a MapReduce service with a single JobTracker into a JobTracker pair
 * with automatic failover. setupServices builds the same small topology before every test from CLI
 * lines, and removeServices wipes it afterwards. The tests share the zkService and enableHaArgs
 * fields that setup fills in. Some tests check the step list from getEnableHASteps against which
 * services are running. Others run AddStandbyJTCommandWork and AddFailoverControllerWork directly
 * and inspect the roles and configs they leave behind, and the rest check checkAvailability and
 * the rejection of bad JobTracker host ids.
 */
package com.wellerix.cmf.service.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.EnableJtHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Test enabling HA on MapReduce JobTracker.
 */
public class EnableJTHACommandTest extends CmfEmBaseTest {

  /**
   * Step count expected when mapreduce1 is running. The stop step comes first, the start step
   * comes second to last, and the step-list tests assert the client-config deploy step comes last.
   * With nothing running the stop and start steps are dropped, leaving NUM_STEPS - 2 = 5.
   */
  private int NUM_STEPS = 7;

  /**
   * ZooKeeper service zk1, looked up in setup. Its id is the failover ZooKeeper id in enableHaArgs
   * and in every AddFailoverControllerWork built here.
   */
  DbService zkService;
  /**
   * Valid arguments shared by the step-list tests and the work-item tests. The new JobTracker host
   * host_id2 is in cluster1 and has no JobTracker, so these arguments pass the host checks that
   * the validation tests trip.
   */
  EnableJtHaCmdArgs enableHaArgs;

  /**
   * Runs before each test. The CLI lines create two clusters and wire the services as dependency
   * configs: MapReduce depends on ZooKeeper and HDFS, and Hive, Impala, Oozie and Hue depend on it
   * directly or through each other.
   */
  @Before
  public void setupServices() {
    // Only host_id, host_id2 and host_id3 exist. "non_existent_host" is used by the validation
    // tests as an id that matches no host, and os1 is placed on the host id "foo", which is
    // never created.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost " + "host_id host1 1.1.1.1 /default",
        "createhost host_id2 host2 2.2.2.2 /default",
        "createhost host_id3 host3 3.3.3.3 /default",
        "createcluster cluster1 5",
        "createcluster cluster2 5",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole zks1 zk1 host_id SERVER",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 host_id NAMENODE",
        "createrole dn1 hdfs1 host_id DATANODE",
        "createconfig zookeeper_service zk1 hdfs1",
        "createservice mapreduce1 MAPREDUCE cluster1",
        "createconfig zookeeper_service zk1 mapreduce1",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createrole jt1 mapreduce1 host_id JOBTRACKER",
        "createrole tt1 mapreduce1 host_id TASKTRACKER",
        "createservice hive1 HIVE cluster1",
        "createrole hivems1 hive1 host_id HIVEMETASTORE",
        "createconfig mapreduce_yarn_service mapreduce1 hive1",
        "createservice impala1 IMPALA cluster1",
        "createrole ss1 impala1 host_id STATESTORE",
        "createrole impalad1 impala1 host_id IMPALAD",
        "createconfig hdfs_service hdfs1 impala1",
        "createconfig hive_service hive1 impala1",
        "createservice oozie1 OOZIE cluster1",
        "createrole os1 oozie1 foo OOZIE_SERVER",
        "createconfig mapreduce_yarn_service mapreduce1 oozie1",
        "createservice hue1 HUE cluster1",
        "createrole hues1 hue1 host_id HUE_SERVER",
        "createconfig oozie_service oozie1 hue1",
        "createconfig hive_service hive1 hue1",
        "createconfig impala_service impala1 hue1"
        ));

    // A separate entity manager is opened and committed so that the cluster assignments and
    // started states are persisted before the test body reads them.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();

    DbHost host1 = cmfEM.findHostByHostId("host_id");
    DbHost host2 = cmfEM.findHostByHostId("host_id2");
    DbHost host3 = cmfEM.findHostByHostId("host_id3");

    DbCluster cluster1 = cmfEM.findClusterByName("cluster1");
    DbCluster cluster2 = cmfEM.findClusterByName("cluster2");

    // host1 and host2 go to cluster1, where mapreduce1 lives, and host3 goes to cluster2.
    // testHostClusterValidation depends on host3 being in the other cluster.
    host1.setCluster(cluster1);
    host2.setCluster(cluster1);
    host3.setCluster(cluster2);

    // The service is read inside the open transaction so its id is available for the shared
    // arguments and the failover work items.
    zkService = cmfEM.findServiceByName("zk1");

    enableHaArgs = new EnableJtHaCmdArgs();
    enableHaArgs.setZkIdForAutoFailover(zkService.getId());
    // Reads back as true from enableHaArgs for the step-list tests; the validation tests also set
    // it to true.
    enableHaArgs.setForceInitZNode(true);
    enableHaArgs.setNewJtHostId("host_id2");
    enableHaArgs.setLogicalName("logicalNameArg");

    // All hosts are started and only zk1 and hdfs1 are started. The availability checks therefore
    // find running ZooKeeper and HDFS roles, while MapReduce and its dependents stay stopped
    // unless a test starts them.
    TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH5);
    TestUtils.startService(cmfEM, "zk1", shr);
    TestUtils.startService(cmfEM, "hdfs1", shr);

    cmfEM.commit();
    cmfEM.close();
  }

  /**
   * Paired with setupServices so that each test starts from an identical database.
   */
  @After
  public void removeServices() {
    cleanDatabase();
  }

  /**
   * Verify the generated steps for enabling HA when all services are stopped.
   */
  @Test
  @CmfEm
  public void testJTHAStepsWithAllStoppedServices() {
    // mapreduce1 and all its dependents are still stopped here, as setup leaves them.
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    // Command built from the service handler registered for mapreduce1, matching how the other
    // step-list tests construct it.
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    List<CmdStep> steps = cmd.getEnableHASteps(mrService, enableHaArgs);
    // No start or stop commands as all services are not running.
    assertEquals("Invalid # of command steps.", NUM_STEPS - 2, steps.size());
    // The last step is cast straight to ExecClusterCmdWork. A step order that put anything else
    // last would fail here with a ClassCastException rather than an assertion message.
    ExecClusterCmdWork deployCCWork = (ExecClusterCmdWork)steps.get(steps.size() - 1).getWork();
    assertEquals(deployCCWork.getCmdName(), "DeployClusterClientConfig");
  }

  /**
   * Verify the generated steps for enabling HA when the MR service is started
   * but none of its downstream dependent services are.
   */
  @Test
  @CmfEm
  public void testJTHAStepsOnlyMRStarted() {
    // Same entity manager for starting the service and for the later cluster lookup, so the
    // started state is visible when the steps are generated.
    CmfEntityManager cmfEM = getEm();
    // Start mapreduce
    DbService mrService = TestUtils.startService(cmfEM, "mapreduce1", shr);

    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    List<CmdStep> steps = cmd.getEnableHASteps(mrService, enableHaArgs);
    // With mapreduce1 running, the two extra steps appear, giving 7 steps.
    assertEquals("Invalid # of command steps.", NUM_STEPS, steps.size());

    // Only mapreduce1 is expected in the stop and start work, because hive1, impala1, oozie1 and
    // hue1 remain stopped.
    List<String> svcNames = ImmutableList.of("mapreduce1");
    Long id = cmfEM.findClusterByName("cluster1").getId();
    // With 7 steps, the stop work is at index 0 and the start work at index 7 - 2 = 5, just before
    // the deploy step at index 6.
    TestUtils.verifyParallelServicesStopWork(steps.get(0).getWork(), id, svcNames);
    TestUtils.verifyParallelServicesStartWork(steps.get(steps.size() - 2).getWork(), id, svcNames);
  }

  /**
   * Verify the generated steps for enabling HA when the MR service and
   * all the downstream dependent services are started.
   */
  @Test
  @CmfEm
  public void testJTHAStepsAllDependentsStarted() {
    CmfEntityManager cmfEM = getEm();
    // The five services started here are also the exact list expected in the stop and start work.
    // Running dependents are stopped and restarted along with mapreduce1, while zk1 and hdfs1 are
    // not in the list.
    ImmutableList<String> svcNames =
        ImmutableList.of("mapreduce1", "hive1", "impala1", "oozie1", "hue1");

    // Start all the services.
    for (String svcName : svcNames) {
      TestUtils.startService(cmfEM, svcName, shr);
    }
    DbService mrService = cmfEM.findServiceByName("mapreduce1");

    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    // The total stays at 7 with dependents running: they are folded into the same parallel stop
    // and start steps rather than adding steps of their own.
    List<CmdStep> steps = cmd.getEnableHASteps(mrService, enableHaArgs);
    assertEquals("Invalid # of command steps.", NUM_STEPS, steps.size());

    Long id = cmfEM.findClusterByName("cluster1").getId();
    // The parallel work is checked against all five services on cluster1's id.
    TestUtils.verifyParallelServicesStopWork(steps.get(0).getWork(), id, svcNames);
    TestUtils.verifyParallelServicesStartWork(steps.get(steps.size() - 2).getWork(), id, svcNames);
  }

  /**
   * Test to ensure that the work items generated by EnableJTHACommand#getEnableHASteps are
   * json serializable.
   */
  @Test
  @CmfEm
  public void testJTHAStepsJsonSerializable() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh = (MapReduceServiceHandler)shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);
    List<CmdStep> steps = cmd.getEnableHASteps(mrService, enableHaArgs);

    // Every generated step is round-tripped through JSON. Its work must serialise and deserialise
    // back to the same concrete class; field values are not compared.
    for (CmdStep step : steps) {
      CmdWork work = step.getWork();
      String json = JsonUtil2.valueAsString(work);
      CmdWork deserializedWork = JsonUtil2.valueFromString(work.getClass(), json);
      assertEquals(work.getClass(), deserializedWork.getClass());
    }
  }

  /**
   * Test creation of Standby Job Tracker
   * CmdWork.
   */
  @Test
  @CmfEm
  public void testCreateStandbyJTRoleCommand() {
    // The standby JobTracker work is run directly instead of through getEnableHASteps. The null
    // role name lets the work pick the role name itself.
    DbService mrService = getEm().findServiceByName("mapreduce1");
    // Add the second JT
    CmdWork addStandbyJtWork = new EnableJTHACommand.AddStandbyJTCommandWork(
        enableHaArgs.getNewJtHostId(), enableHaArgs.getLogicalName(), mrService.getId(),
        null, enableHaArgs.getRoleProperties());
    // The context gets sdp and the test's entity manager, so the work's changes are visible to the
    // assertions below without a commit.
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());
    addStandbyJtWork.doWork(ctx);

    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    // Having a JobTracker on host_id2 besides jt1 on host_id is what the handler must now report
    // as HA.
    assertTrue(sh.isJobTrackerHA(mrService));

    String roleType = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
    // Both expected values are read from the service's base JobTracker role config group, where
    // the work is expected to write them.
    DbRoleConfigGroup rcg = mrService.getBaseRoleConfigGroup(roleType);

    // Ensure that the property defaults were set
    DbConfig config = om.getConfig(getEm(),
        MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS, mrService,
        null, rcg, null, null);
    // The work sets this property to 1 as a default for the HA setup.
    assertEquals("1", config.getValue());

    // Ensure that the logical name was set to the passed in value.
    DbConfig logicalName = om.getConfig(getEm(), MapReduceParams.JOB_TRACKER_NAME, mrService,
        null, rcg, null, null);
    assertEquals("logicalNameArg", logicalName.getValue());
  }


  /**
   * Test create Failover Controller work.
   */
  @Test
  @CmfEm
  public void testAddFailoverControllerWork() {
    // The failover controller work is run before any standby JobTracker is added, so only jt1
    // exists. Its last argument is a host id that setup never creates.
    DbService mrService = getEm().findServiceByName("mapreduce1");

    // Add failover
    CmdWork addFCWork = new EnableJTHACommand.AddFailoverControllerWork(
        mrService.getId(), zkService.getId(), null /* no role name */,
        null /* no role group name */, "newJtHostId");
    // Same context shape as the other work-item tests: sdp plus the test's entity manager.
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());

    addFCWork.doWork(ctx);

    // Re-load the mapreduce instance.
    mrService = getEm().findServiceByName("mapreduce1");

    String fcRoleType = MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
    Set<DbRole> fcRoles = mrService.getRolesWithType(fcRoleType);
    // With only jt1 present, exactly one failover controller role is expected.
    assertEquals(1, fcRoles.size());
  }

  /**
   * Test that we get a failover controller when there is a ZooKeeper
   * dependency.
   */
  @Test
  @CmfEm
  public void testAddFailoverControllerWorkWithZkDependency() {
    // Repeats the failover controller setup with zk1's id as the ZooKeeper dependency. zk1 is
    // already a dependency of mapreduce1 from setup, so exactly one controller role is still
    // expected.
    DbService mrService = getEm().findServiceByName("mapreduce1");
    // Add failover
    CmdWork addStandbyJtWork = new EnableJTHACommand.AddFailoverControllerWork(
        mrService.getId(), zkService.getId(),
        null /* no role name */, null /* no role group name */, "newJtHostId");
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());
    addStandbyJtWork.doWork(ctx);

    // Re-load the mapreduce instance.
    mrService = getEm().findServiceByName("mapreduce1");

    String fcRoleType = MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
    Set<DbRole> fcRoles = mrService.getRolesWithType(fcRoleType);
    assertEquals(1, fcRoles.size());
  }

  /**
   * Test creation of Standby Job Tracker when a name is given.
   */
  @Test
  @CmfEm
  public void testCreateNamedStandbyJTRoleCommand() {
    // Same as testCreateStandbyJTRoleCommand, but with an explicit role name for the new
    // JobTracker.
    DbService mrService = getEm().findServiceByName("mapreduce1");
    // Add the second JT
    CmdWork addStandbyJtWork = new EnableJTHACommand.AddStandbyJTCommandWork(
        enableHaArgs.getNewJtHostId(), enableHaArgs.getLogicalName(),
        mrService.getId(), "secondJtRoleName", enableHaArgs.getRoleProperties());
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());
    addStandbyJtWork.doWork(ctx);

    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    assertTrue(sh.isJobTrackerHA(mrService));

    String roleType = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
    Set<DbRole> jtRoles = mrService.getRolesWithType(roleType);
    // Two JobTrackers: jt1 on host_id and the new one on host_id2.
    assertEquals(2, jtRoles.size());
    for (DbRole jt : jtRoles) {
      // Only the role on the new host is checked for the given name; jt1 keeps its own name.
      if (jt.getHost().getHostId().equals(enableHaArgs.getNewJtHostId())) {
        assertEquals("secondJtRoleName", jt.getName());
      }
    }
  }

  /**
   * Test a failover controller gets the right name if set.
   */
  @Test
  @CmfEm
  public void testNamedFailoverController() {
    // Two JobTrackers are set up first so that the failover work creates one controller per
    // JobTracker.
    DbService mrService = getEm().findServiceByName("mapreduce1");
    // Add the second JT
    CmdWork addStandbyJtWork = new EnableJTHACommand.AddStandbyJTCommandWork(
        enableHaArgs.getNewJtHostId(), enableHaArgs.getLogicalName(),
        mrService.getId(), "secondJtRoleName", enableHaArgs.getRoleProperties());
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());
    addStandbyJtWork.doWork(ctx);

    // Add failover
    CmdWork addFCWork = new EnableJTHACommand.AddFailoverControllerWork(
        mrService.getId(), zkService.getId(), "foo", "bar",
        enableHaArgs.getNewJtHostId());
    // A fresh context is built for the second work item on the same entity manager, so the new
    // JobTracker from the first item is already visible.
    ctx = CmdWorkCtx.of(null, sdp, getEm());
    addFCWork.doWork(ctx);

    // Re-load the mapreduce instance.
    mrService = getEm().findServiceByName("mapreduce1");

    String fcRoleType = MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
    Set<DbRole> fcRoles = mrService.getRolesWithType(fcRoleType);
    // Two controller roles, one for jt1 and one for the new JobTracker.
    assertEquals(2, fcRoles.size());
    for (DbRole jt : fcRoles) {
      // The name arguments are positional. The fourth constructor argument, bar, names the
      // controller on the new JobTracker host, and the third, foo, names the one on the existing
      // host.
      if (jt.getHost().getHostId().equals(enableHaArgs.getNewJtHostId())) {
        assertEquals("bar", jt.getName());
      } else {
        assertEquals("foo", jt.getName());
      }
    }
  }

  /**
   * Test that the failover controller on the new JT host gets the given name
   * when only that name is set.
   */
  @Test
  @CmfEm
  public void testMixedNamedFailoverController() {
    // The new JobTracker role is given the name newJtHostId here; it is a role name, unrelated to
    // the host id used elsewhere.
    DbService mrService = getEm().findServiceByName("mapreduce1");
    // Add the second JT.
    CmdWork addStandbyJtWork = new EnableJTHACommand.AddStandbyJTCommandWork(
        enableHaArgs.getNewJtHostId(), enableHaArgs.getLogicalName(),
        mrService.getId(), "newJtHostId", enableHaArgs.getRoleProperties());
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());
    addStandbyJtWork.doWork(ctx);

    // Add failover
    CmdWork addFCWork = new EnableJTHACommand.AddFailoverControllerWork(
        mrService.getId(), zkService.getId(), null, "bar",
        enableHaArgs.getNewJtHostId());
    // Only the new-host controller name is given; the other name is null, so that controller's
    // name is left to the work and not asserted.
    ctx = CmdWorkCtx.of(null, sdp, getEm());
    addFCWork.doWork(ctx);

    // Re-load the mapreduce instance.
    mrService = getEm().findServiceByName("mapreduce1");

    String fcRoleType = MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
    Set<DbRole> fcRoles = mrService.getRolesWithType(fcRoleType);
    // Two controllers are still created when one name is null.
    assertEquals(2, fcRoles.size());
    for (DbRole jt : fcRoles) {
      if (jt.getHost().getHostId().equals(enableHaArgs.getNewJtHostId())) {
        assertEquals("bar", jt.getName());
      }
    }
  }

  /**
   * Verify that the host exists.
   */
  @Test(expected = IllegalArgumentException.class)
  @CmfEm
  public void testHostExists() {
    // Every validation test builds its own arguments instead of using enableHaArgs, changing only
    // the JobTracker host id so that the IllegalArgumentException can come only from the host
    // check.
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);
    // Same field values as enableHaArgs apart from the host id.
    EnableJtHaCmdArgs cmdArgs = new EnableJtHaCmdArgs();
    cmdArgs.setZkIdForAutoFailover(zkService.getId());
    cmdArgs.setForceInitZNode(true);
    cmdArgs.setNewJtHostId("non_existent_host");
    // A logical name is set so that only the host check can raise the IllegalArgumentException.
    cmdArgs.setLogicalName("logicalNameArg");
    // Expected to throw, because no host has this id.
    cmd.getEnableHASteps(mrService, cmdArgs);
  }

  /**
   * Verify that the cmd args containing the existing master node host id is
   * rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  @CmfEm
  public void testHostNameValidation() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);
    EnableJtHaCmdArgs cmdArgs = new EnableJtHaCmdArgs();
    cmdArgs.setZkIdForAutoFailover(zkService.getId());
    cmdArgs.setForceInitZNode(true);
    // jt1 is running in host_id
    cmdArgs.setNewJtHostId("host_id");
    // A logical name is set so that only the host check can raise the IllegalArgumentException.
    cmdArgs.setLogicalName("logicalNameArg");
    // Expected to throw, because host_id already runs jt1 and a standby there would share the
    // active JobTracker's host.
    cmd.getEnableHASteps(mrService, cmdArgs);
  }

  /**
   * Verify that the cmd args containing the host id in a different cluster is
   * rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  @CmfEm
  public void testHostClusterValidation() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);
    EnableJtHaCmdArgs cmdArgs = new EnableJtHaCmdArgs();
    cmdArgs.setZkIdForAutoFailover(zkService.getId());
    cmdArgs.setForceInitZNode(true);
    // host_id3 belongs to cluster2
    cmdArgs.setNewJtHostId("host_id3");
    // A logical name is set so that only the host check can raise the IllegalArgumentException.
    cmdArgs.setLogicalName("logicalNameArg");
    // Expected to throw, because host_id3 is in cluster2 while mapreduce1 is in cluster1.
    cmd.getEnableHASteps(mrService, cmdArgs);
  }

  /**
   * checkAvailability returns null when enabling HA may proceed, or a message id with arguments
   * naming the first problem found.
   */
  @Test
  @CmfEm
  public void checkHdfsNotPresent() {
    // Deleting hdfs1 removes the HDFS dependency. The expected message arguments are the service
    // type label HDFS and the cluster name cluster1.
    om.deleteService(getEm(), "hdfs1");
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh = (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    // HDFS is reported even though zk1 is still present and running, so the HDFS check must not be
    // masked by the ZooKeeper checks.
    MessageWithArgs err = cmd.checkAvailability(mrService);
    assertEquals(err.messageId, "message.command.enableHA.dependentServiceNotFound");
    assertEquals(err.args[0], "HDFS");
    assertEquals(err.args[1], "cluster1");
  }


  /**
   * hdfs1 still exists but is stopped here; setup started it, so this test stops it first.
   */
  @Test
  @CmfEm
  public void checkHdfsNotSufficientRolesRunning() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    // The stop must happen before checkAvailability so that no HDFS roles are running.
    TestUtils.stopService(getEm(), "hdfs1", shr);
    MapReduceServiceHandler sh = (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    MessageWithArgs err = cmd.checkAvailability(mrService);
    assertEquals(err.messageId, "message.command.enableHA.dependencyNotSufficientRunningRoles");
    assertEquals(err.args[0], "HDFS");
  }

  /**
   * Same as checkHdfsNotPresent, but with ZooKeeper deleted; the type label in the message is
   * ZooKeeper.
   */
  @Test
  @CmfEm
  public void checkZkNotPresent() {
    om.deleteService(getEm(), "zk1");
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh = (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    MessageWithArgs err = cmd.checkAvailability(mrService);
    assertEquals(err.messageId, "message.command.enableHA.dependentServiceNotFound");
    assertEquals(err.args[0], "ZooKeeper");
    assertEquals(err.args[1], "cluster1");
  }

  /**
   * zk1 stays in the cluster and running, but mapreduce1's ZooKeeper dependency config is removed.
   */
  @Test
  @CmfEm
  public void checkZkPresentButNotDependent() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    DbConfig zkDependency = om.getConfig(getEm(),
        MapReduceParams.ZOOKEEPER, mrService, null, null, null, null);
    // The config is removed through its own provider, which drops the service-level dependency.
    zkDependency.getConfigProvider().removeConfig(zkDependency);
    MapReduceServiceHandler sh = (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    MessageWithArgs err = cmd.checkAvailability(mrService);
    // No error: a ZooKeeper service existing in the cluster is enough even when mapreduce1 does
    // not reference it.
    assertNull(err);
  }

  @Test
  @CmfEm
  public void checkZkNotSufficientRolesRunning() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    TestUtils.stopService(getEm(), "zk1", shr);
    MapReduceServiceHandler sh = (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    MessageWithArgs err = cmd.checkAvailability(mrService);
    assertEquals(err.messageId, "message.command.enableHA.dependencyNotSufficientRunningRoles");
    assertEquals(err.args[0], "ZooKeeper");
  }

  /**
   * Starts from the same state as checkZkPresentButNotDependent, then shows that the failover work
   * itself restores the dependency.
   */
  @Test
  @CmfEm
  public void checkZkNotDependentButDepenedentAfterCommand() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    DbConfig zkDependency = om.getConfig(getEm(),
        MapReduceParams.ZOOKEEPER, mrService, null, null, null, null);
    // Remove existing ZK dependency
    zkDependency.getConfigProvider().removeConfig(zkDependency);
    // Ensure that we add a ZK dependency now.
    CmdWork addFCWork = new EnableJTHACommand.AddFailoverControllerWork(
        mrService.getId(), zkService.getId(), null,
        null /* no role group name */, "newJtHostId");
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());
    // The work must report success even though the dependency config was missing beforehand.
    WorkOutput workOutput = addFCWork.doWork(ctx);
    assertEquals(WorkOutputType.SUCCESS, workOutput.getType());
    zkDependency = om.getConfig(getEm(),
        MapReduceParams.ZOOKEEPER, mrService, null, null, null, null);
    // The work has written a ZooKeeper dependency for mapreduce1 again, using the zk1 id it was
    // given.
    assertNotNull(zkDependency);
  }

  /**
   * A second JobTracker is added in memory, without running any work item, to simulate a service
   * that is already HA.
   */
  @Test
  @CmfEm
  public void checkAlreadyHA() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    DbHost host = getEm().findHostByHostName("host2");

    // Add JT2 so it's HA
    DbRole role = new DbRole("jt2", MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    role.setService(mrService);
    mrService.addRole(role);
    // The role is linked from both sides, service and host, so lookups through either side see it
    // on host2.
    host.addRole(role);

    MapReduceServiceHandler sh =  (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    MessageWithArgs err = cmd.checkAvailability(mrService);
    // No further dependency problems are reported; the already-HA message is returned for this
    // setup.
    assertEquals(err.messageId, "message.command.enableJtHA.jtAlreadyHA");
  }

  /**
   * With its only JobTracker removed, mapreduce1 has nothing to pair a standby with.
   */
  @Test
  @CmfEm
  public void checkNoJtPresent() {
    DbService mrService = getEm().findServiceByName("mapreduce1");

    // Remove jt1
    DbRole role = mrService.getRoleWithName("jt1");
    // Removal is through the service only; checkAvailability sees the service's role set.
    mrService.removeRole(role);

    MapReduceServiceHandler sh =  (MapReduceServiceHandler) shr.get(mrService);
    EnableJTHACommand cmd = new EnableJTHACommand(sh, sdp);

    MessageWithArgs err = cmd.checkAvailability(mrService);
    // The no-JobTracker message is returned, while zk1 and hdfs1 are still running and present.
    assertEquals(err.messageId, "message.command.enableJtHA.noJtPresent");
  }
}
