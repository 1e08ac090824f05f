/*
 * Tests that YarnZkResetAclsCommand builds its work on a mock cluster with HDFS, YARN and
 * ZooKeeper, and that each of its I18n keys resolves. setupCluster must run before the command is
 * built, because it fills the cluster, service and role fields that the config and construction
 * steps read. checkConstructedWork builds the work for the YARN service and checks it against a
 * named fixture and its own checks. A construction failure fails the test unless errors were
 * expected, in which case the error message ids are compared instead.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkConstructionTester;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for YARN ZK commands
 */
public class YarnZkResetAclsCommandTest extends CmdWorkConstructionBaseTest {

  private MockTestCluster cluster;
  private DbService yarn;
  private DbService zookeeper;
  private DbRole rm;
  private YarnZkResetAclsCommand command;

  /**
   * Handler taken from the shared registry shr for CDH 5.0.0; the cluster it runs against is built
   * as CDH 5.14.0.
   */
  private YarnServiceHandler sh =
      (YarnServiceHandler) shr.get("YARN", CdhReleases.CDH5_0_0);

  private void setupCluster() {
    cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH5_14_0)
        .hostCount(5).services("HDFS", "YARN", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT)
        .build();
    yarn = cluster.getService("yarn1");
    zookeeper = cluster.getService("zookeeper1");
    rm = cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT);
    // The YARN service is stubbed to report CDH 5.14.0, matching the cluster version, so the
    // command sees that release.
    Mockito.when(yarn.getServiceVersion()).thenReturn(CdhReleases.CDH5_14_0);
  }

  @Test
  public void testI18nKeys() {
    for (I18nKey key : YarnZkResetAclsCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testConstructWork() throws IOException {
    setupCluster();

    // construct the command to test
    command = new YarnZkResetAclsCommand(sh, sdp);

    // The YARN ZooKeeper auth secret and ZooKeeper security must both be set before construction,
    // because the "constructionOk" fixture is the output for this configured, secured setup.
    createConfig(yarn, YarnParams.ZK_AUTHORIZATION_SECRET_KEY, "zkAuth");
    createConfig(zookeeper, ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, true);

    // success case
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey> of(),
        "constructionOk");
  }

  private void checkConstructedWork(SvcCmdArgs args,
      Collection<I18nKey> expectedErrors, String fixtureName) throws IOException {
    CmdWork cmdWork;
    try {
      cmdWork = command.constructWork(yarn, args);
      testCmdWorkConstruction(cmdWork, fixtureName);
      CmdWorkConstructionTester.testChecksInCmdWork(cmdWork);
    } catch (CmdWorkCreationException e) {
      // An empty expected set means success was required, so the exception is rethrown and fails
      // the test.
      if (expectedErrors.isEmpty()) {
        throw e;
      } else {
        Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors),
            TestUtils.msgsToMsgIds(e.getMsgs()));
      }
    }
  }
}
