/*
 * Builds mock clusters with HDFS and YARN, takes the YarnUploadMrFrameworkJars command from the
 * ResourceManager's role handler, and checks what it produces. Each makeProcess test expects the
 * program yarn/yarn.sh with the arguments install-mr-framework, the framework path tagged
 * #mr-framework, and the default file system. It also expects a zipped log4j.properties and four
 * UPLOAD_* environment values whose expected numbers depend on cluster size, release and any
 * safety valve. Other tests cover how detectDirAndFilename splits a configured framework path,
 * what onFinish stores as the MapReduce version, and how the default file system is taken from a
 * base cluster's nameservice. setupCluster and assertEnvironment are shared by most tests, along
 * with the inherited fixtures shr, sdp and em.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Uses shr (role handler lookup), sdp and em without declaring them, so they come from
 * MockBaseTest or its ancestors.
 */
public class YarnUploadMrFrameworkJarsCommandTest extends MockBaseTest {

  /**
   * Host count is the larger of the two role counts, and both role kinds fill hosts from host1
   * upward. With 6 NodeManagers and 3 DataNodes there are 6 hosts, DataNodes on host1 to host3 and
   * NodeManagers on host1 to host6.
   */
  public MockTestCluster setupCluster(int numNodeManagers, int numDataNodes,
      Release cdhRelease) throws Exception {
    // NameNode, ResourceManager and JobHistory server all sit on host1, which later tests rely on
    // when they look up roles by name.
    MockTestCluster.Builder builder = MockTestCluster.builder(this)
        .cdhVersion(cdhRelease)
        .hostCount(Math.max(numNodeManagers, numDataNodes))
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT);
    for (int i = 0; i < numDataNodes; i++) {
      // Host names are 1-based, so index i maps to host(i+1).
      builder.roles("hdfs1", "host" + String.valueOf(i + 1), MockTestCluster.DN_RT);
    }
    for (int i = 0; i < numNodeManagers; i++) {
      builder.roles("yarn1", "host" + String.valueOf(i + 1), MockTestCluster.NM_RT);
    }
    MockTestCluster cluster = builder.build();
    // The NameNode gets a name directory list of /data before the cluster is handed back.
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE"),
        (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));

    return cluster;
  }

  @Test
  public void testMakeProcess() throws Exception {
    // Six NodeManagers and three DataNodes; the expected replication values below are all 3.
    MockTestCluster cluster = setupCluster(6, 3, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
        (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    String[] dirAndFile;
    try {
      // A ParamParseException is rethrown unchecked so the test fails with its cause instead of
      // declaring the checked type.
      dirAndFile = YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(role.getService(), sdp);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    Assert.assertNotNull(dirAndFile);

    // Get default file system to check arguments
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    NameNodeRoleHandler nnRh = ((NameNodeRoleHandler) shr.getRoleHandler(nn));
    int nnPort = nnRh.getPort(nn);
    String defaultFs = String.format("hdfs://%s:%d", cluster.getHost("host1").getName(), nnPort);

    // An empty extra-argument list is passed, so the process arguments come only from the command
    // itself.
    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    // Argument order matters: the action, then dir/file#mr-framework, then the default file system
    // as the last element.
    Assert.assertEquals(
        ImmutableList.of("install-mr-framework",  dirAndFile[0] + "/" + dirAndFile[1]+ "#mr-framework", defaultFs),
        proc.getArgumentsAsList());
    Assert.assertEquals("yarn/yarn.sh", proc.getProgram());

    // assert the configuration data
    byte[] configData = proc.getConfigurationData();
    Assert.assertNotNull(configData);
    // Configuration data is a zip whose entries are unzipped into a file-name-to-content map.
    Map<String, String> configFiles = ZipUtil.unzip(configData);
    String log4jProps = configFiles.get("log4j.properties");
    // The log4j.properties entry must equal the command's constant text exactly.
    Assert.assertEquals(YarnUploadMrFrameworkJarsCommand.LOG4J_PROPS_TEXT, log4jProps);

    // Check the environment and replication values
    assertEnvironment(proc.getEnvironment(), 3, 3, 3, 120);
  }

  @Test
  public void testGetDirectoryName() throws Exception {
    MockTestCluster cluster = setupCluster(6, 3, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbService yarn = cluster.getService("yarn1");

    // Every + in the version becomes -, giving 2.6.0-cdh5.5.0-175, the form expected in generated
    // names.
    String mrVersion = "2.6.0+cdh5.5.0+175".replace("+", "-");

    DbRoleConfigGroup grp = yarn.getSingleRoleConfigGroup(YarnServiceHandler.RoleNames.GATEWAY.name());

    // With no framework path configured on the gateway group, the default directory and a
    // version-prefixed -mr-framework.tar.gz name are expected.
    Assert.assertArrayEquals(new String[]{"/user/yarn/mapreduce/mr-framework",
        mrVersion + "-mr-framework.tar.gz"},
        YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(yarn, sdp));

    // The #unpack-dir fragment is expected to be dropped, and the path split at its last slash
    // into directory and file name.
    createConfig(grp, (ParamSpec) MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH,
        "/custom/dir/file.tar.gz#unpack-dir");

    Assert.assertArrayEquals(new String[]{"/custom/dir", "file.tar.gz"},
        YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(yarn, sdp));

    createConfig(grp, (ParamSpec) MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH,
        "/custom/dir/{version}-file.tar.gz#unpack-dir");

    // {version} in the file name is replaced with the dashed version.
    Assert.assertArrayEquals(new String[]{"/custom/dir", mrVersion + "-file.tar.gz"},
        YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(yarn, sdp));

    createConfig(grp, (ParamSpec) MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH,
        "/custom/{version}-dir/file.tar.gz#unpack-dir");

    // {version} is replaced in the directory part as well.
    Assert.assertArrayEquals(new String[]{"/custom/" + mrVersion + "-dir", "file.tar.gz"},
        YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(yarn, sdp));

    // Now try a weird one where there isn't a directory. This isn't really
    // valid, but the match will succeed differently.
    createConfig(grp, (ParamSpec) MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH,
        "/{version}-file.tar.gz#unpack-dir");

    // A file directly under / yields an empty directory string, not "/".
    Assert.assertArrayEquals(new String[]{"", mrVersion + "-file.tar.gz"},
        YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(yarn, sdp));

    createConfig(grp, (ParamSpec) MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH,
        "file.tar.gz#unpack-dir");

    // A bare file name with no slash also yields an empty directory.
    Assert.assertArrayEquals(new String[]{"", "file.tar.gz"},
        YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(yarn, sdp));

    // Use s3 for deployment
    createConfig(grp, (ParamSpec) MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH,
        "s3a://bucket/custom/dir/file.tar.gz#unpack-dir");
    Assert.assertArrayEquals(new String[]{"s3a://bucket/custom/dir", "file.tar.gz"},
        YarnInstallMrFrameworkJarsCommand.detectDirAndFilename(yarn, sdp));

    createConfig(grp, (ParamSpec) MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH,
        "s3a://bucket/custom/dir/file.tar.gz#unpack-dir");

  }

  @Test
  public void testHiddenParamSpecSetting() throws Exception {
    MockTestCluster cluster = setupCluster(6, 3, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand yarnUploadMrFrameworkTarCommand =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbService yarn = cluster.getService("yarn1");
    OperationsManager om = sdp.getOperationsManager();
    // A config under the MapReduce version template name is set to "1" on the YARN service, and
    // findConfig is stubbed to return it.
    String attr = YarnParams.YARN_HADOOP_MAPREDUCE_VERSION.getTemplateName();
    DbConfig config1 = new DbConfig(yarn, attr, "1");
    Mockito.when(yarn.findConfig(config1)).thenReturn(config1);
    // The command record is given an id and marked successful so onFinish treats the run as
    // finished successfully.
    DbCommand cmd = CommandUtils.createCommand(role, "proc-1");
    cmd.setId(1L);
    cmd.succeed("success");
    // onFinish is called with success true and null for the remaining two arguments.
    yarnUploadMrFrameworkTarCommand.onFinish(true, cmd, null, null);
    // After onFinish, the stored MapReduce version is expected to be the dashed detected version
    // rather than the "1" set above.
    DbConfig config = om.getConfig(em, (ParamSpec) YarnParams.YARN_HADOOP_MAPREDUCE_VERSION,
            yarn, null, null, null, null);
    String val = config.getValue();
    Assert.assertEquals("2.6.0+cdh5.5.0+175".replace("+", "-"), val);

  }

  /**
   * Test make process with big number of nodes.
   */
  @Test
  public void testMakeProcessBigCluster() throws Exception {
    // 100 NodeManagers and 100 DataNodes; expected values are 3, 50 and 45 with a 120 timeout.
    MockTestCluster cluster = setupCluster(100, 100, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 3, 50, 45, 120);
  }

  /**
   * Test make process with big number of nodes.
   * This one has lots more node managers than data nodes.
   */
  @Test
  public void testMakeProcessBigClusterMoreNodeManagers() throws Exception {
    // Doubling the NodeManagers to 200 with DataNodes held at 100 leaves the expected values
    // unchanged at 3, 50 and 45.
    MockTestCluster cluster = setupCluster(200, 100, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 3, 50, 45, 120);
  }

  /**
   * Test make process with smaller number of nodes.
   * 2 NMs, 2 DNs
   */
  @Test
  public void testMakeProcessSmallCluster2() throws Exception {
    // With two of each role, all three replication values are expected to be 2, below the 3 seen
    // in larger clusters.
    MockTestCluster cluster = setupCluster(2, 2, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 2, 2, 2, 120);
  }


  /**
   * Test make process with smaller number of nodes.
   * 3 NMs, 3 DNs
   */
  @Test
  public void testMakeProcessSmallCluster3() throws Exception {
    // Three of each role gives 3 for every replication value.
    MockTestCluster cluster = setupCluster(3, 3, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 3, 3, 3, 120);
  }

  /**
   * Test make process with smaller number of nodes.
   * 6 NMs, 6 DNs
   */
  @Test
  public void testMakeProcessSmallCluster6() throws Exception {
    // Six of each role still expects 3 for every replication value.
    MockTestCluster cluster = setupCluster(6, 6, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 3, 3, 3, 120);
  }

  /**
   * Test make process with smaller number of nodes.
   * 8 NMs, 8 DNs
   */
  @Test
  public void testMakeProcessSmallCluster8() throws Exception {
    // Eight of each role is expected to raise only the final replication, to 4, while the others
    // stay at 3.
    MockTestCluster cluster = setupCluster(8, 8, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 3, 4, 3, 120);
  }

  /**
   * Test make process with large cluster.
   * 1500 nodes (DNs and NMs).
   */
  @Test
  public void testMakeProcessVeryBigCluster1500() throws Exception {
    // At 1500 of each role the expected final and acceptable replication are 512 and 460, while
    // initial stays 3 and timeout 120.
    MockTestCluster cluster = setupCluster(1500, 1500, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 3, 512, 460, 120);
  }
  /**
   * Test make process with more data nodes than node managers
   */
  @Test
  public void testMakeProcessBigClusterMoreDataNodes() throws Exception {
    // 200 DataNodes with 100 NodeManagers gives the same 3, 50 and 45 as the 100-by-100 cluster.
    MockTestCluster cluster = setupCluster(100, 200, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 3, 50, 45, 120);
  }

  /**
   * Test make process with big number of nodes and safety valves overriding
   * the defaults.
   */
  @Test
  public void testMakeProcessBigClusterWithSafetyValves() throws Exception {
    // Same 100-by-200 layout as above, which without overrides expects 3, 50, 45 and 120.
    MockTestCluster cluster = setupCluster(100, 200, YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);
    // These values don't match calculations
    long expectedInitialReplication = 999;
    long expectedFinalReplication = 888;
    long expectedAcceptableReplication = 777;
    long expectedUploadTimeout = 666;

    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    // Each key uses the same name the command writes into the process environment, so these
    // entries override the computed ones.
    Map<String, String> env = Maps.newHashMap();
    env.put("UPLOAD_INITIAL_REPLICATION", String.valueOf(expectedInitialReplication));
    env.put("UPLOAD_FINAL_REPLICATION", String.valueOf(expectedFinalReplication));
    env.put("UPLOAD_ACCEPTABLE_REPLICATION", String.valueOf(expectedAcceptableReplication));
    env.put("UPLOAD_TIMEOUT", String.valueOf(expectedUploadTimeout));

    // Set up a "safety valve" on the role
    AbstractDaemonRoleHandler rh =
        (AbstractDaemonRoleHandler) shr.getRoleHandler(role);
    // The environment safety valve param is found through the role handler's config spec under its
    // safety-valve template name.
    EnvironmentParamSpec ps = (EnvironmentParamSpec) rh.getConfigSpec().getParam(rh.getEnvironmentSafetyValveTemplateName());
    // The safety valve is set on the role's config group, not on the role itself.
    createConfig(role.getRoleConfigGroup(), (ParamSpec) ps, env);

    // Check that the parameters match the safety valve values
    YarnUploadMrFrameworkJarsCommand ch =
        (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    // All four values must come back exactly as given in the safety valve, even though 999, 888
    // and 777 match none of the computed values.
    assertEnvironment(proc.getEnvironment(),
                      expectedInitialReplication, expectedFinalReplication,
                      expectedAcceptableReplication, expectedUploadTimeout);
  }

  @Test
  public void testReplicationTimeout() throws Exception {
    // Same 100-by-200 layout but on CdhReleases.CDH7_0_2; replication expectations stay 3, 50 and
    // 45 while the timeout is expected to be 0.
    MockTestCluster cluster = setupCluster(100, 200, CdhReleases.CDH7_0_2);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadMrFrameworkJarsCommand ch =
            (YarnUploadMrFrameworkJarsCommand) shr.getRoleHandler(role).getRoleCommand("YarnUploadMrFrameworkJars");

    DbProcess proc = ch.makeProcess(role, ImmutableList.<String>of());
    assertEnvironment(proc.getEnvironment(), 3, 50, 45, 0L);
  }


  /**
   * Assert the replication and timeout env values against expected values.
   */
   private void assertEnvironment(Map<String, String> env,
                                long uploadInitialReplication,
                                long uploadFinalReplication,
                                long uploadAcceptableReplication,
                                long uploadTimeout) {
    // Check the environment and replication values
    Assert.assertEquals(String.valueOf(uploadInitialReplication),
                 env.get("UPLOAD_INITIAL_REPLICATION"));
    // Values are compared as decimal strings from String.valueOf, so a missing key (null) or
    // differently formatted number fails the assertion.
    Assert.assertEquals(String.valueOf(uploadFinalReplication),
                 env.get("UPLOAD_FINAL_REPLICATION"));
    Assert.assertEquals(String.valueOf(uploadAcceptableReplication),
                 env.get("UPLOAD_ACCEPTABLE_REPLICATION"));
    Assert.assertEquals(String.valueOf(uploadTimeout),
                 env.get("UPLOAD_TIMEOUT"));
  }

  @Test
  public void testVpc() {
    // The base cluster has its own HDFS with NameNodes on both hosts; its host1 NameNode is the
    // one configured below.
    MockTestCluster baseCluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS")
        .hostCount(2)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .build();

    DbRole nn1 = baseCluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    createConfig(nn1.getRoleConfigGroup(),
        (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));

    createConfig(nn1.getRoleConfigGroup(),
        (ParamSpec) HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "basecluster");

    // The second cluster receives the base cluster's services through baseServices and runs YARN
    // on host1.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "YARN")
        .hostCount(2)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .baseServices(baseCluster.getAllServices())
        .build();

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    createConfig(nn.getRoleConfigGroup(),
        (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));

    DbRole rmRole = cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT);
    // YARN's DFS connector points at this cluster's hdfs1 service.
    createConfig(rmRole.getService(), (ParamSpec) YarnParams.DFS_CONNECTOR, cluster.getService("hdfs1"));

    // The command is constructed directly from the ResourceManager role handler and sdp instead of
    // being fetched by name.
    YarnUploadMrFrameworkJarsCommand cmd =
        new YarnUploadMrFrameworkJarsCommand(
            (ResourceManagerRoleHandler) shr.getRoleHandler(rmRole), sdp);
    // The RANGER setting on YARN is set to null before the process is built.
    createConfig(cluster.getService("yarn1"), (ParamSpec) YarnParams.RANGER, null);

    DbProcess process = cmd.makeProcess(rmRole, ImmutableList.<String>of());
    // The default file system is the last argument, so only that element is checked.
    String dir = Iterables.getLast(process.getArgumentsAsList());
    Assert.assertEquals("hdfs://basecluster", dir);
  }

}
