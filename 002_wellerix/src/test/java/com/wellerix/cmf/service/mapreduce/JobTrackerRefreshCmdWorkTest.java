/*
 * Supplies the JobTracker-specific pieces to AbstractRefreshCmdWorkTest. Setup builds a one-host
 * cluster with HDFS and a MAPREDUCE service holding a JobTracker and a TaskTracker, each with a
 * local directory config. The overrides return the role names, the expected process name, the
 * command argument and the work factory that the shared refresh tests check against, and
 * cleanDatabase removes everything after each test.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWorkTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

public class JobTrackerRefreshCmdWorkTest extends AbstractRefreshCmdWorkTest {

  @Before
  public void before() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 h1 5.5.5.5 /default",
        "createcluster test 5",
        "createservice hdfs1 HDFS test",
        "createrole nn1 hdfs1 h1 NAMENODE",
        "createrole dn1 hdfs1 h1 DATANODE",
        "createconfig " + HdfsParams.DFS_NAME_DIR_LIST.getTemplateName() + " /nn hdfs1 nn1",
        "createservice mapreduce1 MAPREDUCE test",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createrole jt1 mapreduce1 h1 JOBTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /foo/ mapreduce1 jt1",
        "createrole tt1 mapreduce1 h1 TASKTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /bar/ mapreduce1 tt1"));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Override
  protected String getRoleName() {
    return "jt1";
  }

  @Override
  protected String getWrongRoleName() {
    // tt1 is the TaskTracker created in setup, a role of a different type from the JobTracker
    // returned by getRoleName.
    return "tt1";
  }

  @Override
  protected String getExpectedProcessName() {
    return "mapred-JOBTRACKER-refresh";
  }

  @Override
  protected String getExpectedCmdArgument() {
    return "RefreshQueuesAndNodes";
  }

  @Override
  protected CmdWork constructWork(DbRole role) {
    return JobTrackerRefreshCmdWork.of(role);
  }

  @Override
  protected List<SpecialFileInfo> getExpectedSpecialFileInfo(
      DbRole role, DaemonRoleHandler rh, Map<String, Object> configMap) {
    // No special files are expected for the JobTracker refresh, whatever role, handler or config
    // map is passed.
    return ImmutableList.of();
  }
}
