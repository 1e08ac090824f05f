/*
 * Runs the shared refresh-command checks from the base class against the NodeManager role nm1. It
 * reuses the ResourceManager test's static HDFS and YARN cluster setup at the oldest supported
 * release. The ResourceManager role rm1 serves as the wrong role, and the expected special files
 * are the topology files built from the role's service and config map.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWorkTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

public class NodeManagerRefreshCmdWorkTest extends AbstractRefreshCmdWorkTest {

  @Before
  public void before() {
    // Set up the HDFS and YARN cluster
    ResourceManagerRefreshCmdWorkTest.setup(sdp, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Override
  protected String getRoleName() {
    return "nm1";
  }

  @Override
  protected String getWrongRoleName() {
    return "rm1";
  }

  @Override
  protected String getExpectedProcessName() {
    // Both the process name and the command argument hooks return null here, whereas the
    // ResourceManager test supplies a process name and a release-dependent argument.
    return null;
  }

  @Override
  protected String getExpectedCmdArgument() {
    return null;
  }

  @Override
  protected CmdWork constructWork(DbRole role) {
    return NodeManagerRefreshCmdWork.of(role);
  }

  @Override
  protected List<SpecialFileInfo> getExpectedSpecialFileInfo(DbRole role,
      DaemonRoleHandler rh, Map<String, Object> configMap) {
    return HadoopCommonHelpers.getTopologySpecialFileInfos(scmParamTrackerStore,
        role.getService(), rh.getServiceHandler(), configMap);
  }
}
