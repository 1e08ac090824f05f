/*
 * Tests SolrReinitializeStateCommand against a mock cluster. It checks work construction with one
 * Solr server and with three, each against its own fixture. It walks the availability check
 * through its reasons in order: Solr servers running, then ZooKeeper not running, then the DFS not
 * running. It also checks the I18n keys of both the command and SolrReInitCmdWork. Role states are
 * set with Mockito stubs on the cluster's roles rather than by starting or stopping them.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class SolrReinitializeStateCommandMockTest
    extends CmdWorkConstructionBaseTest {

  private MockTestCluster cluster;
  private DbService solr;
  private DbService hdfs;
  private SolrReinitializeStateCommand command;

  @BeforeClass
  public static void setup() throws Exception {
    // These tests need no CSD bundles.
    AbstractMockBaseTest.setup(NO_CSD_BUNDLES);
  }

  /**
   * Builds four hosts: the HDFS NameNode and Solr server on host1, and a DataNode on host2. host3
   * and host4 are left free for extra Solr servers.
   */
  private void setupCluster() {
    cluster = MockTestCluster.builder(this)
        .services("HDFS", "SOLR")
        .hostCount(4)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .build();
    solr = cluster.getService("solr1");
    hdfs = cluster.getService("hdfs1");
    // DFS_CONNECTOR ties Solr to hdfs1, so the DFS availability check looks at hdfs1's roles.
    createConfig(solr, SolrParams.DFS_CONNECTOR, hdfs);
  }

  @Test
  public void testConstructionOk() throws IOException {
    setupCluster();
    command = new SolrReinitializeStateCommand(sdp);
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.of(), "constructionOk");
  }

  @Test
  public void testConstructionMultipleSolrServers() throws IOException {
    setupCluster();
    // Together with the original server on host1, this gives three Solr servers, built against the
    // "constructionOkMultiple" fixture.
    cluster.addRole("solr1", "host3", MockTestCluster.SOLRSERVER_RT);
    cluster.addRole("solr1", "host4", MockTestCluster.SOLRSERVER_RT);
    command = new SolrReinitializeStateCommand(sdp);
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.of(), "constructionOkMultiple");
  }

  @Test
  public void testCheckAvailability() {
    setupCluster();
    command = new SolrReinitializeStateCommand(sdp);
    MessageWithArgs msg;
    // The stubs below need this role to be a Mockito mock. A null default would make Mockito.when
    // fail.
    DbRole first = Iterables.getFirst(solr.getRoles(), null);

    // Both the configured status and the process state are stubbed, so the role looks running from
    // either view.
    Mockito.when(first.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    Mockito.when(first.getProcessState()).thenReturn(ProcessState.RUNNING);

    msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(
        SolrReinitializeStateCommand.I18nKeys.UNAVAILABLE_IF_SERVERS_RUNNING), msg);

    Mockito.when(first.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    Mockito.when(first.getProcessState()).thenReturn(ProcessState.STOPPED);
    // Adding ZooKeeper with no roles makes the ZooKeeper check fail once the Solr server is
    // stopped. This shows that check comes after the running-servers check.
    DbService zk = cluster.addService("ZOOKEEPER");
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(
        SolrReinitializeStateCommand.I18nKeys.UNAVAILABLE_IF_ZK_NOT_RUNNING), msg);

    cluster.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    // After a ZooKeeper server is added, the handler reports no shortage of running roles (null).
    // This is the precondition for the next availability result to be null.
    Assert.assertNull(shr.get(zk).hasSufficientRunningRoles(zk));
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertNull(msg);

    // Every HDFS role is stubbed stopped, both configured and process state, which trips the DFS
    // check that comes after the ZooKeeper one.
    for (DbRole role : hdfs.getRoles()) {
      Mockito.when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
      Mockito.when(role.getProcessState()).thenReturn(ProcessState.STOPPED);
    }
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(
        SolrReinitializeStateCommand.I18nKeys.UNAVAILABLE_IF_DFS_NOT_RUNNING), msg);

    // Stubbing the HDFS roles back to running clears the last blocking reason.
    for (DbRole role : hdfs.getRoles()) {
      Mockito.when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
      Mockito.when(role.getProcessState()).thenReturn(ProcessState.RUNNING);
    }
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertNull(msg);
  }

  @Test
  public void testI18nKeys() {
    for (SolrReinitializeStateCommand.I18nKeys key : SolrReinitializeStateCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
    // The keys of the work class built by the command are checked as well.
    for (SolrReInitCmdWork.I18nKeys key : SolrReInitCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Rethrows a construction failure when no errors are expected. Otherwise it compares the message
   * ids in the exception with expectedErrors.
   */
  private void checkConstructedWork(SvcCmdArgs args,
      Collection<I18nKey> expectedErrors, String fixtureName)
      throws IOException {
    try {
      CmdWork cmdWork = command.constructWork(solr, args);
      testCmdWorkConstruction(cmdWork, fixtureName);
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors),
          TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }

}
