/*
 * Tests how DisableJTHACommand turns off JobTracker HA on a cluster that the setup builds from CLI
 * strings, with two JobTrackers and two failover controllers, so HA starts out enabled. Each test
 * gets the MapReduceServiceHandler from the registry and either checks the steps from
 * getDisableHASteps or runs one of the command's work classes directly. The step checks depend on
 * a fixed shape: a parallel stop of the started services first, a parallel start second to last,
 * and deployClientConfig last. The database is wiped after each test so that the next setup can
 * reuse the same fixed names.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * A series of tests for verifying the commands for disabling jobtracker HA
 */
public class DisableJTHACommandTest extends CmfEmBaseTest {

  /**
   * Step count when at least one dependent service is running. When every service is stopped, the
   * stop and start works are left out, which leaves 3 steps.
   */
  private static final int NUM_STEPS = 5;

  @Before
  public void setupServices() {
    // The 5 becomes the version argument of "createcluster jthacluster 5".
    setupJtHaCluster(5);
  }

  /**
   * Public and static so other tests can build the same HA layout. The two JOBTRACKER and two
   * FAILOVERCONTROLLER roles on separate hosts are what make isJobTrackerHA true in
   * testRemoveStandbyJTRoleCommand.
   */
  public static void setupJtHaCluster(long version) {
    List<String> cmds = Lists.newArrayList("createhost host_id host1 1.1.1.1 /default",
        "createhost host_id2 host2 2.2.2.2 /default",
        "createcluster jthacluster " + version,
        "createservice zk1 ZOOKEEPER jthacluster",
        "createrole zks1 zk1 host_id SERVER",
        "createservice hdfs1 HDFS jthacluster",
        "createrole nn1 hdfs1 host_id NAMENODE",
        "createrole dn1 hdfs1 host_id DATANODE",
        "createconfig zookeeper_service zk1 hdfs1",
        "createservice mapreduce1 MAPREDUCE jthacluster",
        "createrole jt1 mapreduce1 host_id JOBTRACKER",
        "createrole fc1 mapreduce1 host_id FAILOVERCONTROLLER",
        "createrole jt2 mapreduce1 host_id2 JOBTRACKER",
        "createrole fc2 mapreduce1 host_id2 FAILOVERCONTROLLER",
        "createrole tt1 mapreduce1 host_id TASKTRACKER",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createconfig mapred_job_tracker_persist_jobstatus_hours 1 mapreduce1 JOBTRACKER",
        "createconfig job_tracker_name logicaljt mapreduce1 JOBTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /data mapreduce1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mapreduce1 TASKTRACKER",
        "createservice hive1 HIVE jthacluster",
        "createrole hivems1 hive1 host_id HIVEMETASTORE",
        "createconfig mapreduce_yarn_service mapreduce1 hive1",

        // Impala configure
        "createservice impala1 IMPALA jthacluster",
        "createrole ss1 impala1 host_id STATESTORE",
        "createrole impalad1 impala1 host_id IMPALAD",
        "createconfig hdfs_service hdfs1 impala1",
        "createconfig hive_service hive1 impala1",

        // Oozie configure
        "createservice oozie1 OOZIE jthacluster",
        "createrole os1 oozie1 foo OOZIE_SERVER",
        "createconfig mapreduce_yarn_service mapreduce1 oozie1",

        // HUE configure
        "createservice hue1 HUE jthacluster",
        "createrole hues1 hue1 host_id HUE_SERVER",
        "createconfig oozie_service oozie1 hue1",
        "createconfig hive_service hive1 hue1",
        "createconfig impala_service impala1 hue1");

    // The commands are interpreted in list order, and each createconfig names services and roles
    // created earlier in the list, so moving a line can break the setup.
    TestUtils.interpretCli(sdp, cmds);
    // Create hivserver2 role without configuring
    cmds = Lists.newArrayList("createrole hs21 hive1 host_id HIVESERVER2");

    // Runs as a separate batch after the first list, so hive1 already exists when this role is
    // added.
    TestUtils.interpretCli(sdp, cmds);
  }

  @After
  public void removeServices() {
    // Without this, the next test's setup would try to create hosts, services and roles whose
    // names already exist.
    cleanDatabase();
  }

  @Test
  @CmfEm
  public void testJTHAStepsWithAllStoppedServices() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh = (MapReduceServiceHandler) sdp.getServiceHandlerRegistry().get(mrService);
    DisableJTHACommand cmd = new DisableJTHACommand(sh, sdp);
    List<CmdStep> steps = cmd.getDisableHASteps(mrService, SvcCmdArgs.of("1"));
    // as all services are stopped, so the start and stop work will be empty
    Assert.assertEquals("Invalid # of command steps.",
        NUM_STEPS - 2, steps.size());

