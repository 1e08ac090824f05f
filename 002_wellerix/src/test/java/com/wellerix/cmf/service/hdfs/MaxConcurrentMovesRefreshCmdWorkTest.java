/*
 * Builds an HDFS service with a NameNode, a SecondaryNameNode, a DataNode and a balancer, then
 * answers the hooks of the inherited refresh-command test for a DataNode refresh. The base class
 * runs the tests and calls these overrides for the role to refresh, a role of another type, and
 * the expected process name, command argument and special files. Each test gets a fresh database:
 * before() creates the topology and after() wipes it.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWorkTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

public class MaxConcurrentMovesRefreshCmdWorkTest extends AbstractRefreshCmdWorkTest {
  @Before
  public void before() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5.10.0",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createrole b1 hdfs1 foo BALANCER",
        "createconfig dfs_balancer_max_concurrent_moves 150 hdfs1 b1",
        "createconfig dfs_data_dir_list /data hdfs1 dn1"));
  }

  @After
  public void after() {
    // Wiping after each test matters because before() reuses the same host, cluster and role names
    // every time.
    cleanDatabase();
  }

  @Override
  protected String getRoleName() {
    return "dn1";
  }

  @Override
  protected String getWrongRoleName() {
    // nn1 is a NAMENODE, a different role type from the DATANODE that the refresh work is built
    // for.
    return "nn1";
  }

  @Override
  protected String getExpectedProcessName() {
    return "hdfs-DATANODE-refresh";
  }

  @Override
  protected String getExpectedCmdArgument() {
    // The argument is comma-joined: the refresh action first, then the property key that the
    // refresh covers.
    return "refresh-datanode,dfs.datanode.balance.max.concurrent.moves";
  }

  @Override
  protected CmdWork constructWork(DbRole role) {
    return DataNodeRefreshCmdWork.of(role);
  }

  @Override
  protected List<SpecialFileInfo> getExpectedSpecialFileInfo(DbRole role, DaemonRoleHandler rh, Map<String, Object> configMap) {
    // An empty list means no special files are expected for this refresh.
    return ImmutableList.of();
  }
}
