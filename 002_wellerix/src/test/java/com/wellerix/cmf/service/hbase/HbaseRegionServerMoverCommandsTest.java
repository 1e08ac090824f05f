/*
 * Checks that the region server unload command, registered on the REGIONSERVER role handler as
 * HbaseDecommissionRegionServer, starts a region_mover process with the right target and excludes
 * file. createCluster builds four hosts with HDFS, ZooKeeper and HBase, and overrides the
 * REGIONSERVER port to 9876. For a CDH 5 and a CDH 6 cluster, testUnload builds the work for
 * host3's region server, runs it with a mocked DbCommand, and reads the created process back
 * through em. The expected target is the bare host name on CDH 5 and host:9876 on CDH 6, and
 * excludes.txt must hold the same text.
 */
package com.wellerix.cmf.service.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ProcWaitOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mockito.Mockito;

public class HbaseRegionServerMoverCommandsTest extends MockBaseTest {

  /**
   * Non-default region server port written into the base config group; only the CDH 6 case expects
   * it to appear in the arguments and excludes.
   */
  private final Long TEST_PORT = 9876L;

  @Test
  public void testUnloadCdh5() throws IOException {
    MockTestCluster cluster = createCluster(CdhReleases.CDH5_14_0);
    DbHost host3 = cluster.getHost("host3");
    testUnload(cluster, host3, host3.getName(), host3.getName());
  }

  @Test
  public void testUnloadCdh6() throws IOException {
    MockTestCluster cluster = createCluster(CdhReleases.CDH6_0_0);
    DbHost host3 = cluster.getHost("host3");
    // For CDH 6 the host name and the overridden port are joined with a colon, giving the host
    // name followed by ":9876", and that one string is expected both as the third argument and as
    // the whole excludes file.
    String expected = host3.getName() + ":" + TEST_PORT.toString();
    testUnload(cluster, host3, expected, expected);
  }

  private void testUnload(MockTestCluster cluster, DbHost host,
                          String expectedArg, String expectedExcludes) throws IOException {
    HbaseRegionServerRegionMoverCommands.HbaseUnloadRegionServerCommand cmd = getUnloadCommand(cluster);

    DbRole rs = cluster.getRole("hbase1", cluster.getHostKey(host), MockTestCluster.RS_RT);
    // The work is built for host3's region server with host3's name as its argument, and must be
    // the unload work type.
    CmdWork work = cmd.constructWork(rs, BasicCmdArgs.of(host.getName()));
    assertTrue(work instanceof HbaseRegionServerRegionMoverCommands.HbaseUnloadRegionServerCmdWork);
    // A mock is enough for the command in the work context; the process the work creates is found
    // afterwards by the id that ProcWaitOutput carries.
    DbCommand dbCmd = Mockito.mock(DbCommand.class);
    WorkOutput output = work.doWork(CmdWorkCtx.of(dbCmd, sdp, em));
    assertNotNull(output);
    assertTrue(output instanceof ProcWaitOutput);
    ProcWaitOutput procOutput = (ProcWaitOutput)output;
    DbProcess process = em.findProcess(procOutput.getProcId());
    assertNotNull(process);
    List<String> argsList = process.getArgumentsAsList();
    // Expect region_mover unload <host>[:<port>] arguments
    assertEquals(3, argsList.size());
    assertEquals("region_mover", argsList.get(0));
    assertEquals("unload", argsList.get(1));
    assertEquals(expectedArg, argsList.get(2));
    // Check that we are passing in the right excludes file
    byte[] data = process.getConfigurationData();
    // The process configuration is a zip keyed by file name; excludes.txt is decoded as UTF-8 and
    // compared whole, so any extra line or trailing newline would fail the match.
    Map<String, byte[]> cfgFiles = ZipUtil.unzipToBytes(data);
    assertNotNull(cfgFiles);
    byte[] excludes = cfgFiles.get("excludes.txt");
    assertNotNull(excludes);
    String excludesStr= new String(excludes, "UTF-8");
    assertEquals(expectedExcludes, excludesStr);
  }

  private HbaseRegionServerRegionMoverCommands.HbaseUnloadRegionServerCommand getUnloadCommand(MockTestCluster cluster) {
    DbService service = cluster.getService("hbase1");
    ServiceHandler sh = shr.get(service);

    RoleHandler rh = sh.getRoleHandler(HbaseServiceHandler.RoleNames.REGIONSERVER.toString());
    // The lookup is by command name, and the cast below only holds because the decommission name
    // maps to the unload command class.
    RoleCommandHandler<? extends CmdArgs> cmd = rh.getRoleCommand("HbaseDecommissionRegionServer");
    assertTrue(cmd instanceof HbaseRegionServerRegionMoverCommands.HbaseUnloadRegionServerCommand);
    return (HbaseRegionServerRegionMoverCommands.HbaseUnloadRegionServerCommand)cmd;
  }

  private MockTestCluster createCluster(Release version) {
    MockTestCluster cluster =
      MockTestCluster
        .builder(this)
        .cdhVersion(version)
        .hostCount(4)
        .services("HBASE", "ZOOKEEPER", "HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("hbase1", "host2", MockTestCluster.RS_RT)
        .roles("hbase1", "host3", MockTestCluster.RS_RT)
        .roles("hbase1", "host4", MockTestCluster.RS_RT)
        .createRolesInDefaultRcgs(true).build();

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    createConfig(nn, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));

    // Change the region server port to a non-default value so that we can test whether we pick up
    // the overridden value, to be used as the port value in our excludes file.
    DbService hbase = cluster.getService("hbase1");
    // Setting the port on the base REGIONSERVER group reaches every region server because the
    // cluster was built with createRolesInDefaultRcgs(true).
    DbRoleConfigGroup group = hbase.getBaseRoleConfigGroup(HbaseServiceHandler.RoleNames.REGIONSERVER.toString());
    createConfig(group, HbaseParams.HBASE_REGIONSERVER_PORT, TEST_PORT);
    return cluster;
  }

}
