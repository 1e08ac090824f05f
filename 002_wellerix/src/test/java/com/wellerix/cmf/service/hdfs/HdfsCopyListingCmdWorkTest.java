/*
 * Checks which snapshot-diff flags HdfsCopyListingCmdWork writes into the process it starts,
 * across combinations of useSnapshotsDiff, forceSnapshotDiff and the
 * dfs.namenode.snapshot.capture.openfiles value read from hdfs-site.xml. Class setup swaps the
 * ScmDAOFactory singleton for a spy so newProcessManager can return a mocked ProcessManagerDao
 * whose getConfigFile serves one of three hdfs-site.xml texts, and class teardown restores the
 * saved singleton. Each test recreates the cluster and gives its hosts a fresh heartbeat.
 * testDoWork runs a work, finds the process tied to its command and checks the argument list.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.api.dao.ProcessManagerDao;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class HdfsCopyListingCmdWorkTest extends BaseTest {

/**
 * Three hdfs-site.xml bodies: the capture-open-files property set to true, set to false, or absent
 * with only an unrelated property, covering the true, false and unknown cases.
 */
String hdfsSiteXmlISTrue ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
    + "<configuration>\n"
    + "  <property>\n"
    + "    <name>dfs.namenode.snapshot.capture.openfiles</name>\n"
    + "    <value>true</value>\n"
    + "  </property>\n"
    + "</configuration>";

 String hdfsSiteXmlISFalse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
     + "<configuration>\n"
     + "  <property>\n"
     + "    <name>dfs.namenode.snapshot.capture.openfiles</name>\n"
     + "    <value>false</value>\n"
     + "  </property>\n"
     + "</configuration>";

 String hdfsSiteXmlISUnknown = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
     + "<configuration>\n"
     + "  <property>\n"
     + "    <name>a.b.c</name>\n"
     + "    <value>false</value>\n"
     + "  </property>\n"
     + "</configuration>";

  /**
   * Sentinel meaning no singleton has been saved, distinct from anything getSingleton could return
   * including null, so teardown restores only after setup has run and then resets itself.
   */
  private static final Object NOT_SET = new Object();
  private static Object savedScmDaoFactory = NOT_SET;

  @BeforeClass
  public static void setupHiveReplicationCommandTest() {
    savedScmDaoFactory = ScmDAOFactory.getSingleton();

    // A spy keeps the real factory behaviour while letting testSnapshotDiff stub
    // newProcessManager; it is initialized with sdp before being installed as the singleton.
    ScmDAOFactory daoFactory = Mockito.spy((ScmDAOFactory) savedScmDaoFactory);
    daoFactory.initialize(sdp);
    ScmDAOFactory.setSingletonForTesting(daoFactory);
  }

  @AfterClass
  public static void tearDownHiveReplicationCommandTest() {
    if (savedScmDaoFactory != NOT_SET) {
      ScmDAOFactory.setSingletonForTesting((ScmDAOFactory) savedScmDaoFactory);
      savedScmDaoFactory = NOT_SET;
    }
  }

  @Before
  public void before() {
    // Recreated before each test because after() wipes the database; dn1 on bar is the role
    // testDoWork checks.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1"));

    // Set up host heartbeat
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // One heartbeat object, last seen now, is attached to both hosts.
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        em.findHostByHostId("foo").setHeartbeat(hb);
        em.findHostByHostId("bar").setHeartbeat(hb);
      }
    });
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testSnapshotDiff() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        // Starting dn1 gives it the single process that testDoWork asserts before running the
        // work.
        TestUtils.startRole(cmfEM, "dn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler sh = (HdfsServiceHandler) sdp.getServiceHandlerRegistry().get(
            service);


        ProcessManagerDao processManagerDao = Mockito.mock(ProcessManagerDao.class);
        // Stubbing the spied singleton makes newProcessManager return the mock, whose
        // hdfs-site.xml is at first the text with the property set to true.
        Mockito.when(ScmDAOFactory.getSingleton().newProcessManager()).thenReturn(processManagerDao);
        ByteArrayInputStream stream1 = new ByteArrayInputStream(
            hdfsSiteXmlISTrue.getBytes(StandardCharsets.UTF_8));
        Mockito.when(processManagerDao.getConfigFile(Matchers.anyString(), Matchers.anyString(), Matchers.anyString(),
            Matchers.eq("hdfs-site.xml"))).thenReturn(stream1);

        // Defaults from createCmdArgs with the property true: the diff flags are expected and
        // -ignoreSnapshotDiff is not.
        HdfsCopyListingCmdWork work = getHdfsCopyListingCmdWork(service);
        testDoWork(cmfEM, work, ImmutableList.of("-diff", "-raiseSnapshotDiffFailures"),
            ImmutableList.of("-ignoreSnapshotDiff"));

        // Each case takes a fresh work with default args and edits the args returned by getArgs
        // before doWork; with useSnapshotsDiff false none of the three flags may appear, whether
        // forceSnapshotDiff is NOT_SET or FALSE.
        work = getHdfsCopyListingCmdWork(service);
        DistCpCommand.DistCpCommandArgs args = work.getArgs();
        args.useSnapshotsDiff = false;
        testDoWork(cmfEM, work, ImmutableList.of(),
            ImmutableList.of("-diff", "-raiseSnapshotDiffFailures","-ignoreSnapshotDiff"));

        work = getHdfsCopyListingCmdWork(service);
        args = work.getArgs();
        args.forceSnapshotDiff = DistCpCommand.DistCpCommandArgs.ForceSnapshotDiff.FALSE;

        args.useSnapshotsDiff = false;
        testDoWork(cmfEM, work, ImmutableList.of(),
            ImmutableList.of("-diff", "-raiseSnapshotDiffFailures","-ignoreSnapshotDiff"));

        work = getHdfsCopyListingCmdWork(service);
        args = work.getArgs();
        args.forceSnapshotDiff = DistCpCommand.DistCpCommandArgs.ForceSnapshotDiff.NOT_SET;
        args.useSnapshotsDiff = true;
        ByteArrayInputStream stream2 = new ByteArrayInputStream(
            hdfsSiteXmlISFalse.getBytes(StandardCharsets.UTF_8));
        // The config now reports false; with forceSnapshotDiff NOT_SET the work is expected to add
        // -ignoreSnapshotDiff alongside the diff flags.
        Mockito.when(processManagerDao.getConfigFile(Matchers.anyString(), Matchers.anyString(), Matchers.anyString(),
            Matchers.eq("hdfs-site.xml"))).thenReturn(stream2);
        // -diff args come with -ignoreSnapshotDiff if IS is false and forceSnapshotDiff is NOT_SET
        testDoWork(cmfEM, work, ImmutableList.of("-diff", "-raiseSnapshotDiffFailures", "-ignoreSnapshotDiff"),
            ImmutableList.of());
        work = getHdfsCopyListingCmdWork(service);
        args = work.getArgs();
        // Forcing TRUE against the same false config drops -ignoreSnapshotDiff while keeping the
        // diff flags.
        args.forceSnapshotDiff = DistCpCommand.DistCpCommandArgs.ForceSnapshotDiff.TRUE;
        testDoWork(cmfEM, work, ImmutableList.of("-diff", "-raiseSnapshotDiffFailures"),
            ImmutableList.of("-ignoreSnapshotDiff"));

        ByteArrayInputStream stream3 = new ByteArrayInputStream(
            hdfsSiteXmlISUnknown.getBytes(StandardCharsets.UTF_8));
        // The config now lacks the property, which is expected to behave like false when
        // forceSnapshotDiff is NOT_SET.
        Mockito.when(processManagerDao.getConfigFile(Matchers.anyString(), Matchers.anyString(), Matchers.anyString(),
            Matchers.eq("hdfs-site.xml"))).thenReturn(stream3);
        work = getHdfsCopyListingCmdWork(service);
        // -diff args come with -ignoreSnapshotDiff if IS is unknown and forceSnapshotDiff is NOT_SET
        testDoWork(cmfEM, work, ImmutableList.of("-diff", "-raiseSnapshotDiffFailures", "-ignoreSnapshotDiff"),
            ImmutableList.of());

        work = getHdfsCopyListingCmdWork(service);
        args = work.getArgs();
        // A null forceSnapshotDiff with the property absent is expected to behave like TRUE,
        // giving the diff flags without -ignoreSnapshotDiff.
        args.forceSnapshotDiff = null;
        testDoWork(cmfEM, work, ImmutableList.of("-diff", "-raiseSnapshotDiffFailures"),
            ImmutableList.of("-ignoreSnapshotDiff"));
      }
    });
  }

  /**
   * Wraps a new work in a Mockito spy around fixed args for source /src on hdfs1's cluster, so
   * every case starts from the same defaults.
   */
  private HdfsCopyListingCmdWork getHdfsCopyListingCmdWork(DbService service) {
    DistCpCommand.DistCpCommandArgs args = createCmdArgs(
        ImmutableList.of("/src"), service.getCluster().getName(), service.getName(), "mr1");
    return Mockito.spy(HdfsCopyListingCmdWork.of(service, args));
  }

  private DistCpCommand.DistCpCommandArgs createCmdArgs(List<String> srcPaths,
      String srcCluster,
      String srcService,
      String mrService) {
    // The three snapshot-diff fields default to using the diff, raising its failures and leaving
    // forceSnapshotDiff NOT_SET; the other fields are fixed values that the assertions here do not
    // inspect.
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
    args.atomic = true;
    args.delete = true;
    args.bandwidth = 203;
    args.ignoreFailures = true;
    args.numConcurrentMaps = 101;
    args.overwrite = true;
    args.preserve = "rbugp";
    args.skipCrcCheck = true;
    args.update = true;
    args.proxyUser = "user7";
    args.log = null;
    args.sourcePaths = srcPaths;
    args.destinationPath = "/dest";
    args.mapreduceServiceName = mrService;
    args.sourceCluster = srcCluster;
    args.sourceService = srcService;
    args.exclusionFilters = null;
    args.useSnapshotsDiff = true;
    args.raiseSnapshotDiffFailures = true;
    args.forceSnapshotDiff = DistCpCommand.DistCpCommandArgs.ForceSnapshotDiff.NOT_SET;
    return args;
  }

  private DbProcess findProcess(CmfEntityManager em, DbCommand cmd) {
    // Linear scan over all processes; returns the first whose command equals cmd, or null when
    // none matches.
    for (DbProcess process : em.getProcessDao().findAll()) {
      if (cmd.equals(process.getCommand())) {
        return process;
      }
    }
    return null;
  }

  private void testDoWork(CmfEntityManager cmfEM,
      HdfsCopyListingCmdWork work,
      List<String> argsShouldBePresent,
      List<String> argsShouldNotBePresent) {
    DbRole role = cmfEM.findRoleByName("dn1");
    DbService service = cmfEM.findServiceByName("hdfs1");
    // Guards the precondition that dn1 has exactly one process before the work runs.
    Assert.assertEquals(1L, role.getImmutableProcesses().size());

    // Set up the work and run it
    DbCommand cmd = CommandUtils.createCommand("FOO");
    // The command gets a fixed id and the hdfs1 service and is persisted before the context is
    // built, so the process created by doWork can be traced back to it through findProcess.
    cmd.setId(1234L);
    cmd.setService(service);
    cmfEM.persistCommand(cmd);

    CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);
    work.doWork(ctx);

    // Verify the process we just created.
    DbProcess process = findProcess(cmfEM, cmd);

    // Only membership is checked, so the order and repetition of arguments do not matter.
    List<String> cmdArgs = process.getArgumentsAsList();

    for ( String arg : argsShouldBePresent) {
      Assert.assertTrue(cmdArgs.contains(arg));
    }

    for ( String arg : argsShouldNotBePresent) {
      Assert.assertFalse(cmdArgs.contains(arg));
    }
  }
}
