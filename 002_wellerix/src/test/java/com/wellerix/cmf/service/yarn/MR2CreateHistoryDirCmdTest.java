/*
 * Checks where the MR2 history-directory command puts its directory: the last path element must be
 * "history", and its parent must be the AM staging dir setting. Setup builds a one-host mock YARN
 * cluster with one JobHistory role. It also stubs the service's single-role lookup to return that
 * role, so the command can reach it. The test checks the default staging dir first, then sets a
 * different value on the JobHistory role and checks again.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test which directory {@link MR2CreateHistoryDirCommand} uses.
 */
public class MR2CreateHistoryDirCmdTest extends MockBaseTest {

  private YarnServiceHandler sh;
  private DbService yarn;
  private DbRole jh;

  private MockTestCluster cluster;

  /**
   * Set up a YARN cluster with a single JobHistory role.
   */
  @Before
  public void before() {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE)
        .hostCount(1)
        .services("YARN")
        .roles("yarn1", "host1", MockTestCluster.JHS_RT)
        .build();

    yarn = cluster.getService("yarn1");
    jh = cluster.getRole("yarn1", "host1", MockTestCluster.JHS_RT);
    // The service from the mock cluster is a Mockito mock, so this lookup returns the JobHistory
    // role only because of this stub.
    Mockito.when(yarn.getSingleRoleWithType(MockTestCluster.JHS_RT))
        .thenReturn(jh);

    sh = (YarnServiceHandler) shr.get(yarn);
  }

  /**
   * Test that we use the correct history dir location.
   */
  @Test
  public void testHistoryDir() {
    checkHistoryDir(MR2Params.AM_STAGING_DIR
                        .getDefaultValue(yarn.getServiceVersion()));
    String nonDefaultDir = "/hmm/umm";
    // The raw ParamSpec cast lets the typed MR2 param be passed to the generic createConfig
    // helper.
    createConfig(jh, (ParamSpec) MR2Params.AM_STAGING_DIR, nonDefaultDir);
    checkHistoryDir(nonDefaultDir);
  }

  private void checkHistoryDir(String parentDir) {
    MR2CreateHistoryDirCommand cmd = new MR2CreateHistoryDirCommand(sh, sdp);

    // For "/hmm/umm" the expected path is "/hmm/umm/history": getName gives "history" and
    // getParent gives "/hmm/umm".
    File dirPath = new File(cmd.getDirectoryName(yarn));
    Assert.assertEquals("history", dirPath.getName());
    Assert.assertEquals(parentDir, dirPath.getParent());
  }
}
