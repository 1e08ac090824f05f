/*
 * Tests SolrBootstrapCollectionsCommand against a mocked cluster with Solr and HDFS. Work
 * construction is compared with stored fixtures. The tests also check that an empty upgrade
 * metadata directory or a null upgrade Solr server makes construction fail with the matching
 * message. checkAvailabilityImpl is shown to test, in order: the Solr server is running, then
 * ZooKeeper, then HDFS. Each test calls setupCluster and makes a new command from sdp.
 * checkConstructedWork either compares the built work with a named fixture or compares the message
 * ids of the construction exception.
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
import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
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

/**
 * Bootstrap collections command tests.
 */
public class SolrBootstrapCollectionsCommandMockTest extends CmdWorkConstructionBaseTest {
  /**
   * Rebuilt by setupCluster at the start of each test, so every test begins with the same roles.
   */
  private MockTestCluster cluster;
  private SolrBootstrapCollectionsCommand command;
  private DbService solr;
  private DbService hdfs;

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once for the class, with no CSD bundles loaded.
    AbstractMockBaseTest.setup(NO_CSD_BUNDLES);
  }

  /**
   * Helper function to create a cluster with Solr and HDFS
   */
  private void setupCluster() {
    // Create a Solr cluster
    cluster = MockTestCluster.builder(this)
        .services("SOLR", "HDFS")
        .hostCount(2)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .build();
    solr = cluster.getService("solr1");
    hdfs = cluster.getService("hdfs1");

    // By default, solr is running, the following roles are defined:
    // - solr1/solr1 - one SOLRSERVER role
    // - hdfs1/namenode - one NN role
    // - hdfs1/datanode - one DN role

    // Create embedded configs
    DbRole solrServerRole = cluster.getRole("solr1", "host1", MockTestCluster.SOLRSERVER_RT);
    // By default the only Solr server is the upgrade server, so construction succeeds unless a
    // test overrides this config.
    createConfig(solr, SolrParams.SOLR_SERVER_FOR_UPGRADE, solrServerRole);
  }

  @Test
  public void testConstructionOk() throws IOException {
    setupCluster();

    command = new SolrBootstrapCollectionsCommand(sdp);
    // No arguments and no expected errors, so the result must match the "constructionOk" fixture.
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey>of(), "constructionOk");
  }

  @Test
  public void testEmptyDir() throws IOException {
    setupCluster();

    command = new SolrBootstrapCollectionsCommand(sdp);

    // Empty directory
    createConfig(solr, SolrParams.SOLR_UPGRADE_METADATA_DIR, "");
    // The fixture name is null because construction is expected to throw with exactly this
    // message.
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey>of(
        SolrCommandHelpers.I18nKeys.METADATA_DIRECTORY_NOT_CONFIGURED), null);
  }

  @Test
  public void testNoValidSolrServer() throws IOException {
    setupCluster();

    command = new SolrBootstrapCollectionsCommand(sdp);

    // Null solr server
    createConfig(solr, SolrParams.SOLR_SERVER_FOR_UPGRADE, (DbRole)null);
    // The cast picks the DbRole overload of createConfig for a null value.
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey>of(
        SolrCommandHelpers.I18nKeys.SOLR_SERVER_FOR_UPGRADE_NOT_CONFIGURED), null);
  }

  @Test
  public void testMultipleSolrServers() throws IOException {
    setupCluster();

    command = new SolrBootstrapCollectionsCommand(sdp);

    // A second Solr server on host2 is chosen as the upgrade server; construction must still
    // succeed and match its own fixture.
    DbRole solrServer2 = cluster.addRole("solr1", "host2", MockTestCluster.SOLRSERVER_RT);
    createConfig(solr, SolrParams.SOLR_SERVER_FOR_UPGRADE, solrServer2);
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey>of(), "constructionMultipleSolrServers");
  }

  @Test
  public void testCheckAvailability() {
    setupCluster();

    command = new SolrBootstrapCollectionsCommand(sdp);

    // The roles are Mockito mocks. Stubbing both the configured status and the process state to
    // STOPPED makes the Solr server check fail first.
    DbRole first = Iterables.getFirst(solr.getRoles(), null);
    Mockito.when(first.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    Mockito.when(first.getProcessState()).thenReturn(ProcessState.STOPPED);
    MessageWithArgs msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(SolrBootstrapCollectionsCommand.I18nKeys.SOLR_SERVER_NOT_RUNNING),
        msg);

    // With Solr running, the next check fails because the cluster has no ZooKeeper service yet.
    Mockito.when(first.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    Mockito.when(first.getProcessState()).thenReturn(ProcessState.RUNNING);
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(SolrBootstrapCollectionsCommand.I18nKeys.ZK_NOT_RUNNING),
        msg);

    // A ZooKeeper service with no roles still gives ZK_NOT_RUNNING.
    DbService zk = cluster.addService("ZOOKEEPER");
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(SolrBootstrapCollectionsCommand.I18nKeys.ZK_NOT_RUNNING),
        msg);

    // Adding a ZooKeeper server role gives the service enough running roles, so every check passes
    // and no message is returned.
    cluster.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    Assert.assertNull(shr.get(zk).hasSufficientRunningRoles(zk));
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertNull(msg);

    // Stopping every HDFS role makes the last check fail, since the Solr and ZooKeeper checks
    // before it now pass.
    for (DbRole role : hdfs.getRoles()) {
      Mockito.when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
      Mockito.when(role.getProcessState()).thenReturn(ProcessState.STOPPED);
    }
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(SolrBootstrapCollectionsCommand.I18nKeys.UNAVAILABLE_IF_DFS_NOT_RUNNING),
        msg);
  }

  /**
   * Check the output of SolrBootstrapCollectionsCommand.constructWork().
   */
  private void checkConstructedWork(
      SvcCmdArgs args,
      Collection<I18nKey> expectedErrors,
      String fixtureName)
          throws IOException {
    // If construction succeeds, the work is compared with the named fixture. If it throws and no
    // errors were expected, the exception is rethrown.
    try {
      CmdWork cmdWork = command.constructWork(solr, args);
      testCmdWorkConstruction(cmdWork, fixtureName);
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      // Otherwise the exception's message ids must equal the ids of the expected keys.
      Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors),
          TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }

  @Test
  public void testI18nKeys() {
    // Runs each I18n key of the command through I18nKeyTestHelper.t.
    for (I18nKey key : SolrBootstrapCollectionsCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
