/*
 * Tests QuorumJournalConditionalEvaluator by running two static instances on the NameNode role
 * against one HDFS service. One wraps the journal URI evaluator for the shared edits dir and the
 * other wraps a plain fencing-methods evaluator. The test expects the instance built with true to
 * emit only while the service has no JOURNALNODE role. It expects the instance built with false to
 * emit only once a journal node exists and a journal name is configured. setupCluster rebuilds the
 * service through CLI commands before each test, and tearDown wipes the database afterwards.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ConfigEvaluatorTestHelpers.assertEvaluatedValue;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_HA_FENCING_METHODS;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR;
import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.NAMENODE;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QuorumJournalConditionalEvaluatorTest extends BaseTest {
  /**
   * The false flag marks this as the instance that is expected to emit only when a journal node is
   * present.
   */
  private static final QuorumJournalConditionalEvaluator QJ_URI_EVALUATOR =
      new QuorumJournalConditionalEvaluator(
          ImmutableSet.of(NAMENODE), false,
          new ConfigEvaluator[] {ConfigEvaluatorHelpers
              .makeQJUriEvaluator(DFS_NAMENODE_SHARED_EDITS_DIR)});

  /**
   * The true flag marks this as the instance that is expected to emit only while no journal node
   * exists; it emits the fencing methods value set in setupCluster.
   */
  private static final QuorumJournalConditionalEvaluator NON_QJ_URI_EVALUATOR =
      new QuorumJournalConditionalEvaluator(
          ImmutableSet.of(NAMENODE), true,
          new ConfigEvaluator[] {new ParamSpecEvaluator(DFS_HA_FENCING_METHODS)});
  @Before
  public void setupCluster() {
    // Builds one host with nn1 and dn1 and no journal node, and sets fencing methods to
    // "fencingMethod" on hdfs1, so the tests start from the non-QJ state.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster 5",
        "createservice hdfs1 HDFS",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createrole dn1 hdfs1 host1 DATANODE",
        "createconfig " + DFS_HA_FENCING_METHODS.getTemplateName()
            + " fencingMethod hdfs1"));
  }

  @After
  public void tearDown() {
    // Clearing the database after each test stops roles such as jn1 from leaking into later tests.
    cleanDatabase();
  }

  /**
   * Tests journal URI evaluator. This evaluator is only used for namenode.
   */
  @Test
  public void testQjUri() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // The release is used only to look up the expected property names passed to
    // assertEvaluatedValue.
    Release version = CdhReleases.CDH4_0_0;

    // Without a journal node, only the non-QJ evaluator emits a value.
    assertEvaluatedValue(emf, sdp, "nn1", QJ_URI_EVALUATOR, null, null);
    assertEvaluatedValue(emf, sdp, "nn1", NON_QJ_URI_EVALUATOR,
        DFS_HA_FENCING_METHODS.getPropertyName(version), "fencingMethod");

    // With a journal node, the non-QJ evaluator emits nothing; the qjUri still needs a journal name
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createrole jn1 hdfs1 host1 JOURNALNODE"));
    assertEvaluatedValue(emf, sdp, "nn1", NON_QJ_URI_EVALUATOR, null, null);
    assertEvaluatedValue(emf, sdp, "nn1", QJ_URI_EVALUATOR, null, null);

    // Create the journal Name
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createconfig " + DFS_NAMENODE_QUORUM_JOURNAL_NAME.getTemplateName()
                + " testjournal hdfs1 nn1"));
    assertEvaluatedValue(emf, sdp, "nn1", QJ_URI_EVALUATOR,
        DFS_NAMENODE_SHARED_EDITS_DIR.getPropertyName(version),
        "qjournal://host1:8485/testjournal");
  }
}
