/*
 * Tests that build the Solr metadata-validation command's work against a mock cluster with one
 * Solr service. Each test first calls `setupCluster`, then creates the command with the shared
 * `sdp` and changes some config. It then passes everything to `checkConstructedWork`. That helper
 * either compares the built work with a named fixture or compares the messages of the thrown
 * creation exception with the expected I18n keys. The test that checks I18n keys runs every key
 * the command declares through the key test helper.
 */
package com.wellerix.cmf.service.solr;

import static com.wellerix.cmf.service.solr.SolrParams.SOLR_SERVER_FOR_UPGRADE;
import static com.wellerix.cmf.service.solr.SolrParams.SOLR_UPGRADE_METADATA_DIR;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkConstructionTester;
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
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;

public class SolrValidateMetadataCommandMockTest extends CmdWorkConstructionBaseTest {

  private MockTestCluster cluster;
  private SolrValidateMetadataCommand command;
  private DbService solr;

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the CSD bundles from the build output once, before any test builds a cluster.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Create a cluster with one SolrServer and configure it as the Solr server for upgrade.
   */
  private void setupCluster() {
    cluster =
        MockTestCluster.builder(this)
            .services("SOLR")
            .hostCount(2)
            .roles("solr1", "host1", SOLRSERVER_RT)
            .build();
    solr = cluster.getService("solr1");

    DbRole solrServerRole = cluster.getRole("solr1", "host1", SOLRSERVER_RT);
    // Points the upgrade-server setting at the host1 SolrServer, so the default setup counts as a
    // valid configuration.
    createConfig(solr, SOLR_SERVER_FOR_UPGRADE, solrServerRole);
  }

  @Test
  public void testConstructionOk() throws IOException {
    setupCluster();
    command = new SolrValidateMetadataCommand(sdp);
    // An empty error set means any creation exception fails the test. The built work is compared
    // with the "constructionOk" fixture.
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.of(), "constructionOk");
  }

  @Test
  public void testEmptyDir() throws IOException {
    setupCluster();
    command = new SolrValidateMetadataCommand(sdp);
    // Setting the metadata directory to an empty string is expected to make construction fail with
    // METADATA_DIRECTORY_NOT_CONFIGURED. No fixture is named.
    createConfig(solr, SOLR_UPGRADE_METADATA_DIR, "");
    checkConstructedWork(
        SvcCmdArgs.of(),
        ImmutableSet.of(SolrCommandHelpers.I18nKeys.METADATA_DIRECTORY_NOT_CONFIGURED),
        null);
  }

  @Test
  public void testNoValidSolrServer() throws IOException {
    setupCluster();
    command = new SolrValidateMetadataCommand(sdp);

    // Remove the valid SolrServer
    createConfig(solr, SOLR_SERVER_FOR_UPGRADE, null);

    checkConstructedWork(
        SvcCmdArgs.of(),
        ImmutableSet.of(SolrCommandHelpers.I18nKeys.SOLR_SERVER_FOR_UPGRADE_NOT_CONFIGURED),
        null);
  }

  @Test
  public void testMultipleSolrServers() throws IOException {
    setupCluster();
    command = new SolrValidateMetadataCommand(sdp);
    // Adds a second SolrServer on host2 and makes it the upgrade server. Construction must still
    // succeed and match its own fixture.
    DbRole solrServer2 = cluster.addRole("solr1", "host2", SOLRSERVER_RT);
    createConfig(solr, SOLR_SERVER_FOR_UPGRADE, solrServer2);
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.of(), "constructionMultipleSolrServers");
  }

  /**
   * If the given `expectedErrors` set is empty, a creation exception is rethrown. Else, the errors of
   * a thrown creation exception must match `expectedErrors`.
   */
  private void checkConstructedWork(
      SvcCmdArgs args, Collection<I18nKey> expectedErrors, String fixtureName) throws IOException {
    // After the work is built, it is first compared with the fixture and then its embedded checks
    // are exercised. Both happen only when no exception is thrown.
    try {
      CmdWork cmdWork = command.constructWork(solr, args);
      testCmdWorkConstruction(cmdWork, fixtureName);
      CmdWorkConstructionTester.testChecksInCmdWork(cmdWork);
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        // If we didn't expect any errors, then we need to rethrow the exception
        throw e;
      }
      // Errors are compared as message IDs, turning the expected keys and the exception's messages
      // into the same form.
      assertEquals(
          TestUtils.keysToMsgIds(expectedErrors), TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }

  @Test
  public void testI18nKeys() {
    // Iterates every value of the command's I18nKeys enum, so adding a key brings it under this
    // check automatically.
    for (I18nKey key : SolrValidateMetadataCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
