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

/**
 * Plugs NameNode-specific values into AbstractRefreshCmdWorkTest. It supplies a cluster with a
 * NameNode, secondary NameNode and DataNode, the expected process name "hdfs-NAMENODE-refresh",
 * the argument "refreshNodes", and NameNodeRefreshCmdWork as the work under test. This class
 * declares no test methods itself; the base class's tests call these hooks.
 */
public class NameNodeRefreshCmdWorkTest extends AbstractRefreshCmdWorkTest {
  @Before
  public void before() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1"));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Override
  protected String getRoleName() {
    return "nn1";
  }
  @Override
  protected String getWrongRoleName() {
    // A DataNode role, so the base class has a role of the wrong type to build the work against.
    return "dn1";
  }
  @Override
  protected String getExpectedProcessName() {
    return "hdfs-NAMENODE-refresh";
  }
  @Override
  protected String getExpectedCmdArgument() {
    return "refreshNodes";
  }
  @Override
  protected CmdWork constructWork(DbRole role) {
    return NameNodeRefreshCmdWork.of(role);
  }

  @Override
  protected List<SpecialFileInfo> getExpectedSpecialFileInfo(DbRole role,
      DaemonRoleHandler rh, Map<String, Object> configMap) {
    // No special files are expected from this work, whatever role, handler or config map is
    // passed.
    return ImmutableList.of();
  }
}
