package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.sqoop.SqoopParams;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SwitchToMr2CommandTest extends AbstractServiceTest {

  private static final String MR_NAME = "mapreduce1";
  private static final String YARN_NAME = "yarn1";

  @Before
  public void init() {
    // The DAO factory singleton is bound to this test's persistence provider before each test.
    ScmDAOFactory.getSingleton().initialize(sdp);
  }

  @After
  public void cleanUp() {
    // Each test builds its own cluster, so the database is wiped afterwards.
    cleanDatabase();
  }

  @Test
  public void testI18nKeys() {
    for (SwitchToMr2Command.I18nKeys key : SwitchToMr2Command.I18nKeys.values()) {
      // Fails if any key of the command has no translation.
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Basic HDFS + MapReduce + YARN
   */
  private static void createBasicCluster() {
    // Builds one host running HDFS, MapReduce and YARN; YARN is left stopped until a test starts
    // it.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createhost host1 host1 1.1.1.1 /default",
        "createcluster cdh5 5",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createconfig dfs_name_dir_list /data/nn hdfs1 NAMENODE",
        "createrole snn1 hdfs1 host1 SECONDARYNAMENODE",
        "createconfig fs_checkpoint_dir_list /data/snn hdfs1 SECONDARYNAMENODE",
        "createrole dn1 hdfs1 host1 DATANODE",
        "createconfig dfs_data_dir_list /data/dn hdfs1 DATANODE",
        "createservice mapreduce1 MAPREDUCE cdh5",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createrole jt1 mapreduce1 host1 JOBTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /data/jt mapreduce1 JOBTRACKER",
        "createrole tt1 mapreduce1 host1 TASKTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data/tt mapreduce1 TASKTRACKER",
        "createservice yarn1 YARN cdh5",
        "createconfig hdfs_service hdfs1 yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER",
        "createrole jh1 yarn1 host1 JOBHISTORY",
        "createrole nm1 yarn1 host1 NODEMANAGER",
        "createconfig yarn_nodemanager_local_dirs /data/nm yarn1 NODEMANAGER"));
  }

  @Test
  public void testNothingToUpdateSecure() {
    createBasicCluster();
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createconfig hadoop_security_authentication kerberos hdfs1"));
    // Start all hosts and services
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM,
                "test starting hosts and services");
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH5);
        TestUtils.startService(cmfEM, "hdfs1", shr);
        TestUtils.startService(cmfEM, "mapreduce1", shr);
      }
    });
    // secure, no dependents to update, stop MapReduce, start YARN, nothing to restart
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Null update set and null restart arguments mean no dependent update or restart steps are
        // expected; the credential wait step is expected first because Kerberos is configured.
        constructAndCheckSteps(cmfEM, null, true, true, true, false, null, null);
      }
    });
    // After the step checks are rolled back, the command is also created and run for real against
    // the committed cluster state.
    startCommand();
  }

  @Test
  public void testAllDependenciesUseMr() {
    createBasicCluster();

    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createservice oozie1 OOZIE cdh5",
        "createconfig mapreduce_yarn_service mapreduce1 oozie1",
        "createrole os1 oozie1 host1 OOZIE_SERVER",
        "createservice hive1 HIVE cdh5",
        "createconfig mapreduce_yarn_service mapreduce1 hive1",
        "createrole hm1 hive1 host1 HIVEMETASTORE",
        "createservice hue1 HUE cdh5",
        "createconfig oozie_service oozie1 hue1",
        "createconfig hive_service hive1 hue1",
        "createconfig hms_service hive1 hue1",
        "createrole hs1 hue1 host1 HUE_SERVER",
        "createservice sqoop1 SQOOP cdh5",
        "createconfig mapreduce_yarn_service mapreduce1 sqoop1",
        "createrole ss1 sqoop1 host1 SQOOP_SERVER"));

    // Start all hosts and services
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM,
                "test starting hosts and services");
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH5);
        TestUtils.startService(cmfEM, "hdfs1", shr);
        TestUtils.startService(cmfEM, "mapreduce1", shr);
        TestUtils.startService(cmfEM, "hive1", shr);
        TestUtils.startService(cmfEM, "oozie1", shr);
        TestUtils.startService(cmfEM, "hue1", shr);
        TestUtils.startService(cmfEM, "sqoop1", shr);
      }
    });

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService oozie = cmfEM.findServiceByName("oozie1");
        DbService hive = cmfEM.findServiceByName("hive1");
        DbService hue = cmfEM.findServiceByName("hue1");
        DbService sqoop = cmfEM.findServiceByName("sqoop1");

        // not secure, dependents to update, stop MapReduce and start YARN.
        // Need to restart Hive, Oozie, Hue, and Sqoop, in that order.
        constructAndCheckSteps(cmfEM, ImmutableSet.of(oozie.getId(), hive.getId(), sqoop.getId()), false,
            true, true, true, "hive1, oozie1, hue1, sqoop1",
            ImmutableList.of(hive.getId(), oozie.getId(), hue.getId(),
                sqoop.getId()));

        // Stop Hive and Oozie so that they don't have to be restarted.
        TestUtils.stopService(cmfEM, "hive1", shr);
        TestUtils.stopService(cmfEM, "oozie1", shr);
        // Still have to restart Hue and Sqoop.
        constructAndCheckSteps(cmfEM, ImmutableSet.of(oozie.getId(), hive.getId(), sqoop.getId()), false, true,
            true, true, "hue1, sqoop1",
            ImmutableList.of(hue.getId(), sqoop.getId()));

        // Stop MapReduce, so it no longer has to be stopped, but YARN still
        // has to be started.
        TestUtils.stopService(cmfEM, "mapreduce1", shr);
        constructAndCheckSteps(cmfEM, ImmutableSet.of(oozie.getId(), hive.getId(), sqoop.getId()), false, false,
            true, true, "hue1, sqoop1",
            ImmutableList.of(hue.getId(), sqoop.getId()));
        TestUtils.startService(cmfEM, "yarn1", shr);

        // With YARN started, neither MapReduce has to be stopped nor YARN
        // started, but the dependents still have to be restarted.
        SeqCmdWork work = constructAndCheckSteps(cmfEM,
            ImmutableSet.of(oozie.getId(), hive.getId(), sqoop.getId()), false,
            false, false, true, "hue1, sqoop1",
            ImmutableList.of(hue.getId(), sqoop.getId()));

        // Actually do the reconfiguration work.
        SwitchToMr2Command.ConfigureForMr2 configureWork =
          (SwitchToMr2Command.ConfigureForMr2)
            work.getSteps().get(0).getWork();
        // Runs only the reconfiguration step, inside the rollback transaction, so the changed
        // configs are visible here and discarded afterwards.
        configureWork.doWork(CmdWorkCtx.of(null, sdp, cmfEM));
        // Services are looked up again so the assertions read the configs written by doWork rather
        // than earlier instances.
        oozie = cmfEM.findService(oozie.getId());
        hive = cmfEM.findService(hive.getId());
        sqoop = cmfEM.findService(sqoop.getId());
        try {
          assertEquals("yarn1", OozieParams.MAPREDUCE_YARN.extractFromStringMap(
              oozie.getServiceConfigsMap(), oozie.getServiceVersion()).getName());
          assertEquals("yarn1", HiveParams.MAPREDUCE_YARN.extractFromStringMap(
              hive.getServiceConfigsMap(), hive.getServiceVersion()).getName());
          assertEquals("yarn1", SqoopParams.MAPREDUCE_YARN.extractFromStringMap(
              sqoop.getServiceConfigsMap(), sqoop.getServiceVersion()).getName());
        } catch (ParamParseException e) {
          // Param parsing failures are wrapped because run cannot throw checked exceptions.
          throw new RuntimeException(e);
        }
      }
    });
    // Start the command
    startCommand();
  }

  @Test
  public void testYarnInUseBySome() {
    createBasicCluster();

    // Hive already uses YARN, while Oozie is still configured with MapReduce.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createservice oozie1 OOZIE cdh5",
        "createconfig mapreduce_yarn_service mapreduce1 oozie1",
        "createrole os1 oozie1 host1 OOZIE_SERVER",
        "createservice hive1 HIVE cdh5",
        "createconfig mapreduce_yarn_service yarn1 hive1",
        "createrole hm1 hive1 host1 HIVEMETASTORE",
        "createservice impala1 IMPALA cdh5",
        "createconfig hdfs_service hdfs1 impala1",
        "createconfig hive_service hive1 impala1",
        "createrole ss1 impala1 host1 STATESTORE",
        "createservice hue1 HUE cdh5",
        "createconfig oozie_service oozie1 hue1",
        "createconfig hive_service hive1 hue1",
        "createconfig hms_service hive1 hue1",
        "createrole hs1 hue1 host1 HUE_SERVER"));

    // Start all hosts and services
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM,
                "test starting hosts and services");
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH5);
        TestUtils.startService(cmfEM, "hdfs1", shr);
        TestUtils.startService(cmfEM, "mapreduce1", shr);
        TestUtils.startService(cmfEM, "hive1", shr);
        TestUtils.startService(cmfEM, "impala1", shr);
        TestUtils.startService(cmfEM, "oozie1", shr);
        TestUtils.startService(cmfEM, "hue1", shr);
      }
    });

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService oozie = cmfEM.findServiceByName("oozie1");
        DbService hue = cmfEM.findServiceByName("hue1");
        // Only Oozie needs to be updated; Oozie and Hue need to be restarted.
        constructAndCheckSteps(cmfEM, ImmutableSet.of(oozie.getId()), false, true, true, true,
            "oozie1, hue1", ImmutableList.of(oozie.getId(), hue.getId()));
      }
    });
    startCommand();
  }

  /**
   * Constructs the command and checks that the steps are as expected.
   * @param cmfEM The entity manager
   * @param dependentSvcIdsToUpdate dependent services whose names are expected
   * to be updated with the yarn service. Must be null or non-empty. Pass null
   * to indicate dependent services are not expected to be updated.
   * @param secure true means we're running with secure Kerberos
   * @param shouldStopMr true means we expect MapReduce to be stopped.
   * @param shouldStartYarn true we expect Yarn to be started.
   * @param shouldUploadOozie true means we expect the Oozie ShareLib to be uploaded.
   * @param startMsgArg if there's nothing to start, then this should be null,
   * otherwise it is the argument to the message to the start a group of services.
   * @param dependentSvcsToRestart if there's nothing to start, then this
   * should be null, otherwise it is the list of service ids that should be
   * restarted and in what order.
   * @return the seq work that is constructed by the command.
   * TODO check that dependent service updates are done correctly (unit tests to check the updater)
   */
  private SeqCmdWork constructAndCheckSteps(CmfEntityManager cmfEM, Set<Long> dependentSvcIdsToUpdate,
      boolean secure, boolean shouldStopMr, boolean shouldStartYarn,
      boolean shouldUploadOozie,
      String startMsgArg, List<Long> dependentSvcsToRestart) {
    // The start message argument and the restart list describe the same restart steps, so they
    // must be given together; dependentSvcsToRestart must be non-empty whenever startMsgArg is
    // set, or this check throws instead of asserting.
    Assert.assertTrue("startMsgArg and dependentSvcsToRestart should both be " +
        "null or both be non-null and non-empty",
        (startMsgArg == null && dependentSvcsToRestart == null) ||
            (startMsgArg != null && dependentSvcsToRestart.size() > 0));

    // An empty set is rejected because absence of the update step is expressed only by null.
    Assert.assertTrue(null == dependentSvcIdsToUpdate ||
        dependentSvcIdsToUpdate.size() > 0);
    /* Expected steps of the constructed Seq work:
     *
     *  Step (only if secure): wait for credential generation
     *   ExecGlobalCmdWork (GlobalWait GenerateCredentials)
     *  Step (only if dependents are updated): "Update dependent services"
     *   ConfigureForMr2 Work
     *  Step (only if MapReduce has to be stopped)
     *   ExecSvcCmdWork (Stop MapReduce)
     *  Step "Deploy YARN client config"
     *   ExecClusterCmdWork (DeployClusterClientConfig)
     *  Step (only if YARN has to be started): initialize YARN
     *   Seq with more than one step
     *  Step (only if dependents are restarted): stop services
     *   Seq
     *    Stop Service, in reverse restart order
     *  Step (only if dependents are restarted and Oozie is uploaded)
     *   InstallOozieShareLib (with -skipShareLibUpdate)
     *  Step (only if dependents are restarted): start services
     *   Seq
     *    Start Service, in restart order
     */

    DbService mr = cmfEM.findServiceByName(MR_NAME);
    DbService yarn = cmfEM.findServiceByName(YARN_NAME);

    SwitchToMr2Command ch = (SwitchToMr2Command)
        shr.get(yarn).getServiceCommand("SwitchToMr2");
    SeqCmdWork work = (SeqCmdWork) ch.constructWork(yarn, SvcCmdArgs.of());
    List<CmdStep> steps = work.getSteps();

    int nextStepIndex = 0;
    // Check for Credential regeneration. Only do this on secure clusters.
    if (secure) {
      CmdStep step = steps.get(nextStepIndex);
      ExecGlobalCmdWork configWork = (ExecGlobalCmdWork) step.getWork();
      assertEquals(I18n.t(
          "message.first_run.step.wait_for_gen_cred"), I18n.t(step.getDescription()));
      assertEquals("GlobalWait", configWork.getCommandName());
      assertEquals(ImmutableList.of("GenerateCredentials"),
          configWork.getArgs().getArgs());
      ++nextStepIndex;
    }

    // Check for Update Dependent services. If null, we don't expect a
    // configuration update to happen.
    if (dependentSvcIdsToUpdate != null) {
      SwitchToMr2Command.ConfigureForMr2 configWork =
          (SwitchToMr2Command.ConfigureForMr2) steps.get(nextStepIndex).getWork();
      assertEquals(MessageWithArgs.of(SwitchToMr2Command.I18nKeys.UPDATE_DEPENDENTS),
          configWork.getDescription(CmdWorkCtx.of(null, sdp, cmfEM)));
      // The command's collection is compared as a set, so the order in which dependents are
      // updated is not checked here.
      assertEquals(dependentSvcIdsToUpdate, Sets.newHashSet(configWork.dependentSvcIdsToUpdate));
      ++nextStepIndex;
    }

    // Stop MR.
    if (shouldStopMr) {
      ExecSvcCmdWork stopMr = (ExecSvcCmdWork) steps.get(nextStepIndex).getWork();
      assertEquals("Stop", stopMr.getCmdName());
      assertEquals(mr.getId(), stopMr.getServiceId());
      ++nextStepIndex;
    } else {
      // Otherwise, make sure Mr is not stopped
      CmdWork nextWork = steps.get(nextStepIndex).getWork();
      if (nextWork instanceof ExecSvcCmdWork) {
        ExecSvcCmdWork maybeStopMr = (ExecSvcCmdWork) nextWork;
        assertFalse(mr.getId().equals(maybeStopMr.getServiceId()));
      }
    }

    // Deploy config
    ExecClusterCmdWork deployCc =
        (ExecClusterCmdWork) steps.get(nextStepIndex).getWork();
    assertEquals("DeployClusterClientConfig", deployCc.getCmdName());
    assertEquals(yarn.getCluster().getId(), deployCc.getClusterId());
    ++nextStepIndex;

    // Start YARN
    if (shouldStartYarn) {
      // Only the main pieces of the YARN initialization are verified.
      CmdStep nextStep = steps.get(nextStepIndex);
      SeqCmdWork initSeq = (SeqCmdWork) nextStep.getWork();
      // Only checks that YARN initialization is a multi-step sequence, not what the steps are.
      assertTrue(initSeq.getSteps().size() > 1);
      assertEquals(I18n.t(SwitchToMr2Command.I18nKeys.INIT_YARN, yarn.getDisplayName()),
          I18n.t(nextStep.getDescription()));
      ++nextStepIndex;
    }

    if (startMsgArg != null) {
      // Stop the dependent services
      CmdStep stopStep = steps.get(nextStepIndex);
      SeqCmdWork stopSeq = (SeqCmdWork) stopStep.getWork();
      assertEquals(dependentSvcsToRestart.size(), stopSeq.getSteps().size());
      // Dependents are stopped in reverse of their start order, so for a restart order of hive1,
      // oozie1, hue1, sqoop1 the stop sequence must be sqoop1, hue1, oozie1, hive1.
      List<Long> reversedDependentSvcsToRestart =
          Lists.reverse(dependentSvcsToRestart);
      for (int i = 0; i < dependentSvcsToRestart.size(); i++) {
        ExecSvcCmdWork stopSvc = (ExecSvcCmdWork)(stopSeq.getSteps().get(i).getWork());
        assertEquals("Stop", stopSvc.getCmdName());
        assertEquals(reversedDependentSvcsToRestart.get(i), stopSvc.getServiceId());
      }
      ++nextStepIndex;

      if (shouldUploadOozie) {
        // Upload the Oozie ShareLib
        CmdStep uploadOozieStep = steps.get(nextStepIndex);
        ExecSvcCmdWork uploadWork = (ExecSvcCmdWork)uploadOozieStep.getWork();
        assertEquals("InstallOozieShareLib", uploadWork.getCmdName());
        // The ShareLib install step must carry this flag; other arguments are not checked.
        assertTrue(uploadWork.getArgs().getArgs().contains("-skipShareLibUpdate"));
        ++nextStepIndex;
      }

      // A step to start the dependent services
      CmdStep startStep = steps.get(nextStepIndex);
      assertEquals(I18n.t(SwitchToMr2Command.I18nKeys.START_DEPENDENTS, startMsgArg),
          I18n.t(startStep.getDescription()));
      SeqCmdWork restartSeq = (SeqCmdWork) startStep.getWork();
      assertEquals(dependentSvcsToRestart.size(), restartSeq.getSteps().size());
      for (int i = 0; i < dependentSvcsToRestart.size(); i++) {
        ExecSvcCmdWork startSvc = (ExecSvcCmdWork)(restartSeq.getSteps().get(i).getWork());
        assertEquals("Start", startSvc.getCmdName());
        assertEquals(dependentSvcsToRestart.get(i), startSvc.getServiceId());
      }
      nextStepIndex++;
    }

    // Every expected step must have been consumed exactly; an unexpected trailing step in the
    // constructed work makes this fail.
    assertEquals(nextStepIndex, steps.size());
    return work;
  }

  /** Shortcut to start the commands on the Yarn service */
  private void startCommand() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        SvcCmdArgs args = new SvcCmdArgs();
        DbCommand cmd = makeCmd(cmfEM, YARN_NAME, "SwitchToMr2", null, args);
        // Expects the command to be created successfully and to still be running when checked;
        // recursiveUpdateCommand then drives its child commands forward.
        check(cmd, true, false);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
      }
    });
  }
}
