/*
 * Tests EnableSentryHACommand, covering both the work it builds and its availability checks.
 * setupCluster builds HDFS, Sentry and YARN on two hosts and can add ZooKeeper and a Sentry server
 * on host1. populateCluster, which must run after setupCluster because it uses cluster and sentry,
 * sets HDFS HA, Kerberos, and Sentry's ZooKeeper dependency or clears it to null.
 * checkConstructedWork expects these steps in order: an optional SetConfig step when the
 * dependency has to be set, creation of a SENTRY_SERVER role on the new host, a credentials wait
 * when secure, and a cluster restart.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.EnableSentryHaCmdArgs;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class EnableSentryHACommandTest extends MockBaseTest {
  private MockTestCluster cluster;
  private static final String SENTRY = "SENTRY";
  private final Release RELEASE = SentryServiceHandler.HA_SINCE.lowerEndpoint();
  private DbService sentry;
  private SentryServiceHandler sh =
      (SentryServiceHandler) shr.get(SENTRY, RELEASE);
  private EnableSentryHACommand sentryHACommand =
      Mockito.spy(new EnableSentryHACommand(sh, sdp));

  /**
   * ZooKeeper is added after build(), and later lookups rely on the added service being named
   * "zookeeper1".
   */
  private void setupCluster(boolean addZkService, boolean addSentryServer) {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .services("HDFS", "SENTRY", "YARN")
        .hostCount(2)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT,
            MockTestCluster.NM_RT)
        .build();
    if (addZkService) {
      cluster.addService("ZOOKEEPER");
      cluster.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    }
    if (addSentryServer) {
      cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    }
    // The sentry field is set here, and populateCluster later writes its ZooKeeper config onto
    // this service.
    sentry = cluster.getService("sentry1");
  }

  private void populateCluster(boolean secure, boolean enableHdfsHA,
      boolean setZkDependencyForSentry) {
    if (enableHdfsHA) {
      cluster.addRole("hdfs1", "host2", MockTestCluster.NN_RT);
      DbRole nnRole = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
      createConfig(nnRole, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
          "ns1");
    }
    if (secure) {
      cluster.enableKerberos();
    }
    // When the flag is false the dependency is set to null, so the command has to take the
    // ZooKeeper service from args.zkServiceId and emit a SetConfig step.
    if (setZkDependencyForSentry) {
      DbService zk = cluster.getService("zookeeper1");
      createConfig(sentry, SentryParams.ZOOKEEPER, zk);
    } else {
      createConfig(sentry, SentryParams.ZOOKEEPER, null);
    }
  }

  private void checkConstructedWork(CmdWork cmdWork,
      String newSentryHostId, boolean secure, boolean isHdfsHA, boolean addZk) {
    SeqCmdWork work = (SeqCmdWork) cmdWork;
    // Two base steps: create role and restart. Add one when secure and one when ZooKeeper must be
    // wired, for example 2 + 1 + 1 = 4 in the secure no-ZK case.
    int steps = 2;
    if (secure) {
      steps++;
    }
    if (addZk) {
      steps++;
    }
    Assert.assertEquals(steps, work.getSteps().size());

    int index = 0;
    // Only the type of the SetConfig step is checked, and it must come before role creation.
    if (addZk) {
      Assert.assertTrue(work.getSteps().get(index++).getWork() instanceof
          SetConfigCmdWork);
    }

    TestUtils.verifyCreateRoleWork(work.getSteps().get(index++).getWork(),
        newSentryHostId, "SENTRY_SERVER");

    if (secure) {
      // In secure mode this expects a GlobalWait whose argument is GenerateCredentials, not a
      // direct GenerateCredentials run.
      TestUtils.verifyExecGlobalWork(work.getSteps().get(index++).getWork(),
          "GlobalWait",
          BasicCmdArgs.of("GenerateCredentials"));
    }

    TestUtils.verifyExecClusterWork(work.getSteps().get(index++).getWork(),
        sentry.getCluster().getId(), "Restart",
        RestartClusterCmdArgs.of(false, true, Lists.<String>newArrayList()));
  }

  @Test
  public void testI18nKeys() {
    for (I18nKey key : EnableSentryHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testConstructWorkUnsecureNoZk() {
    setupCluster(true, true);
    populateCluster(false, false, false);
    // In the NoZk cases Sentry's dependency is null, so the args carry the ZooKeeper service id
    // and one extra SetConfig step is expected.
    EnableSentryHaCmdArgs args =  new EnableSentryHaCmdArgs();
    String host2Name = cluster.getHost("host2").getName();
    // The new host is given by its host name, and verifyCreateRoleWork checks the same value.
    args.setNewSentryHostId(host2Name);
    DbService zk = cluster.getService("zookeeper1");
    args.setZkServiceId(zk.getId());

    checkConstructedWork(sentryHACommand.constructWork(sentry, args),
        host2Name, false, false, true);
  }

  @Test
  public void testConstructWorkSecureNoZk() {
    setupCluster(true, true);
    populateCluster(true, false, false);
    EnableSentryHaCmdArgs args =  new EnableSentryHaCmdArgs();
    String host2Name = cluster.getHost("host2").getName();
    args.setNewSentryHostId(host2Name);
    DbService zk = cluster.getService("zookeeper1");
    args.setZkServiceId(zk.getId());

    checkConstructedWork(sentryHACommand.constructWork(sentry, args),
        host2Name, true, false, true);
  }

  @Test
  public void testConstructWorkUnsecureWithZk() {
    setupCluster(true, true);
    populateCluster(false, false, true);
    // Here the dependency is already set, so no ZooKeeper id is passed and no SetConfig step is
    // expected.
    EnableSentryHaCmdArgs args =  new EnableSentryHaCmdArgs();
    String host2Name = cluster.getHost("host2").getName();
    args.setNewSentryHostId(host2Name);

    checkConstructedWork(sentryHACommand.constructWork(sentry, args),
        host2Name, false, false, false);
  }

  @Test
  public void testConstructWorkSecureWithZk() {
    setupCluster(true, true);
    populateCluster(true, false, true);
    EnableSentryHaCmdArgs args =  new EnableSentryHaCmdArgs();
    String host2Name = cluster.getHost("host2").getName();
    args.setNewSentryHostId(host2Name);

    checkConstructedWork(sentryHACommand.constructWork(sentry, args),
        host2Name, true, false, false);
  }

  @Test
  public void testConstructWorkUnsecureWithZkAndHdfsHA() {
    setupCluster(true, true);
    populateCluster(false, true, true);
    EnableSentryHaCmdArgs args =  new EnableSentryHaCmdArgs();
    String host2Name = cluster.getHost("host2").getName();
    args.setNewSentryHostId(host2Name);

    checkConstructedWork(sentryHACommand.constructWork(sentry, args),
        host2Name, false, true, false);
  }

  @Test
  public void testConstructWorkUnsecureNoZkWithHdfsHA() {
    setupCluster(true, true);
    populateCluster(false, true, false);
    EnableSentryHaCmdArgs args =  new EnableSentryHaCmdArgs();
    String host2Name = cluster.getHost("host2").getName();
    args.setNewSentryHostId(host2Name);
    DbService zk = cluster.getService("zookeeper1");
    args.setZkServiceId(zk.getId());

    checkConstructedWork(sentryHACommand.constructWork(sentry, args),
        host2Name, false, true, true);
  }

  /**
   * Adds one prerequisite at a time, so each message shows the next condition that is still unmet.
   * With neither ZooKeeper nor a Sentry server present the ZooKeeper message comes first, so that
   * check runs before the server check.
   */
  @Test
  public void testCheckAvailabilityImplFailures() {
    setupCluster(false, false);
    sentry = cluster.getService("sentry1");

    //Zk service not present
    MessageWithArgs msg = sentryHACommand.checkAvailabilityImpl(sentry);
    Assert.assertEquals("message.command.enableHA.dependentServiceNotFound", msg.messageId);

    //Zk service present but no role
    DbService zk = cluster.addService("ZOOKEEPER");
    msg = sentryHACommand.checkAvailabilityImpl(sentry);
    Assert.assertEquals("message.command.enableHA.dependencyNotSufficientRunningRoles", msg.messageId);

    //Zk service present and role present
    cluster.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    // A null result means the ZooKeeper handler is satisfied with one server role, so the next
    // failure must come from the Sentry checks.
    Assert.assertNull(shr.get(zk).hasSufficientRunningRoles(zk));
    msg = sentryHACommand.checkAvailabilityImpl(sentry);
    Assert.assertEquals(EnableSentryHACommand.I18nKeys.NO_SENTRY_SERVER_PRESENT.getKey(),
        msg.messageId);

    //Sentry with HA already
    populateCluster(false, true, true);
    cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    cluster.addRole("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT);
    msg = sentryHACommand.checkAvailabilityImpl(sentry);
    Assert.assertEquals(EnableSentryHACommand.I18nKeys.SENTRY_ALREADY_HA.getKey(),
        msg.messageId);
  }

  @Test
  public void testCheckAvailabilityImplSuccessWithoutHdfsHA() {
    setupCluster(true, true);
    populateCluster(false, false, true);
    // A null message means the command is available. It is checked without HDFS HA here and with
    // HDFS HA below.
    MessageWithArgs msg = sentryHACommand.checkAvailabilityImpl(sentry);
    Assert.assertNull(msg);
  }

  @Test
  public void testCheckAvailabilityImplSuccessWithHdfsHA() {
    setupCluster(true, true);
    populateCluster(false, true, true);
    MessageWithArgs msg = sentryHACommand.checkAvailabilityImpl(sentry);
    Assert.assertNull(msg);
  }
}