    // The last step is expected to be the client config deploy, whatever services are running.
    ExecSvcCmdWork deployCCWork =
        (ExecSvcCmdWork) steps.get(steps.size() - 1).getWork();
    // assertEquals takes expected first; here the arguments are swapped, which only changes the
    // wording of a failure message.
    Assert.assertEquals(deployCCWork.getCmdName(), "deployClientConfig");
  }

  @Test
  @CmfEm
  public void testJTHAStepsOnlyMRStarted() {
    // Only mapreduce1 is started, so the stop and start works should list only that service, not
    // the dependent hive, impala, oozie or hue.
    DbService mrService = TestUtils.startService(getEm(), "mapreduce1", shr);

    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) sdp.getServiceHandlerRegistry().get(mrService);
    DisableJTHACommand cmd = new DisableJTHACommand(sh, sdp);

    List<CmdStep> steps = cmd.getDisableHASteps(mrService, SvcCmdArgs.of("1"));
    Assert.assertEquals("Invalid # of command steps.", NUM_STEPS, steps.size());

    List<String> svcNames = ImmutableList.of("mapreduce1");
    Long id = getEm().findClusterByName("jthacluster").getId();

    // Stop is the first step and start is second to last. With 5 steps, index 3 is the start and
    // index 4 is deployClientConfig.
    TestUtils.verifyParallelServicesStopWork(steps.get(0).getWork(), id, svcNames);
    TestUtils.verifyParallelServicesStartWork(steps.get(steps.size() - 2).getWork(), id, svcNames);
  }

  @Test
  @CmfEm
  public void testJTHAStepsAllServicesStarted() {
    CmfEntityManager cmfEM = getEm();

    // All five of these services must appear in both the parallel stop and the parallel start,
    // because each one is started before the steps are built.
    final ImmutableList<String> svcNames = ImmutableList.of("mapreduce1", "hive1",
        "impala1", "oozie1", "hue1");
    for (String svcName : svcNames) {
      TestUtils.startService(cmfEM, svcName, shr);
    }
    DbService mrService = cmfEM.findServiceByName("mapreduce1");
    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) shr.get(mrService);
    DisableJTHACommand cmd = new DisableJTHACommand(sh, sdp);

    List<CmdStep> steps = cmd.getDisableHASteps(mrService, SvcCmdArgs.of("1"));
    Assert.assertEquals("Invalid # of command steps.",
        NUM_STEPS, steps.size());

    Long id = cmfEM.findClusterByName("jthacluster").getId();

    TestUtils.verifyParallelServicesStopWork(steps.get(0).getWork(), id, svcNames);
    TestUtils.verifyParallelServicesStartWork(steps.get(steps.size() - 2).getWork(),
        id, svcNames);
  }

  @Test
  @CmfEm
  public void testJTHAStepsJsonSerializable() {
    DbService mrService = TestUtils.startService(getEm(), "mapreduce1", shr);

    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) sdp.getServiceHandlerRegistry().get(mrService);
    DisableJTHACommand cmd = new DisableJTHACommand(sh, sdp);

    List<CmdStep> steps = cmd.getDisableHASteps(mrService, SvcCmdArgs.of("1"));

    for (CmdStep step : steps) {
      CmdWork work = step.getWork();
      // Each work must survive a JSON round trip. Only the deserialized class is compared, not the
      // field values.
      String json = JsonUtil2.valueAsString(work);

      CmdWork deserializedWork = JsonUtil2.valueFromString(work.getClass(), json);
      Assert.assertEquals(work.getClass(), deserializedWork.getClass());
    }
  }

  @Test
  @CmfEm
  public void testRemoveStandbyJTRoleCommand() {
    DbService mrService = getEm().findServiceByName("mapreduce1");
    MapReduceServiceHandler sh =
        (MapReduceServiceHandler) sdp.getServiceHandlerRegistry().get(mrService);
    Assert.assertTrue(sh.isJobTrackerHA(mrService));

    String roleType = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
    // The first JOBTRACKER that the role set yields is treated as the active one. The work is
    // given its id as a string and should leave only that JobTracker.
    DbRole activeRole = mrService.getRolesWithType(roleType).iterator().next();

    CmdWork removeStandbyJtWork = new DisableJTHACommand.RemoveStandbyJTCommandWork(
        mrService.getId(), activeRole.getId().toString());

    // The work runs directly with a context built from sdp and the test entity manager, outside
    // any command flow.
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());
    removeStandbyJtWork.doWork(ctx);

    // HA should be disabled.
    Assert.assertFalse(sh.isJobTrackerHA(mrService));
    DbRole jtRole = Iterables.getOnlyElement(sh.getJobTrackers(mrService));
    // After removal, the remaining JobTracker should no longer carry the logical job_tracker_name
    // that the setup set.
    Assert.assertNull(jtRole.getConfig(MapReduceParams.JOB_TRACKER_NAME.getTemplateName(), null));

    // Removed the config values.
    DbRoleConfigGroup rcg = mrService.getBaseRoleConfigGroup(roleType);
    // The persist-jobstatus-hours value that the setup set at JOBTRACKER level must be gone from
    // the base role config group. It is looked up with the service and that group only.
    DbConfig config = om.getConfig(getEm(), MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS,
        mrService, null, rcg, null, null);
    Assert.assertNull(config);
  }

  @Test
  @CmfEm
  public void testRemoveFailoverControllerWork() {
    DbService mrService = getEm().findServiceByName("mapreduce1");

    String fcRoleType = MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
    // The setup created fc1 and fc2, one on each host.
    Assert.assertTrue(mrService.getRolesWithType(fcRoleType).size() == 2);

    CmdWork removeFcWork = new DisableJTHACommand.RemoveFailoverControllerWork(
        mrService.getId());
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, getEm());
    removeFcWork.doWork(ctx);

    // re-read the service to make sure it reflects the correct state.
    mrService = getEm().findServiceByName("mapreduce1");

    Set<DbRole> fcRoles = mrService.getRolesWithType(fcRoleType);
    Assert.assertTrue(fcRoles.isEmpty());
  }

}
