package com.wellerix.cmf.service.hive;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommandTest;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests that HiveReplicationCommand forwards the -m option only for certain source/target service
 * pairs. It also checks that config safety valves reach the replication process's configuration
 * bundle. It checks that the host allowlist in the env safety valve picks the host the process
 * runs on.
 */
public class HiveReplicationCommandTest extends AbstractServiceTest {

  // ---------------------------------------------------------------------------
  // Hive replication tests
  // ---------------------------------------------------------------------------

  private void setRoleState(final String roleName, final RoleState state) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.findRoleByName(roleName).setConfiguredStatusEnum(state);
      }
    });
  }

  private void verifyCommandAvailability(final String hiveServiceName,
      final boolean shouldBeAvailable, final boolean shouldBeActive) {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbService hive = em.findServiceByName(hiveServiceName);

        // A null peer name builds args for a local source rather than a remote peer.
        final HiveReplicationCmdArgs args = createArgs(hive, null);
        Assert.assertEquals(shouldBeAvailable,
            sdp.getServiceHandlerRegistry().get(hive).getServiceCommand("HiveReplicationCommand")
                .isAvailable(hive));

        DbCommand cmd = om.executeServiceCmd(em, hive, "HiveReplicationCommand", args);
        // Availability and activity are asserted separately, so a command can be offered and still
        // fail to start.
        check(cmd, shouldBeActive, false);
      }
    });
  }

  private String getOptionValue(List<String> argsList, String option) {
    int idx = argsList.indexOf(option);
    // indexOf returns -1 when the option is absent, so this fails the test instead of reading past
    // a missing flag.
    Assert.assertNotSame(Integer.valueOf(-1), Integer.valueOf(idx));
    // The option's value is the next list element, so idx + 1 must be a valid index.
    Assert.assertTrue(argsList.size() > idx);
    // Options are laid out as a flag followed by its value, e.g. ["-m", "foo3:26005"] gives
    // "foo3:26005".
    return argsList.get(idx + 1);
  }

  @Test
  public void testImpalaReplicationCDHVersions() throws IOException {
    // -m enabled for hive3 -> hive3
    List<String> argsList = runReplicationAndGetProcArgs("hive3", "hive3");
    // Only the hive3 -> hive3 pair produces -m here. Any pairing that involves hive4 or hive5
    // omits the flag entirely.
    Assert.assertEquals("foo3:26005",
        getOptionValue(argsList, "-m"));

    argsList = runReplicationAndGetProcArgs("hive3", "hive4");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive4", "hive3");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive4", "hive4");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive5", "hive3");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive3", "hive5");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive5", "hive5");
    Assert.assertEquals(-1, argsList.indexOf("-m"));
  }

  @Test
  public void testImpalaReplicationOption() throws IOException {
    HiveReplicationCmdArgs args = createArgsWithNoSrc();

    // A null user option behaves like true when both services support it.
    args.replicateImpalaMetadataUserOption = null;
    List<String> argsList = runReplicationAndGetProcArgs("hive3", "hive3", args);
    Assert.assertEquals("foo3:26005",
        getOptionValue(argsList, "-m"));

    args.replicateImpalaMetadataUserOption = true;
    argsList = runReplicationAndGetProcArgs("hive3", "hive3", args);
    Assert.assertEquals("foo3:26005",
        getOptionValue(argsList, "-m"));

    args.replicateImpalaMetadataUserOption = true;
    argsList = runReplicationAndGetProcArgs("hive4", "hive3", args);
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    // An explicit false suppresses -m even for the hive3 -> hive3 pair that would otherwise get
    // it.
    args.replicateImpalaMetadataUserOption = false;
    argsList = runReplicationAndGetProcArgs("hive3", "hive3", args);
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    // Opting in does not force -m when the target pairing does not support it.
    args.replicateImpalaMetadataUserOption = true;
    argsList = runReplicationAndGetProcArgs("hive3", "hive10", args);
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    // cloud source
    args.replicateImpalaMetadataUserOption = null;
    // With a null source service the replication source is a cloud account, and only the target
    // decides whether -m is emitted.
    HiveReplicationCmdArgs cloudArgs = createCloudArgs(null, "ac2");
    argsList = runReplicationAndGetProcArgs(null, "hive3", cloudArgs);
    Assert.assertEquals("foo3:26005",
        getOptionValue(argsList, "-m"));
    argsList = runReplicationAndGetProcArgs(null, "hive4", cloudArgs);
    Assert.assertEquals(-1, argsList.indexOf("-m"));
  }

  @Test
  public void testImpalaReplicationNoHdfsArgs() throws IOException {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive = cmfEM.findServiceByName("hive3");
        HiveReplicationCmdArgs args = createArgs(hive, null);
        // With no data replication and no HDFS arguments, the HDFS step still gets args, and the
        // MapReduce service name comes from the hive3 setup.
        args.replicateData = false;
        args.hdfsArguments = null;
        DbCommand cmd = om.executeServiceCmd(cmfEM, hive, "HiveReplicationCommand", args);
        check(cmd, true, false);

        SeqFlowCmd seq = SeqFlowCmd.from(cmd);
        // The step count must match the flow expected for this flag combination. Adding or
        // removing a step changes both sides.
        Assert.assertEquals(expectedHiveReplicationSteps(false, true, false).size(),
            seq.getFlow().getSteps().size());

        HiveHdfsReplicationWork hdfsWork = getHiveHdfsReplicationWork(seq.getFlow(), false);
        Assert.assertNotNull(hdfsWork.args);
        Assert.assertEquals("mr3", hdfsWork.args.mapreduceServiceName);
      }
    });

  }

  /**
   * In export-only mode -m depends on the source service alone. hive3 -> hive5 keeps it, while any
   * hive5 source drops it.
   */
  @Test
  public void testImpalaReplicationExportOnly() {
    // exportOnly with replicateImpalaMetadata will include -m
    List<String> argsList = runImpalaExportOnlyAndGetProcArgs("hive3", "hive3");
    Assert.assertEquals("foo3:26005", getOptionValue(argsList, "-m"));

    argsList = runImpalaExportOnlyAndGetProcArgs("hive3", "hive5");
    Assert.assertEquals("foo3:26005", getOptionValue(argsList, "-m"));

    argsList = runImpalaExportOnlyAndGetProcArgs("hive5", "hive3");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runImpalaExportOnlyAndGetProcArgs("hive5", "hive5");
    Assert.assertEquals(-1, argsList.indexOf("-m"));
  }

  private List<String> runImpalaExportOnlyAndGetProcArgs(final String srcService, final String tgtService) {
    final List<String> argsList = Lists.newArrayList();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService src = cmfEM.findServiceByName(srcService);
        DbService tgt = cmfEM.findServiceByName(tgtService);
        HiveReplicationCmdArgs args = createArgs(src, null);
        // localExportOnly combined with replicateImpalaMetadata is what lets the target pairing be
        // ignored.
        args.localExportOnly = true;
        args.replicateImpalaMetadata = true;
        // The command runs on the target service while args name the source service.
        DbCommand cmd = om.executeServiceCmd(cmfEM, tgt, "HiveReplicationCommand", args);
        check(cmd, true, false);

        // Each run must leave exactly one findable process whose arguments are captured. A null
        // process fails the test here.
        DbProcess process = findProcess(cmfEM, cmd);
        Assert.assertNotNull("process should have been created", process);
        argsList.addAll(process.getArgumentsAsList());
      }
    });
    return argsList;
  }


  private List<String> runReplicationAndGetProcArgs(String srcService, String tgtService) {
    return runReplicationAndGetProcArgs(srcService, tgtService, createArgsWithNoSrc());
  }

  private List<String> runReplicationAndGetProcArgs(final String srcService,
      final String tgtService, final HiveReplicationCmdArgs args) {
    final List<String> argsList = Lists.newArrayList();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbProcess process = runReplicationAndGetProc(cmfEM, srcService, tgtService, args);
        argsList.addAll(process.getArgumentsAsList());
      }
    });
    return argsList;
  }

  private Map<String, String> runReplicationAndGetConfig(final String srcService,
      final String tgtService) {
    final Map<String, String> configs = Maps.newHashMap();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbProcess process = runReplicationAndGetProc(cmfEM, srcService, tgtService,
            createArgsWithNoSrc());
        try {
          configs.putAll(ZipUtil.unzip(process.getConfigurationDataCoercingNull()));
        } catch (IOException e) {
          // The callback interface cannot throw checked exceptions, so IOException is wrapped.
          throw  new RuntimeException(e);
        }
      }
    });
    return configs;
  }

  private DbProcess runReplicationAndGetProc(CmfEntityManager cmfEM, String srcService,
      String tgtService, HiveReplicationCmdArgs args) {
    DbService src = cmfEM.findServiceByName(srcService);
    DbService tgt = cmfEM.findServiceByName(tgtService);
    // A null source name leaves whatever source is already set in args, such as a cloud account,
    // untouched.
    if (srcService !=  null) {
      // This mutates the caller's args, so reused args carry the last source forward into later
      // runs.
      args.sourceCluster = src.getCluster().getName();
      args.sourceService = src.getName();
    }
    DbCommand cmd = om.executeServiceCmd(cmfEM, tgt, "HiveReplicationCommand", args);
    check(cmd, true, false);

    DbProcess process = findProcess(cmfEM, cmd);
    Assert.assertNotNull("process should have been created", process);
    return process;
  }

  private Map<String, String> runRemoteExportAndGetTgtConf(final String srcService, final String tgtService) {
    final Map<String, String> configs = Maps.newHashMap();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService src = cmfEM.findServiceByName(srcService);
        DbService tgt = cmfEM.findServiceByName(tgtService);
        // The peer URL does not resolve, so the remote export task is mocked rather than
        // contacting a peer.
        DbCmPeer peer = new DbCmPeer("peer1", "http://does_not_exist", "admin", "admin",
            CmPeerType.REPLICATION, true);
        cmfEM.persistCmPeer(peer);
        DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
        cmfEM.persistCommand(cmd);
        HiveRemoteExportWork work =
            createMockRemoteWork(src, tgt, createArgs(src, "peer1"),
                Mockito.mock(RemoteCmdWork.ExportTask.class));
        // doWork must fill targetClientConfig, which is then unzipped into path -> content
        // entries.
        work.doWork(CmdWorkCtx.of(cmd, sdp, cmfEM));
        Assert.assertNotNull(work.args.targetClientConfig);
        try {
          configs.putAll(ZipUtil.unzip(work.args.targetClientConfig));
        } catch (IOException e) {
          throw  new RuntimeException(e);
        }
      }
    });
    return configs;
  }

  private void checkTgtHdfsDefaultFs(Map<String, String> configs, String expectedScheme) 
      throws URISyntaxException {
    final String tgtConfFile = "target-conf/hadoop-conf/core-site.xml";
    final String defaultFsKey = "fs.defaultFS";
    Assert.assertTrue(configs.containsKey(tgtConfFile));
    // Reads fs.defaultFS from the target's core-site.xml and compares only its URI scheme.
    String defaultFsValue = new HadoopConfiguration(configs.get(tgtConfFile)).getString(defaultFsKey);
    Assert.assertEquals(expectedScheme, new URI(defaultFsValue).getScheme());
  }

  @Test
  public void testReplicationSafetyValve() throws IOException {
    // Earlier events are cleared so this test starts from an empty event list.
    evPub.getEvents().clear();

    // Push config safety valves for hdfs, hive and mr
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig " + "hive_service_replication_config_safety_valve " +
            "<property><name>XXX</name><value>YYY</value></property> hive1",
        "createconfig " + "mapreduce_service_replication_config_safety_valve " +
            "<property><name>AAA</name><value>BBB</value></property> mr1",
        "createconfig " + "hive_replication_env_safety_valve HOST_WHITELIST=foo hive1",
        "createconfig " + "hive_replication_env_safety_valve HIVE_REPL_STATS_ENGINE=hive hive1",
        "createconfig " + "hdfs_replication_haoop_env_sh_safety_valve SSS=TTT hdfs1"
    ));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive1 = cmfEM.findServiceByName("hive1");
        try {
          // The env safety valve is parsed into a map. Both KEY=VALUE entries set by separate
          // createconfig calls on hive1 must be present.
          Map<String, String> envSafetyValve = HiveReplicationCommand.getEnvSafetyValve(hive1);
          String engine = envSafetyValve != null ? envSafetyValve.get("HIVE_REPL_STATS_ENGINE") : null;
          Assert.assertEquals(engine, "hive");
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        // Both hosts get a current heartbeat, so both count as live candidates. Host choice is
        // then decided by the HOST_WHITELIST value.
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        DbHost bar = cmfEM.findHostByHostId("bar");
        bar.setHeartbeat(hb);
        DbHost foo = cmfEM.findHostByHostId("foo");
        foo.setHeartbeat(hb);

        HiveReplicationCmdArgs args = createArgs(hive1, null);
        DistCpCommand.DistCpCommandArgs distCpCommandArgs = new DistCpCommand.DistCpCommandArgs();
        distCpCommandArgs.mapreduceServiceName = "mr1";
        distCpCommandArgs.sourcePaths = Lists.newArrayList("/src");
        distCpCommandArgs.destinationPath = "/dest";
        args.hdfsArguments = distCpCommandArgs;
        // The schedule repeats daily starting now. Its JSON payload holds the same args the
        // command runs with.
        DbCommandSchedule sch =
            new DbCommandSchedule("HiveReplicationCommand", JsonUtil2.valueAsString(args),
                "schedule1", null, null, hive1, null, null, Instant.now(),
                null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
        cmfEM.persistCommandSchedule(sch);
        DbCommand cmd = om.executeServiceCmd(cmfEM, hive1, "HiveReplicationCommand", args);
        // The schedule is attached after execution, so it is not part of how the command is
        // started.
        cmd.setSchedule(sch);
        check(cmd, true, false);

        DbProcess process = findProcess(cmfEM, cmd);
        Assert.assertNotNull("process should have been created", process);
        // HOST_WHITELIST=foo restricts the process to host foo even though bar is also live.
        Assert.assertEquals("foo", process.getHost().getName());
        try {
          Map<String, String> configData =
              ZipUtil.unzip(process.getConfigurationDataCoercingNull());

          Assert.assertTrue("Hive client configuration should be in hive configuration",
              configData.containsKey("hive-conf/hive-site.xml"));
          DistCpCommandTest.checkConfigValueXml(configData, "hive-conf/hive-site.xml", "XXX", "YYY");

          Assert.assertTrue("mapreduce client configuration should be in hive configuration",
              configData.containsKey("hive-conf/mapred-site.xml"));
          DistCpCommandTest.checkConfigValueXml(configData, "hive-conf/mapred-site.xml", "AAA", "BBB");

          Assert.assertTrue("hadoop-env.sh should be in hive configuration",
              configData.containsKey("hive-conf/hadoop-env.sh"));
          // The HDFS hadoop-env safety valve must appear in both the hive-conf and hadoop-conf
          // directories.
          DistCpCommandTest.checkConfigValueProperties(configData, "hive-conf/hadoop-env.sh", "SSS", "TTT");

          Assert.assertTrue("hadoop-env.sh should be in hadoop configuration",
              configData.containsKey("hadoop-conf/hadoop-env.sh"));
          DistCpCommandTest.checkConfigValueProperties(configData, "hadoop-conf/hadoop-env.sh", "SSS", "TTT");
        } catch (IOException e) {
          throw new RuntimeException(e);
        }

        // Setting the env valve directly replaces the earlier entries with HOST_WHITELIST alone.
        // The second run then checks that the allowlist still applies to a different table.
        Map<String, String> env = Maps.newHashMap();
        env.put("HOST_WHITELIST", "foo");
        om.setConfig(cmfEM, (ParamSpec) HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE,
            env, hive1, null, null, null, null);

        HiveReplicationCmdArgs args2 = createArgs(hive1, null, "table2");

        DbCommand cmd2 = om.executeServiceCmd(cmfEM, hive1, "HiveReplicationCommand", args2);
        cmd2.setSchedule(sch);
        check(cmd2, true, false);
        DbProcess process2 = findProcess(cmfEM, cmd2);
        Assert.assertNotNull("process should have been created", process2);

        Assert.assertEquals("foo", process2.getHost().getName());
      }
    });
  }

}
