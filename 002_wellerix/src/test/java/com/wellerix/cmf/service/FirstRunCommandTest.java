/*
 * Tests the global "First Run" command on small clusters built with CLI commands, using the base
 * test's `shr`, `sdp` and `emf`. Most tests run the command for a list of service names and unwrap
 * the flow it stores: a top-level seq with one AsyncCmdWork step, which wraps one SeqCmdWork
 * holding the real steps. They then count leaf steps recursively, check the first step against
 * client-config deployment and abort the command. Other tests call constructWork directly on
 * mocks: a ServiceHandler added to `shr` and a mock entity manager set as the current one, which
 * is cleared in `finally`. Those tests check the no-op case and the parcel wait steps picked by
 * getParcelsToWaitFor overrides.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.upgrade.UpgradedHeartbeatWaitCmdWork;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FirstRunCommandTest extends AbstractServiceTest {

  /**
   * Product name given to activated releases, both real and mocked; the wait-step predicate
   * matches it against a release's product.
   */
  private static final String CDH_TYPE = "CDH";

  /**
   * Same string as the mocked service type; here it is used as the product of the second mocked
   * activated release.
   */
  private static final String DUMMY_TYPE = "DUMMY_TYPE";

  /**
   * Starts the command through the global handler registry and persists it. It then reloads the
   * command by id, so callers read the stored entity and not the in-memory object.
   */
  private DbCommand makeCmd(CmfEntityManager em, List<String> args) {
    final String COMMAND_NAME = "First Run";
    // Must match the name passed to getGlobalCommand when testSuccessfulFirstRunCommand aborts the
    // command.
    DbCommand cmd = shr.executeGlobalCommand(COMMAND_NAME, BasicCmdArgs.of(args));
    em.persistCommand(cmd);
    em.flush();
    // The flush before this lookup makes sure the persisted row is what gets read back; a null
    // result fails the test at once.
    cmd = em.findCommand(cmd.getId());
    assertNotNull(cmd);
    return cmd;
  }

  @After
  public void cleanup() {
    // Wipes the database after each test, since each test builds its own hosts, cluster and
    // services from scratch.
    cleanDatabase();
  }

  @BeforeClass
  public static void setup() throws Exception {
    // Turns off parcel caching before the shared test environment is set up.
    ParcelHelpers.setCaching(false);
    // Sets up the shared base environment once per class and registers the Knox and Ranger CSD
    // bundles alongside the built-in services.
    AbstractBaseTest.setup(true, false, false, false, ImmutableList.of(
        CsdTestUtils.getKnoxBundle(),
        CsdTestUtils.getRangerBundle()));
    // Stops the event coalescer singleton for the whole class.
    CMEventCoalescer.getInstance().stop();
  }

  /**
   * Builds hosts foo and bar and a cluster named "cdh" on the given major version. It adds HDFS,
   * MapReduce, ZooKeeper, HBase, Hive, Hue, Oozie, Impala and MGMT services with their roles, and
   * links dependent services through the createconfig lines.
   */
  public void setupCluster(Release version) {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cdh " + version.major(), "createservice hdfs1 HDFS cdh",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createrole dn1 hdfs1 foo DATANODE",
            "createservice mr1 MAPREDUCE cdh",
            "createrole jt1 mr1 foo JOBTRACKER",
            "createrole tt1 mr1 bar TASKTRACKER",
            "createservice zk1 ZOOKEEPER cdh", "createrole zks1 zk1 foo SERVER",
            "createservice hbase1 HBASE cdh",
            "createrole master1 hbase1 foo MASTER",
            "createrole rs1 hbase1 bar REGIONSERVER",
            "createconfig hdfs_service hdfs1 mr1",
            "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zk1 hbase1",
            "createservice hive1 HIVE cdh",
            "createconfig mapreduce_yarn_service mr1 hive1",
            "createrole hms1 hive1 foo HIVEMETASTORE",
            "createrole hms2 hive1 bar HIVEMETASTORE", "createservice hue1 HUE cdh",
            "createrole hueserver1 hue1 foo HUE_SERVER",
            "createservice oozie1 OOZIE cdh",
            "createrole os1 oozie1 foo OOZIE_SERVER",
            "createservice impala1 IMPALA cdh",
            "createrole impalad1 impala1 foo IMPALAD",
            "createconfig hive_service hive1 impala1",
            "createconfig hdfs_service hdfs1 impala1",
            "createservice mgmt1 MGMT cdh",
            "createrole smon1 mgmt1 foo SERVICEMONITOR",
            "createrole amon1 mgmt1 bar ACTIVITYMONITOR",
            "createrole hmon1 mgmt1 bar HOSTMONITOR",
            "createrole evs1 mgmt1 foo EVENTSERVER",
            "createrole ap1 mgmt1 bar ALERTPUBLISHER",
            "createrole headlamp1 mgmt1 foo REPORTSMANAGER",
            "createconfig oozie_service oozie1 hue1",
            "createconfig hive_service hive1 hue1",
            "createconfig hms_service hive1 hue1", "createrole hiveserver2 hive1 foo HIVESERVER2",
            "createrole catalogserver1 impala1 foo CATALOGSERVER"
        ));
  }

  @Test
  public void testLowestSupportedCDHFirstRun() throws Exception {
    // Extends the base cluster with a ZooKeeper link for HDFS, a MapReduce link for Oozie, and
    // Sqoop and Solr services. It then runs the step-count checks in testGetProgress against that
    // cluster.
    setupCluster(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createconfig zookeeper_service zk1 hdfs1",
            "createconfig mapreduce_yarn_service mr1 oozie1",
            "createservice sqoop1 SQOOP cdh",
            "createrole ss1 sqoop1 foo SQOOP_SERVER",
            "createconfig mapreduce_yarn_service mr1 sqoop1",
            "createservice solr1 SOLR cdh",
            "createrole solrS1 solr1 foo SOLR_SERVER",
            "createconfig hdfs_service hdfs1 solr1",
            "createconfig zookeeper_service zk1 solr1"));
    // testGetProgress has no @Test annotation, so it runs only from here, after this extra setup.
    testGetProgress();
  }

  @Test
  public void testLowestSupportCDHYarnFirstRun() throws Exception {
    testWithYarnFirstRun(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, false);
  }

  @Test
  public void testLowestSupportedCDHYarnFirstRunRunning() throws Exception {
    testWithYarnFirstRun(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, true);
  }

  /**
   * Replaces MapReduce with YARN (ResourceManager, NodeManager, JobHistory) and repoints Oozie,
   * Hive and Sqoop to it. It then checks step counts for all services, for yarn1 alone and for
   * oozie1 alone, with YARN stopped or started.
   */
  protected void testWithYarnFirstRun(Release version, boolean startYarn)
      throws Exception {
    setupCluster(version);
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("deleteservice mr1 cdh",
            "createservice yarn1 YARN cdh",
            "createrole rm1 yarn1 foo RESOURCEMANAGER",
            "createrole nm1 yarn1 bar NODEMANAGER",
            "createrole jh1 yarn1 bar JOBHISTORY",
            "createconfig hdfs_service hdfs1 yarn1",
            "createconfig mapreduce_yarn_service yarn1 oozie1",
            "createconfig mapreduce_yarn_service yarn1 hive1",
            "createconfig zookeeper_service zk1 hdfs1",
            "createservice sqoop1 SQOOP cdh",
            "createrole ss1 sqoop1 foo SQOOP_SERVER",
            "createconfig mapreduce_yarn_service yarn1 sqoop1",
            "createservice solr1 SOLR cdh",
            "createrole solrS1 solr1 foo SOLR_SERVER",
            "createconfig hdfs_service hdfs1 solr1",
            "createconfig zookeeper_service zk1 solr1"));
    // A private entity manager whose transaction is rolled back in finally, so nothing this test
    // creates is committed.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      // Starting every host at the CDH version that matches the release's major, and then yarn1,
      // gives the command a running YARN to skip steps for.
      if (startYarn) {
        // Start hosts and the service
        TestUtils.startAllHosts(em, HostUtils.getHostCDHVersion(version.major()));
        TestUtils.startService(em, "yarn1", shr);
        em.flush();
      }
      List<String> args = Lists.newArrayList("hdfs1", "yarn1", "zk1",
          "hbase1", "hive1", "hue1", "oozie1",
          "sqoop1", "solr1", "impala1", "mgmt1");
      // If yarn isn't running, we have 3 extra steps for it
      int expectedSteps = startYarn ? 25 : 28;
      // Eleven services are passed; the counts are leaf steps after composite steps are flattened,
      // not top-level steps.
      testSuccessfulFirstRunCommand(em, args, expectedSteps);
      args = Lists.newArrayList("yarn1");
      // For yarn1 alone, a running YARN gives 3 leaf steps and a stopped one gives 6.
      testSuccessfulFirstRunCommand(em, args, startYarn ? 3 : 6);
      args = Lists.newArrayList("oozie1");
      // Oozie depends on yarn1, so whether YARN is running changes its count too: 5 steps when
      // running, 6 when not.
      testSuccessfulFirstRunCommand(em, args, startYarn ? 5 : 6);
    } finally {
      // Rollback comes before close, so the transaction opened by begin is undone whether the
      // checks passed or threw.
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testStaleConfig() throws Exception {
    // The cluster already links hive1 to hue1 through hive_service; the extra createconfig below
    // sets that link again.
    setupCluster(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    // Makes sure `hive-site.xml` of hue is stale
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createconfig hive_service hive1 hue1")
    );
    // The callback starts NameNode and DataNode roles and gives host foo a fresh heartbeat. It
    // then checks how role staleness changes the plan for hive1.
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The two HDFS roles are started directly, without the registry argument that the smon1
        // start below omits.
        TestUtils.startRole(em, "nn1", shr);
        TestUtils.startRole(em, "dn1", shr);
        // Start the heartbeats
        DbHost foo = em.findHostByHostId("foo");
        // Set the heartbeats to be valid
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setHostId(foo.getId());
        hb.setLastSeen(new Instant());
        foo.setHeartbeat(hb);
        List<String> args = Lists.newArrayList("hive1");
        // The baseline for hive1 is 6 leaf steps with staleness off, so the first step must be
        // client-config deployment if any service in the list has client configs.
        testSuccessfulFirstRunCommand(em, args, 6, false);
        // Make sure that mgmt service config is stale
        TestUtils.startRole(em, "smon1");
        DbRole smon = em.findRoleByName("smon1");
        // Marking the monitoring role stale leaves hive1's count at 6, as the next call asserts.
        smon.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
        testSuccessfulFirstRunCommand(em, args, 6, false);

        // Make sure that nn config staleness also changes the step count.
        DbRole nn = em.findRoleByName("nn1");
        nn.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
        // With nn1 stale the count drops to 3, and staleConfigs=true skips the rule that the first
        // step must be client-config deployment.
        testSuccessfulFirstRunCommand(em, args, 3, true);
      }
    });
  }

  /**
   * Each call below makes a fresh command for one argument list, asserts its leaf-step count and
   * aborts it. All calls share one transaction that is rolled back at the end.
   */
  public void testGetProgress() throws Exception {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      // A command with no services and one with a service name that setup never created both go to
      // check with the same two false flags.
      DbCommand cmd = makeCmd(em, ImmutableList.of());
      check(cmd, false, false);
      cmd = makeCmd(em, Lists.newArrayList("nonexistent"));
      check(cmd, false, false);
      List<String> args = Lists.newArrayList("hdfs1", "mr1", "zk1",
          "hbase1", "hive1", "impala1", "hue1", "oozie1", "mgmt1");
      args.add("sqoop1");
      args.add("solr1");
      // Eleven services give 26 leaf steps on the MapReduce cluster built by
      // testLowestSupportedCDHFirstRun.
      testSuccessfulFirstRunCommand(em, args, 26);
      args = Lists.newArrayList("oozie1");
      testSuccessfulFirstRunCommand(em, args, 6);
      args = Lists.newArrayList("mr1");
      testSuccessfulFirstRunCommand(em, args, 4);
      args = Lists.newArrayList("zk1");
      testSuccessfulFirstRunCommand(em, args, 3);
      args = Lists.newArrayList("hdfs1");
      testSuccessfulFirstRunCommand(em, args, 5);
      args = Lists.newArrayList("mgmt1");
      // The management service alone produces a single leaf step.
      testSuccessfulFirstRunCommand(em, args, 1);
      args = Lists.newArrayList("zk1");
      // zk1 is checked a second time after the other commands were made and aborted; the count
      // stays at 3.
      testSuccessfulFirstRunCommand(em, args, 3);
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Counts the total number of steps for the given list of steps.
   */
  private int countSteps(List<CmdStep> steps) {
    // The count is recursive. For example, [plain step, composite of 3 plain steps] gives 1 + 3 =
    // 4, and a composite step with no sub-steps adds 0.
    int count = 0;
    for (CmdStep step : steps) {
      CmdWork work = step.getWork();
      if (work instanceof CompositeCmdWork) {
        CompositeCmdWork cw = (CompositeCmdWork)work;
        count += countSteps(cw.getSteps());
      } else {
        count++;
      }
    }
    return count;
  }

  /**
   * Shorthand for the full check with staleConfigs false, so the first-step client-config rule is
   * enforced.
   */
  private void testSuccessfulFirstRunCommand(CmfEntityManager em,
      List<String> args, int expectedNumSteps) {
    testSuccessfulFirstRunCommand(em, args, expectedNumSteps, false);
  }

  /**
   * Makes and reloads the command, unwraps its step list, and asserts the leaf-step count and that
   * the stored args match the ones passed in. When args is non-empty it also checks the first step
   * against client-config deployment, then aborts the command.
   */
  private void testSuccessfulFirstRunCommand(CmfEntityManager em,
      List<String> args, int expectedNumSteps, boolean staleConfigs) {
    DbCommand cmd = makeCmd(em, args);
    // A newly made command is not yet successful; its result message is used as the failure text
    // if it is.
    assertEquals(cmd.getResultMessage(), false, cmd.isSuccess());
    SeqCmdWork seq = getFirstRunSteps(cmd);
    List<CmdStep> steps = seq.getSteps();
    // Leaf steps are counted through countSteps, so nested composite work counts by its contents.
    assertEquals(expectedNumSteps, countSteps(seq.getSteps()));
    CmdArgs retrievedArgs = CommandUtils.getCmdArguments(cmd);
    // The arguments read back from the persisted command must equal the passed list, order
    // included.
    assertEquals(args, retrievedArgs.getArgs());
    // If no args were passed in, there is nothing more to check.
    if (args.isEmpty()) {
      return;
    }

    // Every entry in args is treated as a service that must already exist; assertNotNull below
    // fails on any unknown name.
    List<String> created = args;

    // Find whether any of the created services has a client config handler
    boolean hasCC = false;
    for (String serviceName : created) {
      DbService service = em.findServiceByName(serviceName);
      assertNotNull(service);
      // A non-null client config handler from the service's handler is what counts as having
      // client configs; the loop stops at the first one found.
      if (shr.get(service).getClientConfigHandler() != null) {
        hasCC = true;
        break;
      }
    }

    // Only checks if the step is CC if stale configs are not being tested,
    // because if some are stale then they may appear earlier.
    if (hasCC && !staleConfigs) {
      // With client configs present and no staleness under test, deploying client configs must
      // come first.
      assertEquals("message.first_run.step.deploy_client_config",
          steps.get(0).getDescription().messageId);
    } else {
      // If not, the first step shouldn't be deploy client config
      if (!steps.isEmpty()) {
        // A null description passes as well as any message id other than deploy client config.
        MessageWithArgs desc = steps.get(0).getDescription();
        assertTrue(desc == null || !"message.first_run.step.deploy_client_config".
                equals(desc.messageId));
      }
    }

    // Aborts through the same global command that created it, then flushes before the caller goes
    // on to its next argument list.
    shr.getGlobalCommand("First Run").abort(cmd);
    em.flush();
  }

  @Test
  public void testSecureServiceCreated() {
    // A one-service cluster whose HDFS has Kerberos authentication set through
    // hadoop_security_authentication.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cdh 5", "createservice hdfs1 HDFS cdh",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createconfig hadoop_security_authentication kerberos hdfs1"
        )
    );
    // Runs inside a transaction that is rolled back after the checks.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = makeCmd(cmfEM, ImmutableList.of("hdfs1"));
        SeqCmdWork seq = getFirstRunSteps(cmd);
        List<CmdStep> steps = seq.getSteps();
        // Check that the command has 5 steps and that the second one is wait
        // for generate credentials.
        assertEquals(5, steps.size());
        // The step at index 1 must be a global-command step that runs GlobalWait with the single
        // argument GenerateCredentials.
        ExecGlobalCmdWork genCredWaitWork =
          (ExecGlobalCmdWork)steps.get(1).getWork();
        assertEquals("GlobalWait", genCredWaitWork.getCommandName());
        assertEquals(ImmutableList.of("GenerateCredentials"),
            genCredWaitWork.getArgs().getArgs());
      }
    });
  }

  @Test
  public void testActivatedParcels() {
    // The same Kerberos HDFS cluster as the previous test, used here to check the parcel wait
    // step.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cdh 5", "createservice hdfs1 HDFS cdh",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createconfig hadoop_security_authentication kerberos hdfs1"));

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cdh");
        // Activating a "CDH" release at 5.5 on the cluster is what makes the command add a parcel
        // wait step.
        DbRelease release = new DbRelease(CDH_TYPE, "5.5");
        cmfEM.persistEntity(release);
        cluster.addActivatedRelease(release);

        DbCommand cmd = makeCmd(cmfEM, ImmutableList.of("hdfs1"));
        SeqCmdWork seq = getFirstRunSteps(cmd);
        CmdStep firstStep = Iterables.getFirst(seq.getSteps(), null);
        assertNotNull(firstStep);
        // The first step scatters the parcel wait steps
        List<CmdStep> waitSteps = ((ScatterCmdWork)firstStep.getWork()).getSteps();
        assertEquals(1, waitSteps.size());
        CmdStep firstWaitStep = Iterables.getFirst(waitSteps, null);
        // The scattered step waits for heartbeats that report the upgraded release.
        assertTrue(firstWaitStep.getWork() instanceof UpgradedHeartbeatWaitCmdWork);
      }
    });
  }

  /**
   * Tests that if a command generates no steps then the command should
   * be a noop, i.e. it shouldn't proceed.
   */
  @Test
  public void shouldShouldThrowNoopWhenNoStepsGenerated() {

    // mocks
    ServiceHandler dummyHandler = mock(ServiceHandler.class);
    // Mocks stand in for the handler, the entity manager and the service, so constructWork runs
    // without a database.
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbService dummy1 = mock(DbService.class);
    final String SERVICE_NAME = "dummy1";
    final String SERVICE_TYPE = "DUMMY_TYPE";

    // Set up dummyHandler
    when(dummyHandler.getServiceType()).thenReturn(SERVICE_TYPE);
    when(dummyHandler.getSupportedReleaseRange())
        .thenReturn(SERVICE_VERSIONS_SINCE_CDH5);
    when(dummyHandler.getVersion()).
        thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    // The handler supports init but reports no dependencies and empty before-start and after-start
    // step maps, so no steps should be built.
    when(dummyHandler.supportsInit()).thenReturn(true);
    when(dummyHandler.getDependencies(any(CmfEntityManager.class),
        eq(dummy1), anyBoolean())).
        thenReturn(new AbstractServiceHandler.DependencyListImpl(ImmutableList.<DbService>of(),
            ImmutableList.<String>of(), ImmutableList.<String>of(),
            ImmutableList.<DbService>of()));
    when(dummyHandler.getStepsBeforeStart(dummy1))
        .thenReturn(ImmutableMap.<CmdStepOrderInfo, CmdStep>of());
    when(dummyHandler.getStepsAfterStart(dummy1))
        .thenReturn(ImmutableMap.<CmdStepOrderInfo, CmdStep>of());
    // The mocked handler is registered so the command finds it by the service's DUMMY_TYPE type.
    shr.add(dummyHandler);

    // Set up dummy1
    when(dummy1.getServiceType()).thenReturn(SERVICE_TYPE);
    when(dummy1.getName()).thenReturn(SERVICE_NAME);
    when(dummy1.getDisplayName()).thenReturn(SERVICE_NAME);
    when(dummy1.getServiceVersion()).thenReturn(CdhReleases.CDH5_9_0);

    // Set up em
    when(em.findServiceByName(SERVICE_NAME)).thenReturn(dummy1);

    // The mock entity manager is set as the current one inside the try, so the finally below
    // always clears it again.
    try {
      // Globals
      CmfEntityManager.setCurrentCmfEntityManager(em);


      // The work is built straight from the command class, not through shr.executeGlobalCommand,
      // so no DbCommand is persisted.
      final FirstRunCommand cmd = new FirstRunCommand(sdp);

      // Execute the command and test that a CmdNoopException is thrown
      cmd.constructWork(null, BasicCmdArgs.of(SERVICE_NAME));
      // Reached only if constructWork returns instead of throwing CmdNoopException.
      fail("CmdNoopException expected");
    } catch(CmdNoopException e) {
      // This is OK
    } finally {
      // Clearing the current entity manager keeps the mock from leaking into later tests.
      CmfEntityManager.setCurrentCmfEntityManager(null);
    }
  }


  /**
   * Locates the actual steps created by the first run command.
   */
  private SeqCmdWork getFirstRunSteps(DbCommand cmd) {
    // Unwraps the persisted flow through two layers; each getOnlyElement throws if its list does
    // not hold exactly one step.
    SeqCmdWork seq = SeqFlowCmd.from(cmd).getFlow();
    // The top-level flow must hold exactly one step.
    assertEquals("There should only be one step in top level seq", 1, seq.getSteps().size());
    CmdWork work = Iterables.getOnlyElement(seq.getSteps()).getWork();
    assertTrue(String.format("The first step to execute is of type %s", AsyncCmdWork.class),
        work instanceof AsyncCmdWork);
    // The async work must itself wrap exactly one step, whose work holds the command's real steps.
    CmdStep oneAndOnly = Iterables.getOnlyElement(((AsyncCmdWork)work).getSteps());
    CmdWork result = oneAndOnly.getWork();
    assertTrue(String.format(
        "For First run the %s step should " +
            "contain the steps that are executed in first run", AsyncCmdWork.class),
        result instanceof SeqCmdWork);
    // Safe to cast here only because the assertTrue just before already failed the test on any
    // other type.
    return (SeqCmdWork) result;
  }

  /**
   * Tests the steps generated when the service has parcels to wait
   * for and {@code getParcelsToWaitFor} is left unchanged.
   */
  @Test
  public void testWaitForActivatedReleasesHeartbeatStepsDefaultBehavior() {
    // Uses the unchanged getParcelsToWaitFor, with activated CDH and DUMMY_TYPE releases on the
    // mocked cluster.
    List<CmdStep> waitSteps = internalTestWaitStepForParcels(new FirstRunCommand(sdp));
    assertEquals(1, waitSteps.size());
    // By default only the CDH release gets a wait step; no step waits on the DUMMY_TYPE release.
    assertNotNull(Iterables.find(waitSteps, new WaitStepAssertPredicate(CDH_TYPE), null));
    assertNull(Iterables.find(waitSteps, new WaitStepAssertPredicate(DUMMY_TYPE), null));
  }

  /**
   * Tests the steps generated when the service has parcels to wait
   * for and {@code getParcelsToWaitFor} is overridden to return both
   * the CDH and the dummy product.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testWaitForActivatedReleasesHeartbeatStepsOverrideBehavior() {
    // This test passes only if an IllegalArgumentException escapes when CDH and DUMMY_TYPE are
    // both returned as parcels to wait for.
    List<CmdStep> waitSteps = internalTestWaitStepForParcels(new FirstRunCommand(sdp) {
      @Override
      protected Set<String> getParcelsToWaitFor() {
        return Sets.newHashSet(CDH_TYPE, DUMMY_TYPE);
      }
    });
    assertEquals(2, waitSteps.size());
    assertNotNull(Iterables.find(waitSteps, new WaitStepAssertPredicate(CDH_TYPE), null));
    assertNotNull(Iterables.find(waitSteps, new WaitStepAssertPredicate(DUMMY_TYPE), null));
  }

  /**
   * Tests the steps generated when the service has parcels to wait
   * for and {@code getParcelsToWaitFor} is overridden to return only
   * the dummy product.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testWaitForActivatedReleasesHeartbeatStepsOverrideBehavior2() {
    // With only DUMMY_TYPE returned, the test likewise passes only if an IllegalArgumentException
    // is thrown.
    List<CmdStep> waitSteps = internalTestWaitStepForParcels(new FirstRunCommand(sdp) {
      @Override
      protected Set<String> getParcelsToWaitFor() {
        return Sets.newHashSet(DUMMY_TYPE);
      }
    });
    assertEquals(1, waitSteps.size());
    assertNull(Iterables.find(waitSteps, new WaitStepAssertPredicate(CDH_TYPE), null));
    assertNotNull(Iterables.find(waitSteps, new WaitStepAssertPredicate(DUMMY_TYPE), null));
  }

  /**
   * Tests the steps generated when the service has parcels to wait
   * for and {@code getParcelsToWaitFor} is overridden to return an empty
   * set.
   */
  @Test
  public void testWaitForActivatedReleasesHeartbeatStepsOverrideBehavior3() {
    // An empty set means no parcel waits. The helper returns an empty list when the sequence has a
    // single step, so 0 is expected.
    List<CmdStep> waitSteps = internalTestWaitStepForParcels(new FirstRunCommand(sdp) {
      @Override
      protected Set<String> getParcelsToWaitFor() {
        return Collections.emptySet();
      }
    });
    assertEquals(0, waitSteps.size());
  }

  /**
   * Builds the First Run work for a mocked service on a cluster with two activated releases and
   * returns the steps scattered by the first step. It returns an empty list when the sequence
   * holds a single step.
   */
  private List<CmdStep> internalTestWaitStepForParcels(FirstRunCommand cmd) {

    try {
      // mocks
      ServiceHandler dummyHandler = mock(ServiceHandler.class);
      CmfEntityManager em = mock(CmfEntityManager.class);
      DbService dummy1 = mock(DbService.class);
      final String SERVICE_NAME = "dummy1";
      final String SERVICE_TYPE = "DUMMY_TYPE";

      // Set up dummyHandler
      when(dummyHandler.getServiceType()).thenReturn(SERVICE_TYPE);
      when(dummyHandler.getSupportedReleaseRange())
          .thenReturn(SERVICE_VERSIONS_SINCE_CDH5);
      when(dummyHandler.getVersion()).
          thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
      when(dummyHandler.supportsInit()).thenReturn(true);
      when(dummyHandler.getDependencies(any(CmfEntityManager.class),
          eq(dummy1), anyBoolean())).
          thenReturn(new AbstractServiceHandler.DependencyListImpl(ImmutableList.<DbService>of(),
              ImmutableList.<String>of(), ImmutableList.<String>of(),
              ImmutableList.<DbService>of()));
      when(dummyHandler.getStepsBeforeStart(dummy1))
          .thenReturn(ImmutableMap.<CmdStepOrderInfo, CmdStep>of());
      when(dummyHandler.getStepsAfterStart(dummy1))
          .thenReturn(ImmutableMap.<CmdStepOrderInfo, CmdStep>of());

      // A non-null role name and a mocked "start" command let the handler add a start step, so the
      // sequence has steps besides any wait step.
      when(dummyHandler.hasSufficientRunningRoles(any(DbService.class)))
          .thenReturn("dummy_role");

      ServiceCommandHandler startCmd = mock(ServiceCommandHandler.class);
      when(startCmd.getName()).thenReturn("start");
      when(dummyHandler.getServiceCommand(any(CommandPurpose.class)))
          .thenReturn(startCmd);
      shr.add(dummyHandler);

      // Set up dummy1
      when(dummy1.getServiceType()).thenReturn(SERVICE_TYPE);
      when(dummy1.getName()).thenReturn(SERVICE_NAME);
      when(dummy1.getDisplayName()).thenReturn(SERVICE_NAME);
      when(dummy1.getServiceVersion()).thenReturn(CdhReleases.CDH5_9_0);

      // The interesting parts
      DbRelease r1 = mock(DbRelease.class);
      when(r1.getProduct()).thenReturn(CDH_TYPE);
      when(r1.getVersion()).thenReturn("5.11");

      DbRelease r2 = mock(DbRelease.class);
      when(r2.getProduct()).thenReturn(DUMMY_TYPE);
      when(r2.getVersion()).thenReturn("5.11");

      DbCluster cluster = mock(DbCluster.class);
      when(cluster.getActivatedReleases()).thenReturn(Sets.newHashSet(r1, r2));
      when(dummy1.getCluster()).thenReturn(cluster);

      // Set up em
      when(em.findServiceByName(SERVICE_NAME)).thenReturn(dummy1);

      // Globals
      CmfEntityManager.setCurrentCmfEntityManager(em);

      // The first argument to constructWork is passed as null.
      CmdWork cmdWork = cmd.constructWork(null,
          BasicCmdArgs.of(SERVICE_NAME));
      assertTrue(cmdWork instanceof AsyncCmdWork);
      // The async work must wrap exactly one step whose work is the sequence under test.
      CmdStep rootStep = Iterables.getOnlyElement(((AsyncCmdWork) cmdWork).getSteps());
      CmdWork work = rootStep.getWork();
      assertTrue(work instanceof SeqCmdWork);
      List<CmdStep> steps = ((SeqCmdWork) work).getSteps();
      assertTrue(steps.size() > 0);
      // With a single step there is no wait step to return
      if (steps.size() == 1) {
        return Collections.emptyList();
      }
      CmdStep firstStep = Iterables.getFirst(steps, null);
      // The first step scatters the parcel wait steps
      List<CmdStep> waitSteps = ((ScatterCmdWork)firstStep.getWork()).getSteps();
      return waitSteps;
    } finally {
      // The current entity manager is cleared on every path, including assertion failures and the
      // returns above.
      CmfEntityManager.setCurrentCmfEntityManager(null);
    }
  }


  /**
   * Matches a wait step whose expected release has the given product. It asserts on every step it
   * visits, so a step that is not a heartbeat wait fails the test instead of being skipped.
   */
  private static class WaitStepAssertPredicate implements Predicate<CmdStep> {

    private final String product;

    public WaitStepAssertPredicate(String product) {
      this.product = product;
    }

    @Override
    public boolean apply(CmdStep input) {
      // Iterables.find calls this on each step until one matches, so every step before a match
      // must also be a heartbeat wait step.
      assertTrue(input.getWork() instanceof UpgradedHeartbeatWaitCmdWork);
      Release release = ((UpgradedHeartbeatWaitCmdWork) input.getWork())
          .getExpectedRelease();
      // A match compares product only, so any release with the same product matches, whatever its
      // version.
      return product.equals(release.getProduct());
    }
  }
}
