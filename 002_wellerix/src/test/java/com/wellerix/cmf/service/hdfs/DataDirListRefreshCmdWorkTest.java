/*
 * Supplies the fixtures and expectations that `AbstractRefreshCmdWorkTest` needs to check the
 * DataNode refresh command work. A NameNode and SecondaryNameNode run on host foo, and DataNode
 * dn1 runs on host bar with a /data directory. The overrides name dn1 as the target, nn1 as a role
 * the work does not apply to, and the expected process name and argument. They also expect no
 * special files.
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

public class DataDirListRefreshCmdWorkTest extends AbstractRefreshCmdWorkTest {

  @Before
  public void before() {
    // The hosts include the /default rack argument. The DataNode gets its own `dfs_data_dir_list`,
    // so it has a data directory when its work is built.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_data_dir_list /data hdfs1 dn1"));
  }

  @After
  public void after() {
    // Clears the hosts, cluster and roles created in `before`, so the next test can recreate them
    // under the same names.
    cleanDatabase();
  }

  @Override
  protected String getRoleName() {
    return "dn1";
  }

  @Override
  protected String getWrongRoleName() {
    return "nn1";
  }

  @Override
  protected String getExpectedProcessName() {
    return "hdfs-DATANODE-refresh";
  }

  @Override
  protected String getExpectedCmdArgument() {
    return "refresh-datanode";
  }

  @Override
  protected CmdWork constructWork(DbRole role) {
    return DataNodeRefreshCmdWork.of(role);
  }

  @Override
  protected List<SpecialFileInfo> getExpectedSpecialFileInfo(DbRole role,
      DaemonRoleHandler rh, Map<String, Object> configMap) {
    // No special files are expected, whatever role, handler or config map is given.
    return ImmutableList.of();
  }

}
