/*
 * Tests SolrBootstrapConfigCommand against a mocked cluster that has only a Solr service, using
 * the internal CSD bundles. Work construction is compared with stored fixtures. The tests also
 * check that an empty upgrade metadata directory or a null upgrade Solr server makes construction
 * fail with the matching message. checkAvailabilityImpl is shown to depend on ZooKeeper having
 * running roles. Each test calls setupCluster and makes a new command from sdp.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bootstrap config command mock test.
 */
public class SolrBootstrapConfigCommandMockTest extends CmdWorkConstructionBaseTest {
  /**
   * Rebuilt by setupCluster in each test, so tests don't share roles or configs.
   */
  private MockTestCluster cluster;
  private SolrBootstrapConfigCommand command;
  private DbService solr;

  @BeforeClass
  public static void setup() throws Exception {
    // Mocked command test, use the internal CSD bundles
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Helper function to create a cluster with Solr
   */
  private void setupCluster() {
    // Create a Solr cluster
    cluster = MockTestCluster.builder(this)
        .services("SOLR")
        .hostCount(2)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .build();
    solr = cluster.getService("solr1");

    // By default, solr is running, the following roles are defined:
    // - solr1/solr1 - one SOLRSERVER role

    // Create embedded configs
    DbRole solrServerRole = cluster.getRole("solr1", "host1", MockTestCluster.SOLRSERVER_RT);
    // By default the single Solr server is the upgrade server, so construction succeeds unless a
    // test overrides this config.
    createConfig(solr, SolrParams.SOLR_SERVER_FOR_UPGRADE, solrServerRole);
  }

  @Test
  public void testConstructionOk() throws IOException {
    setupCluster();

    command = new SolrBootstrapConfigCommand(sdp);
    // No arguments and no expected errors, so the built work must match the "constructionOk"
    // fixture.
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey>of(), "constructionOk");
  }

  @Test
  public void testEmptyDir() throws IOException {
    setupCluster();

    command = new SolrBootstrapConfigCommand(sdp);

    // Empty directory
    createConfig(solr, SolrParams.SOLR_UPGRADE_METADATA_DIR, "");
    // Null fixture because constructWork is expected to throw METADATA_DIRECTORY_NOT_CONFIGURED.
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey>of(
        SolrCommandHelpers.I18nKeys.METADATA_DIRECTORY_NOT_CONFIGURED), null);
  }

  @Test
  public void testNoValidSolrServer() throws IOException {
    setupCluster();

    command = new SolrBootstrapConfigCommand(sdp);

    // Null solr server
    createConfig(solr, SolrParams.SOLR_SERVER_FOR_UPGRADE, (DbRole)null);
    // The cast picks the DbRole overload of createConfig for a null value.
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey>of(
        SolrCommandHelpers.I18nKeys.SOLR_SERVER_FOR_UPGRADE_NOT_CONFIGURED), null);
  }

  @Test
  public void testMultipleSolrServers() throws IOException {
    setupCluster();

    command = new SolrBootstrapConfigCommand(sdp);

    // A second Solr server on host2 becomes the upgrade server; construction must succeed and
    // match its own fixture.
    DbRole solrServer2 = cluster.addRole("solr1", "host2", MockTestCluster.SOLRSERVER_RT);
    createConfig(solr, SolrParams.SOLR_SERVER_FOR_UPGRADE, solrServer2);
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.<I18nKey>of(), "constructionMultipleSolrServers");
  }

  @Test
  public void testCheckAvailability() {
    setupCluster();

    command = new SolrBootstrapConfigCommand(sdp);

    // The cluster has no ZooKeeper service yet, so availability fails on ZooKeeper even though
    // Solr is running.
    MessageWithArgs msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(SolrBootstrapConfigCommand.I18nKeys.ZK_NOT_RUNNING),
        msg);

    // A ZooKeeper service with no roles still counts as not running.
    DbService zk = cluster.addService("ZOOKEEPER");
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(SolrBootstrapConfigCommand.I18nKeys.ZK_NOT_RUNNING),
        msg);

    // Once a ZooKeeper server role exists, the service has enough running roles and availability
    // returns null.
    cluster.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    Assert.assertNull(shr.get(zk).hasSufficientRunningRoles(zk));
    msg = command.checkAvailabilityImpl(solr);
    Assert.assertNull(msg);
  }

  /**
   * Check the output of SolrBootstrapConfigCommand.constructWork().
   */
  private void checkConstructedWork(
      SvcCmdArgs args,
      Collection<I18nKey> expectedErrors,
      String fixtureName)
          throws IOException {
    // Either compares the built work with the fixture or checks the exception's message ids. An
    // exception is rethrown only when no errors were expected.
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

  @Test
  public void testI18nKeys() {
    // Runs each command I18n key through I18nKeyTestHelper.t.
    for (I18nKey key : SolrBootstrapConfigCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
