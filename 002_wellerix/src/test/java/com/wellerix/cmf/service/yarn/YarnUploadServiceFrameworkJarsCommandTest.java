/*
 * Tests that the command uploading YARN service framework jars builds a process that runs
 * yarn/yarn.sh. The process's last argument must be the cluster's default filesystem URI followed
 * by the directory name from YarnInstallServiceDependenciesCommand.getDirectoryName, and its
 * zipped configuration data must hold the expected log4j.properties text. Each test builds a mock
 * cluster, gets the command from the ResourceManager role handler or constructs it directly, calls
 * makeProcess with no extra arguments, and inspects the returned DbProcess. The cases cover an
 * HDFS default filesystem, a cloud filesystem set through core settings without HDFS, and an HDFS
 * nameservice inherited from a base cluster.
 */
package com.wellerix.cmf.service.yarn;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static com.wellerix.server.cmf.MockTestCluster.STORAGEOP_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class YarnUploadServiceFrameworkJarsCommandTest extends MockBaseTest {

  /**
   * Public so each test can choose the release. Every HDFS and YARN role sits on host1, so the
   * expected default filesystem host is always host1's name.
   */
  public MockTestCluster setupCluster(Release version) {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(version)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", NM_RT, RM_RT, JHS_RT)
        .build();
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE"),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));
    return cluster;
  }

  @Test
  public void testMakeProcess() throws Exception {
    MockTestCluster cluster = setupCluster(YarnServiceHandler.UPLOAD_SERVICES_JARS_SINCE);
    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    // The command is looked up by its registered name on the role handler. The cast throws
    // ClassCastException if a different command type is registered under that name.
    YarnUploadServiceFrameworkJarsCommand command = (YarnUploadServiceFrameworkJarsCommand)
        shr.getRoleHandler(role).getRoleCommand("YarnUploadServiceFrameworkJars");
    // The directory name comes from the same static helper the command presumably uses, so the
    // test does not hard-code the path and only requires that it is not null.
    String directoryName = YarnInstallServiceDependenciesCommand.getDirectoryName(
        role.getService(), sdp);
    Assert.assertNotNull(directoryName);

    // Look up Namenode port so we know what to expect in the output.
    DbRole nn = cluster.getRole("hdfs1", "host1", NN_RT);
    NameNodeRoleHandler nnRh = (NameNodeRoleHandler) shr.getRoleHandler(nn);
    int nnPort = nnRh.getPort(nn);
    String defaultFs = String.format(
        "hdfs://%s:%d", cluster.getHost("host1").getName(), nnPort);

    // An empty argument list checks that the command builds all of its arguments itself.
    DbProcess proc = command.makeProcess(role, ImmutableList.of());
    // hdfs://<namenode-host>:<namenode-port><yarn-dir>
    Assert.assertEquals(
        ImmutableList.of("app", "--enableFastLaunch", defaultFs + directoryName),
        proc.getArgumentsAsList());
    Assert.assertEquals("yarn/yarn.sh", proc.getProgram());
    byte[] configData = proc.getConfigurationData();
    Assert.assertNotNull(configData);
    // The configuration data is a zip archive unpacked to a map from file name to contents. Only
    // log4j.properties is checked, and it must equal the command's constant exactly.
    Map<String, String> configFiles = ZipUtil.unzip(configData);

    String log4jProps = configFiles.get("log4j.properties");
    Assert.assertEquals(YarnUploadServiceFrameworkJarsCommand.LOG4J_PROPS_TEXT, log4jProps);
  }

  @Test
  public void testMakeProcessNoHdfs() throws Exception {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("CORE_SETTINGS", "YARN", "ZOOKEEPER")
        .roles("core_settings1", "host1", STORAGEOP_RT, "GATEWAY")
        .roles("yarn1", "host1", NM_RT, RM_RT, JHS_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .build();

    String defaultFs = "s3a://hello";
    createConfig(cluster.getService("core_settings1"),
        CoreSettingsParams.CORE_DEFAULT_FS, defaultFs);

    DbRole role = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    YarnUploadServiceFrameworkJarsCommand command = (YarnUploadServiceFrameworkJarsCommand)
        shr.getRoleHandler(role).getRoleCommand("YarnUploadServiceFrameworkJars");
    String directoryName = YarnInstallServiceDependenciesCommand.getDirectoryName(
        role.getService(), sdp);
    Assert.assertNotNull(directoryName);

    DbProcess proc = command.makeProcess(role, ImmutableList.of());
    Assert.assertEquals(
        ImmutableList.of("enable-fast-launch-cloud", "app", "--enableFastLaunch",
            defaultFs + directoryName),
        proc.getArgumentsAsList());
    Assert.assertEquals("yarn/yarn.sh", proc.getProgram());
    byte[] configData = proc.getConfigurationData();
    Assert.assertNotNull(configData);
    Map<String, String> configFiles = ZipUtil.unzip(configData);

    String log4jProps = configFiles.get("log4j.properties");
    Assert.assertEquals(YarnUploadServiceFrameworkJarsCommand.LOG4J_PROPS_TEXT, log4jProps);
  }

  @Test
  public void testVpc() throws URISyntaxException {
    // The base cluster has NameNodes on both hosts, and the first one gets the nameservice
    // basecluster. That nameservice is the only place the asserted authority can come from.
    MockTestCluster baseCluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS")
        .hostCount(2)
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("hdfs1", "host2", NN_RT, SNN_RT)
        .build();

    DbRole nn1 = baseCluster.getRole("hdfs1", "host1", NN_RT);
    createConfig(nn1.getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));
    createConfig(nn1.getRoleConfigGroup(),
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "basecluster");

    // This cluster's own HDFS NameNode sets no nameservice and only inherits the base cluster's
    // services. The assertion below therefore checks that the URI authority comes from the base
    // cluster, not from a host:port pair.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "YARN")
        .hostCount(2)
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("hdfs1", "host2", SNN_RT)
        .roles("yarn1", "host1", RM_RT, JHS_RT)
        .baseServices(baseCluster.getAllServices())
        .build();

    DbRole nn = cluster.getRole("hdfs1", "host1", NN_RT);
    createConfig(nn.getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));

    DbRole rmRole = cluster.getRole("yarn1", "host1", RM_RT);
    // Points YARN's filesystem connector at the local hdfs1 service.
    createConfig(rmRole.getService(), YarnParams.DFS_CONNECTOR,
        cluster.getService("hdfs1"));

    // Constructed directly with the role handler and service data provider instead of being looked
    // up by name.
    YarnUploadServiceFrameworkJarsCommand cmd =
        new YarnUploadServiceFrameworkJarsCommand(
            (ResourceManagerRoleHandler) shr.getRoleHandler(rmRole), sdp);
    createConfig(cluster.getService("yarn1"), YarnParams.RANGER, null);
    DbProcess process = cmd.makeProcess(rmRole, ImmutableList.of());
    String dir = Iterables.getLast(process.getArgumentsAsList());
    Assert.assertEquals("basecluster", new URI(dir).getAuthority());
  }
}
