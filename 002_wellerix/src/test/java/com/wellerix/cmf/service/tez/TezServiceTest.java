/*
 * Exercises the Tez service on a mocked three-host cluster, covering the TezUploadTar command, the
 * generated tez-site.xml and overrides of the process user and group. createCluster places HDFS
 * and YARN roles on host1 and a Tez gateway on host2, then sets the HDFS directory configs and an
 * SCM flag. The command tests drive the command by hand. They run executeCommand, mark the command
 * active with id 1, and check the first process's arguments. They then report that process as
 * EXITED through a heartbeat and call the handler's update, after which the running process is the
 * put step. The config tests check that tez.lib.uris embeds the uploaded version directory.
 */
package com.wellerix.cmf.service.tez;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.csd.components.TezCustomizer;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test Tez service handler functionality.
 */
public class TezServiceTest extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the internal CSD bundles from target/classes/csd, so these tests need that build
    // output to be present.
    setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * replace turns every '+' into '-', giving "0.9.0-7.0.0-175". TEZ_TAR_PATH then becomes
   * "/user/tez/0.9.0-7.0.0-175/tez.tar.gz".
   */
  private static String TEZ_VERSION_DIR = "0.9.0+7.0.0+175".replace("+", "-");
  private static String TEZ_TAR_PATH =
      String.format("/user/tez/%s/tez.tar.gz", TEZ_VERSION_DIR);

  private MockTestCluster createCluster() {
    MockTestCluster c = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "TEZ", "YARN")
        .hostCount(3)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT)
        .roles("tez1", "host2", "GATEWAY")
        .build();

    DbService hdfs = c.getService("hdfs1");
    // The NameNode gets one name directory and the DataNodes get one data directory with an empty
    // prefix.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec
            .PrefixAndPath("", "/dfs/data/dir")));

    createScmConfig(ScmParams.ENABLE_FAST_DIR_CREATE, true);

    return c;
  }

  @Test
  public void testProcess() {
    MockTestCluster c = createCluster();
    DbService tez = c.getService("tez1");
    // The command object is fetched and cast so that onFinish can later be called on it directly.
    TezUploadTarCommand tezUploadTarCommand
        = (TezUploadTarCommand) shr.get(tez).getServiceCommand("TezUploadTar");

    // Kick off the TezUploadTar command
    DbCommand cmd = shr.executeCommand(tez, "TezUploadTar", SvcCmdArgs.of());
    CommandHandler ch = shr.getCommandHandler(cmd);
    cmd.setActive(true);
    cmd.setId(1L);

    // Check the arguments for the first process
    DbProcess ps = cmd.getProcesses().iterator().next();
    // The first step is a JSON argument array: mkdir of the version directory, owned by tez:hadoop
    // with mode 0755.
    String expected = String.format("[\"mkdir\",\"/user/tez/%s\",\"tez\"," +
            "\"hadoop\",\"0755\"]", TEZ_VERSION_DIR);
    assertEquals(expected, ps.getArguments());
    // An EXITED heartbeat marks the mkdir process as finished, and update lets the command advance
    // to its next process.
    ps.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(ps,
            ProcessState.EXITED));
    ch.update(em, cmd);

    // Check the arguments for the second process
    ps = cmd.getProcesses().stream().filter(p -> p.isRunning()).findFirst().get();
    // The second step copies the tarball from $CDH_TEZ_HOME into the version directory with mode
    // 0644.
    expected = String.format("[\"put\",\"$CDH_TEZ_HOME/tez.tar.gz\"," +
        "\"/user/tez/%s/tez.tar.gz\",\"tez\",\"hadoop\",\"0644\"]",
        TEZ_VERSION_DIR);
    assertEquals(expected, ps.getArguments());

    // Call onFinish on the command with id 1 and check the correct
    // params are used when updating the tez version param
    cmd.setId(1L);
    // The command is marked succeeded before onFinish. The verify then expects exactly one
    // setConfig call that stores TEZ_VERSION_DIR in TEZ_VERSION_UPLOADED for this tez service.
    // same() checks identity of the entity manager, param spec and service, and any() accepts the
    // sixth argument.
    cmd.succeed("success");
    tezUploadTarCommand.onFinish(em, cmd);

    verify(operationsManager, times(1))
        .setConfig(same(em),
            same(TezCustomizer.TEZ_VERSION_UPLOADED),
            eq(TEZ_VERSION_DIR),
            same(tez),
            eq(null),
            any(),
            eq(null),
            eq(null));
  }

  @Test
  public void testTezVersionChange() {
    MockTestCluster c = createCluster();
    DbService tez = c.getService("tez1");
    // With the uploaded version set to TEZ_VERSION_DIR, tez.lib.uris must equal TEZ_TAR_PATH.
    // Changing the value to "test" must give "/user/tez/test/tez.tar.gz", showing that the path
    // follows this config.
    createConfig(tez, TezCustomizer.TEZ_VERSION_UPLOADED, TEZ_VERSION_DIR);
    Map<String, EvaluatedConfig> configMap =
        generateConfigs(c.getRole("tez1", "host2", "GATEWAY"), "tez-conf/tez-site.xml");
    assertEquals(TEZ_TAR_PATH, configMap.get("tez.lib.uris").getValue());

    // and a new version
    createConfig(tez, TezCustomizer.TEZ_VERSION_UPLOADED, "test");
    String expected = String.format("/user/tez/%s/tez.tar.gz", "test");
    configMap =
        generateConfigs(c.getRole("tez1", "host2", "GATEWAY"), "tez-conf/tez-site.xml");
    assertEquals(expected, configMap.get("tez.lib.uris").getValue());
  }

  // Owner changed through service wide config
  @Test
  public void testCustomUserGroup() {
    MockTestCluster c = createCluster();
    DbService tez = c.getService("tez1");

    // Overrule the process param
    ServiceHandler sh = shr.get(tez);
    // User "hello" and group "world" replace tez and hadoop as owner in both process argument
    // arrays checked below.
    createConfig(tez, sh.getProcessUserParamSpec(), "hello");
    createConfig(tez, sh.getProcessGroupParamSpec(), "world");

    // Kick off the TezUploadTar command
    DbCommand cmd = shr.executeCommand(tez, "TezUploadTar", SvcCmdArgs.of());
    CommandHandler ch = shr.getCommandHandler(cmd);
    cmd.setActive(true);
    cmd.setId(1L);

    // Check the arguments for the first process
    DbProcess ps = cmd.getProcesses().iterator().next();
    String expected = String.format("[\"mkdir\",\"/user/tez/%s\",\"hello\",\"world\",\"0755\"]",
        TEZ_VERSION_DIR);
    assertEquals(expected, ps.getArguments());
    ps.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(ps,
        ProcessState.EXITED));
    ch.update(em, cmd);
    ps = cmd.getProcesses().stream().filter(p -> p.isRunning()).findFirst().get();

    // Check the arguments for the second process
    expected = String.format("[\"put\",\"$CDH_TEZ_HOME/tez.tar.gz\"," +
                    "\"/user/tez/%s/tez.tar.gz\",\"hello\",\"world\",\"0644\"]",
                    TEZ_VERSION_DIR);
    assertEquals(expected, ps.getArguments());
  }

  @Test
  public void testParam() {
    MockTestCluster c = createCluster();
    Map<String, EvaluatedConfig> configMap =
      generateConfigs(c.getRole("tez1", "host2", "GATEWAY"), "tez-conf/tez-site.xml");
    // No uploaded version is set here, yet the generated path still uses TEZ_VERSION_DIR.
    assertEquals(TEZ_TAR_PATH, configMap.get("tez.lib.uris").getValue());
  }
}
