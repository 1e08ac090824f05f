/*
 * Tests how DisableSentryHACommand.constructWork turns a two-server Sentry service back into a
 * single server. @Before builds a mock cluster with HDFS, ZooKeeper, Sentry and YARN, with a
 * Sentry server on each of two hosts. Each test then calls populateCluster to choose Kerberos and
 * HDFS HA and to fill the sentry/ss1/ss2 fields, which must happen before those fields are read.
 * checkConstructedWork then walks the resulting sequential work step by step: stop Sentry, delete
 * the other servers, delete the keytab and regenerate credentials when secure, and restart the
 * cluster.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.DisableSentryHaCmdArgs;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;

import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class DisableSentryHACommandTest extends MockBaseTest {
  private MockTestCluster cluster;
  private static final String SENTRY = "SENTRY";
  /**
   * Lower endpoint of the HA_SINCE range, so the cluster runs the earliest release this command
   * handles.
   */
  private final Release RELEASE = SentryServiceHandler.HA_SINCE.lowerEndpoint();
  private DbService sentry;
  private DbRole ss1;
  private DbRole ss2;
  private SentryServiceHandler sh =
      (SentryServiceHandler) shr.get(SENTRY, RELEASE);
  /**
   * A spy wraps a real command, so the real constructWork runs unless a test stubs it.
   */
  private DisableSentryHACommand sentryHACommand =
      Mockito.spy(new DisableSentryHACommand(sh, sdp));

  @Before
  public void setupCluster() {
    // Two Sentry servers, on host1 and host2, put the service in the HA state that the command
    // undoes.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .services("HDFS", "ZOOKEEPER", "SENTRY", "YARN")
        .hostCount(2)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT, MockTestCluster.NM_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .roles("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT)
        .build();
  }

  /**
   * Wires Sentry's ZooKeeper and HDFS dependencies. With enableHdfsHA it adds a second NameNode on
   * host2 and gives the first NameNode the nameservice "ns1". With secure it turns on Kerberos.
   */
  private void populateCluster(boolean secure, boolean enableHdfsHA) {
    sentry = cluster.getService("sentry1");
    ss1 = cluster.getRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    ss2 = cluster.getRole("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT);

    DbService zk = cluster.getService("zookeeper1");
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(sentry, SentryParams.ZOOKEEPER, zk);
    createConfig(sentry, SentryParams.DFS_CONNECTOR, hdfs);
    if (enableHdfsHA) {
      cluster.addRole("hdfs1", "host2", MockTestCluster.NN_RT);
      DbRole nnRole = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
      createConfig(nnRole, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
          "ns1");
    }
    if (secure) {
      cluster.enableKerberos();
    }
  }

  private void checkConstructedWork(CmdWork cmdWork, boolean secure,
      boolean isHdfsHA, Long activeSentryId,
      ImmutableSortedSet<Long> expectedRolesIdsToDelete) {
    SeqCmdWork work = (SeqCmdWork) cmdWork;
    // Three base steps: stop, delete scatter and restart. Two more steps come in when secure, for
    // example 3 + 2 = 5 with Kerberos.
    int steps = 3;
    if (secure) {
      steps += 2;
    }
    Assert.assertEquals(steps, work.getSteps().size());

    // index moves forward after each checked step, so the order of the steps is asserted as well
    // as their types.
    int index = 0;
    TestUtils.verifyParallelServicesStopWork(
        work.getSteps().get(index++).getWork(), sentry.getCluster().getId(),
        ImmutableList.of(sentry.getName()));

    ScatterCmdWork deleteScatterWork =
        (ScatterCmdWork) work.getSteps().get(index++).getWork();
    TestUtils.verifyScatterWork(deleteScatterWork, 1);
    // There must be one delete step for each role id that is expected to be removed.
    Assert.assertEquals(deleteScatterWork.getSteps().size(),
        expectedRolesIdsToDelete.size());
    // Ids are collected into a TreeSet so the comparison with the sorted expected set does not
    // depend on the scatter's order.
    SortedSet<Long> rolesSet = new TreeSet<>();
    for (CmdWork cmdwork : deleteScatterWork.getWorks()) {
      Assert.assertTrue(cmdwork instanceof DeleteRoleCmdWork);
      DeleteRoleCmdWork deleteRoleCmdWork = (DeleteRoleCmdWork) cmdwork;
      rolesSet.add(deleteRoleCmdWork.getDeleteRoleId());
    }
    Assert.assertArrayEquals(rolesSet.toArray(), expectedRolesIdsToDelete.toArray());

    // In secure mode, the keytab step is checked against the id of the server that is kept, and
    // then GenerateCredentials runs globally with empty arguments.
    if (secure) {
      TestUtils.verifyDeleteKeytabCmdWork(work.getSteps().get(index++).getWork(), activeSentryId);
      TestUtils.verifyExecGlobalWork(work.getSteps().get(index++).getWork(), "GenerateCredentials", BasicCmdArgs.of());
    }

    // The restart must be the last step and is checked with these exact arguments.
    TestUtils.verifyExecClusterWork(work.getSteps().get(index++).getWork(),
        sentry.getCluster().getId(), "Restart",
        RestartClusterCmdArgs.of(false, true, Lists.<String>newArrayList()));
  }

  @Test
  public void testI18nKeys() {
    // Runs every I18n key of the command through the helper so that each one resolves.
    for (I18nKey key : DisableSentryHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Arguments built without a role id must make constructWork throw CmdWorkCreationException, so
   * the check below is never reached.
   */
  @Test(expected = CmdWorkCreationException.class)
  public void testConstructWorkWithNoRoleId() {
    populateCluster(false, false);
    DisableSentryHaCmdArgs args = new DisableSentryHaCmdArgs();
    checkConstructedWork(sentryHACommand.constructWork(sentry, args), false, false,
        ss1.getId(), ImmutableSortedSet.<Long>of());
  }

  @Test
  public void testConstructWorkUnsecure() {
    populateCluster(false, false);
    // ss1 is kept, so the only role expected to be deleted is ss2.
    DisableSentryHaCmdArgs args = new DisableSentryHaCmdArgs(ss1.getId());
    checkConstructedWork(sentryHACommand.constructWork(sentry, args), false, false,
        ss1.getId(), ImmutableSortedSet.of(ss2.getId()));
  }

  @Test
  public void testConstructWorkUnsecureRR() {
    // The RR variants turn on HDFS HA, yet they expect exactly the same work as the non-HA cases.
    populateCluster(false, true);
    DisableSentryHaCmdArgs args = new DisableSentryHaCmdArgs(ss1.getId());
    checkConstructedWork(sentryHACommand.constructWork(sentry, args), false, true,
        ss1.getId(), ImmutableSortedSet.of(ss2.getId()));
  }

  @Test
  public void testConstructWorkSecure() {
    populateCluster(true, false);
    DisableSentryHaCmdArgs args = new DisableSentryHaCmdArgs(ss1.getId());
    checkConstructedWork(sentryHACommand.constructWork(sentry, args), true, false,
        ss1.getId(), ImmutableSortedSet.of(ss2.getId()));
  }

  @Test
  public void testConstructWorkSecureRR() {
    populateCluster(true, true);
    DisableSentryHaCmdArgs args = new DisableSentryHaCmdArgs(ss1.getId());
    checkConstructedWork(sentryHACommand.constructWork(sentry, args), true, true,
        ss1.getId(), ImmutableSortedSet.of(ss2.getId()));
  }
}
