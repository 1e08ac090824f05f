/*
 * Supplies the Hive-specific pieces to AbstractRefreshCmdWorkTest, which holds the refresh command
 * test logic itself. Before each test it builds one host and a 5.8 cluster with HDFS, YARN and
 * Hive, where Hive has a metastore hm1 and a HiveServer2 hs21. The overrides name hs21 as the
 * target role, hm1 as the wrong role, null for the expected process name and argument, and build
 * the work with HiveServer2RefreshCmdWork.of.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractRefreshCmdWorkTest;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;

public class HiveServer2RefreshCmdWorkTest extends AbstractRefreshCmdWorkTest {

  @Before
  public void setupHiveServer2RefreshTest() {
    // hdfs_service links yarn1 to hdfs1 and mapreduce_yarn_service links hive1 to yarn1, giving
    // Hive the dependency chain the roles below run on.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 5.8",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createservice yarn1 YARN cluster1",
        "createrole rm1 yarn1 foo RESOURCEMANAGER",
        "createrole nm1 yarn1 foo NODEMANAGER",
        "createrole jh1 yarn1 foo JOBHISTORY",
        "createconfig hdfs_service hdfs1 yarn1",
        "createservice hive1 HIVE cluster1",
        "createrole hm1 hive1 foo HIVEMETASTORE",
        "createrole hs21 hive1 foo HIVESERVER2",
        "createconfig mapreduce_yarn_service yarn1 hive1"));
  }

  @After
  public void tearDownHiveServer2RefreshTest() {
    cleanDatabase();
  }

  @Override
  protected String getRoleName() {
    return "hs21";
  }

  @Override
  protected String getWrongRoleName() {
    // hm1 is the HIVEMETASTORE role in the same Hive service, so it differs from hs21 only in role
    // type.
    return "hm1";
  }

  @Override
  protected String getExpectedProcessName() {
    return null;
  }

  @Override
  protected String getExpectedCmdArgument() {
    return null;
  }

  @Override
  protected CmdWork constructWork(DbRole role) {
    return HiveServer2RefreshCmdWork.of(role);
  }
}
