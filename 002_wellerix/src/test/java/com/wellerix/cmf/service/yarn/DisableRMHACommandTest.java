/*
 * Tests that disabling ResourceManager HA on a YARN service with two RMs builds a four-step
 * sequence. The steps are a parallel stop of dependent services, a delete of one RM role, a
 * parallel start and a client config deploy. setupService creates the cluster, the yarn service
 * and two hosts that each hold an RM. The createCluster helper adds a running Oozie service that
 * uses yarn and an HDFS service that yarn is connected to. testI18nKeys passes each of the
 * command's message keys to a test helper.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class DisableRMHACommandTest extends MockBaseTest {
  private DbCluster cluster;
  private static final String YARN
      = "YARN";
  private static final String RM
      = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();
  private DbService yarn;

  /**
   * Both fields are set when the test object is created, from the base test's handler registry and
   * service data provider, before setupService runs.
   */
  private YarnServiceHandler sh
      = (YarnServiceHandler)shr.get(YARN, CdhReleases.CDH5_0_0);
  private DisableRMHACommand ch
      = new DisableRMHACommand(this.sh, sdp);

  @Before
  public void setupService() {
    this.cluster = createCluster(1L, "cluster", CdhReleases.CDH5_0_0);

    this.yarn = createService(1L, "yarn1", YARN, cluster);
    final DbHost h1 = createHost(1L, "h1", "h1", cluster);
    final DbHost h2 = createHost(2L, "h2", "h2", cluster);
    createRole(1L, RM, h1, this.yarn);
    createRole(2L, RM, h2, this.yarn);
  }

  private void createCluster() {
    final DbService oozie
        = createService(3L, "oozie1", "OOZIE", cluster);
    // Stubbed as running so that Oozie is among the services the command stops and restarts.
    Mockito.when(oozie.hasRunningRoles()).thenReturn(true);
    createConfig(oozie, OozieParams.MAPREDUCE_YARN, this.yarn);

    final DbService hdfs
        = createService(4L, "hdfs1", "HDFS", cluster);
    createConfig(this.yarn, YarnParams.DFS_CONNECTOR, hdfs);

    // yarn itself must also report running roles to be included in the stop and start steps.
    Mockito.when(this.yarn.hasRunningRoles()).thenReturn(true);
  }

  private void checkConstructedWork(final CmdWork cmdWork) {
    final SeqCmdWork work = (SeqCmdWork)cmdWork;
    int i = 0;
    final int steps = 4;
    Assert.assertEquals(steps, work.getSteps().size());

    // yarn1 and oozie1 are expected in both the stop and start steps; hdfs1 is not expected in
    // them.
    final List<String> depNames
        = ImmutableList.of("yarn1", "oozie1");
    TestUtils.verifyParallelServicesStopWork(work.getSteps().get(i++).getWork(), 1L,
        depNames);
    final DeleteRoleCmdWork delWork
        = (DeleteRoleCmdWork)work.getSteps().get(i++).getWork();
    // With argument "2", the work is expected to delete role id 1, the RM on h1.
    Assert.assertEquals(1L, delWork.getDeleteRoleId());

    TestUtils.verifyParallelServicesStartWork(work.getSteps().get(i++).getWork(), 1L,
        depNames);
    TestUtils.verifyExecClusterWork(work.getSteps().get(i++).getWork(), 1L,
        "DeployClusterClientConfig", new BasicCmdArgs());
    // Confirms all four steps were checked, in order.
    Assert.assertEquals(steps, i);
  }

  @Test
  public void testConstructWork() {
    createCluster();
    final SvcCmdArgs args = SvcCmdArgs.of("2");
    checkConstructedWork(ch.constructWork(yarn, args));
  }

  @Test
  public void testI18nKeys() {
    I18nKey[] keyss = DisableRMHACommand.I18nKeys.values();
    int length = keyss.length;

    // Every key the command declares is checked, so a key added to the enum is covered without
    // changing this test.
    for(int i = 0; i < length; ++i) {
      I18nKey k = keyss[i];
      I18nKeyTestHelper.t(k);
    }

  }
}
