/*
 * Tests how the Solr config backup command builds its work and decides whether it is available,
 * using a mock cluster with HDFS and SOLR services. Each test first calls setupCluster, which
 * builds the hosts and roles and links Solr to HDFS, then creates the command from sdp. The
 * construction tests pass the built work to a fixture comparison through checkConstructedWork. The
 * availability test changes mocked role and process states step by step and checks which
 * unavailability message comes back at each step.
 */
package com.wellerix.cmf.service.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.when;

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

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Construction tests for the Solr config backup command.
 */
public class SolrConfigBackupCommandMockTest
    extends CmdWorkConstructionBaseTest {

  /**
   * Set by setupCluster and the tests, so every test must call setupCluster before it uses them.
   */
  private MockTestCluster cluster;
  private SolrConfigBackupCommand command;
  private DbService solr;
  private DbService hdfs;

  /**
   * Runs once for the whole class, before any test, with no CSD bundles loaded.
   */
  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(NO_CSD_BUNDLES);
  }

  /**
   * Four hosts: a NameNode on host1, a DataNode on host2 and one Solr server on host1. The
   * DFS_CONNECTOR config is what makes Solr depend on hdfs1, which the DFS availability check
   * later relies on. No ZooKeeper service exists until testCheckAvailability adds one.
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
    createConfig(solr, SolrParams.DFS_CONNECTOR, hdfs);
  }

  @Test
  public void testConstructionOk() throws IOException {
    setupCluster();
    command = new SolrConfigBackupCommand(sdp);
    // An empty expected-error set means any CmdWorkCreationException is rethrown, so construction
    // must succeed and match the "constructionOk" fixture.
    checkConstructedWork(
        SvcCmdArgs.of(),
        ImmutableSet.<I18nKey>of(),
        "constructionOk");
  }

  @Test
  public void testConstructionMultipleSolrServers() throws IOException {
    setupCluster();
    // With these two added there are three Solr servers, on host1, host3 and host4, and the result
    // is compared with its own fixture.
    cluster.addRole("solr1", "host3", MockTestCluster.SOLRSERVER_RT);
    cluster.addRole("solr1", "host4", MockTestCluster.SOLRSERVER_RT);

    command = new SolrConfigBackupCommand(sdp);
    checkConstructedWork(
        SvcCmdArgs.of(),
        ImmutableSet.<I18nKey>of(),
        "constructionOkMultiple");
  }

  @Test
  public void testCheckAvailability() {
    setupCluster();
    command = new SolrConfigBackupCommand(sdp);
    // A running solr server makes the command unavailable
    DbRole first = Iterables.getFirst(solr.getRoles(), null);
    when(first.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(first.getProcessState()).thenReturn(ProcessState.RUNNING);
    // Running servers are reported even though no ZooKeeper service exists yet, so this check
    // comes before the ZooKeeper check.
    MessageWithArgs msg = command.checkAvailabilityImpl(solr);
    assertEquals(MessageWithArgs.of(SolrConfigBackupCommand.I18nKeys.UNAVAILABLE_IF_SERVERS_RUNNING), msg);

    // If a solr server exists, then we need to check zookeeper.
    when(first.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(first.getProcessState()).thenReturn(ProcessState.STOPPED);
    // The new ZooKeeper service has no roles, so once the servers are stopped the command reports
    // ZooKeeper as not running.
    DbService zk = cluster.addService("ZOOKEEPER");
    msg = command.checkAvailabilityImpl(solr);
    assertEquals(
        MessageWithArgs.of(SolrConfigBackupCommand.I18nKeys.UNAVAILABLE_IF_ZK_NOT_RUNNING),
        msg);

    // After adding a zk role, then we must make sure it is available.
    cluster.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    // Confirms that the ZooKeeper handler sees enough running roles (a null message) before the
    // command is checked again.
    assertNull(shr.get(zk).hasSufficientRunningRoles(zk));
    msg = command.checkAvailabilityImpl(solr);
    assertNull(msg);

    // If hdfs not available, we return unavailable
    for (DbRole role : hdfs.getRoles()) {
      when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
      when(role.getProcessState()).thenReturn(ProcessState.STOPPED);
    }
    msg = command.checkAvailabilityImpl(solr);
    assertEquals(MessageWithArgs.of(SolrConfigBackupCommand.I18nKeys.UNAVAILABLE_IF_DFS_NOT_RUNNING), msg);
    for (DbRole role : hdfs.getRoles()) {
      when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
      when(role.getProcessState()).thenReturn(ProcessState.RUNNING);
    }
    msg = command.checkAvailabilityImpl(solr);
    assertNull(msg);
  }

  @Test
  public void testI18nKeys() {
    for (I18nKey key : SolrConfigBackupCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
    for (I18nKey key : SolrConfigBackupCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Constructs the work for the solr service. If expectedErrors is empty, a creation failure is
   * rethrown. Otherwise the message ids of the exception must equal the ids of the expected keys.
   */
  private void checkConstructedWork(SvcCmdArgs args,
                                    Collection<I18nKey> expectedErrors,
                                    String fixtureName) throws IOException {
    try {
      CmdWork cmdWork = command.constructWork(solr, args);
      testCmdWorkConstruction(cmdWork, fixtureName);
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      } else {
        assertEquals(
            TestUtils.keysToMsgIds(expectedErrors),
            TestUtils.msgsToMsgIds(e.getMsgs()));
      }
    }
  }
}
