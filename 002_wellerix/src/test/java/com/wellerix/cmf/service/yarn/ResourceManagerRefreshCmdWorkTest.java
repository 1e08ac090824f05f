/*
 * Runs the shared refresh-command checks from the base class against the ResourceManager role rm1,
 * once per (release, timeout) pair. Both pairs use CDH 5.9.0, with timeouts of 0 and 5 seconds.
 * The static setup builds two hosts with HDFS and YARN and is reused by the NodeManager test. The
 * expected command argument depends on the graceful decommission timeout: at 5.9.0 or later, 0
 * gives "RefreshQueuesAndNodes,unused" and 5 gives "RefreshQueuesAndNodes,5". Older releases give
 * the bare name.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWorkTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class ResourceManagerRefreshCmdWorkTest extends AbstractRefreshCmdWorkTest {

  /**
   * Index 0 of each data row fills version and index 1 fills timeout.
   */
  @Parameterized.Parameter
  public Release version;

  @Parameterized.Parameter(1)
  public Long timeout;

  /**
   * Each run is labelled by its release alone, through the "{0}" pattern.
   */
  @Parameterized.Parameters(name = "{0}")
  public static Collection<Object[]> data() {
    return Arrays.asList(new Object[][]{
        {CdhReleases.CDH5_9_0, 0L},
        {CdhReleases.CDH5_9_0, 5L},
    });
  }

  @Before
  public void before() {
    setup(sdp, version);

    // modify default graceful timeout for CDH 5.9.0 or higher
    if (version.atLeast(CdhReleases.CDH5_9_0)) {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig " +
          "yarn_resourcemanager_nodemanager_graceful_decommission_timeout_secs " +
          timeout + " yarn1"));
    }
  }

  /**
   * Shared with NodeManagerRefreshCmdWorkTest. It puts nn1, rm1, nm1 and jh1 on host foo, and dn1
   * and nm2 on host bar, and sets the HDFS dependency and NodeManager local dirs.
   */
  public static void setup(ServiceDataProvider sdp, Release version) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 " + version.getVersion(),
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice yarn1 YARN cluster1",
        "createrole rm1 yarn1 foo RESOURCEMANAGER",
        "createrole nm1 yarn1 foo NODEMANAGER",
        "createrole nm2 yarn1 bar NODEMANAGER",
        "createrole jh1 yarn1 foo JOBHISTORY",
        // There has to be an HDFS service dependency
        "createconfig hdfs_service hdfs1 yarn1",
        "createconfig yarn_nodemanager_local_dirs /data/nm yarn1 NODEMANAGER"
    ));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Override
  protected String getRoleName() {
    return "rm1";
  }

  @Override
  protected String getWrongRoleName() {
    return "nm1";
  }

  @Override
  protected String getExpectedProcessName() {
    return "yarn-RESOURCEMANAGER-refresh";
  }

  @Override
  protected String getExpectedCmdArgument() {
    if (version.atLeast(CdhReleases.CDH5_9_0)) {
      // timeout is a Long compared with a long literal, so it is unboxed and compared by value; a
      // zero timeout maps to the word "unused".
      if (timeout == 0L) {
        return "RefreshQueuesAndNodes,unused";
      } else {
        return "RefreshQueuesAndNodes," + timeout;
      }
    } else {
      return "RefreshQueuesAndNodes";
    }
  }

  @Override
  protected CmdWork constructWork(DbRole role) {
    return ResourceManagerRefreshCmdWork.of(role, true);
  }

  @Override
  protected List<SpecialFileInfo> getExpectedSpecialFileInfo(DbRole role,
      DaemonRoleHandler rh, Map<String, Object> configMap) {
    // These are the same topology special files the NodeManager test expects.
    return HadoopCommonHelpers.getTopologySpecialFileInfos(scmParamTrackerStore,
        role.getService(), rh.getServiceHandler(), configMap);
  }
}
