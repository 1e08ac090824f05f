/*
 * Checks that the Hive-on-Tez service handler registers the replication schedule command, the
 * replication query command and the metrics getter only on the CDH 7.2.2 cluster, that none of
 * them is exclusive, and which HiveReplOperations each one lets through constructWork. Every test
 * looks up the commands by name through the service handler registry for the hive_on_tez1 service,
 * then drives them with argument objects built by mkArgs. Acceptance is judged solely by whether
 * constructWork throws IllegalStateException. The setup stubs the hive1 service to report change
 * management as enabled, and testCMReplNotEnabled re-stubs that value to cover the other cases.
 */
package com.wellerix.cmf.service.hive;

import static com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations.ALTER_SCHEDULE;
import static com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations.CREATE_SCHEDULE;
import static com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations.DELETE_SCHEDULE;
import static com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations.EXECUTE_SCHEDULE;
import static com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_REPLICATION_METRICS;
import static com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_EXECUTIONS;
import static com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_QUERIES;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.Hive3ClusterRef;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Maps;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * UTs to exclude Hive REPL commands for pre-CDH 7.2.2.
 */
public class Hive3ReplicationCommandExclusivityTest extends MockBaseTest {
  private MockTestCluster cluster;

  @Before
  public void createCluster() {
    // Rebuilt before each test at CDH 7.2.2, with a HIVE service alongside Hive on Tez, ZooKeeper
    // and HDFS, so the hive1 service can be looked up and stubbed.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_2_2)
        .services("HIVE_ON_TEZ", "ZOOKEEPER", "HDFS", "HIVE")
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS).build();
    DbService service = cluster.getService("hive1");
    // Stubbed to "true" so a create-schedule request without a source reference is not rejected on
    // this ground; testCMReplNotEnabled replaces this answer with "false" and then null.
    Mockito.when(service.getConfigValue(HiveParams.HIVE_REPL_CM_ENABLED.getTemplateName())).thenReturn("true");
  }

  /**
   * Tests the availability of the Hive REPL commands.
   * Expected behavior for CDH 7.2.2+:  the commands are available.
   * Expected behavior for pre-CDH 7.2.2:  the command instances are not created at all.
   */
  @Test
  public void testServiceCommandExists() {
    DbService hot = cluster.getService("hive_on_tez1");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hot);
    Hive3ReplicationCommand crud = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationCommand");
    // The expected flag is compared with whether the lookup returned null, so false here means the
    // command must exist on the 7.2.2 cluster.
    assertCommand("Hive3ReplicationCommand", CdhReleases.CDH7_2_2, false, crud == null);
    Hive3ReplicationCommand query = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationQueryCommand");
    assertCommand("Hive3ReplicationQueryCommand", CdhReleases.CDH7_2_2, false, query == null);
    Hive3ReplicationMetricsGetterCommand getter = (Hive3ReplicationMetricsGetterCommand) sh.getServiceCommand("HiveOnTezReplicationMetricsGetter");
    assertCommand("HiveOnTezReplicationMetricsGetter", CdhReleases.CDH7_2_2, false, getter == null);

    // A second cluster at CDH 7.2.1, built without a HIVE service, on which each of the three
    // lookups must return null.
    MockTestCluster cluster2 = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_2_1)
        .services("HIVE_ON_TEZ", "ZOOKEEPER", "HDFS")
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS).build();
    hot = cluster2.getService("hive_on_tez1");
    sh = sdp.getServiceHandlerRegistry().get(hot);
    crud = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationCommand");
    assertCommand("Hive3ReplicationCommand", CdhReleases.CDH7_2_1, true, crud == null);
    query = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationQueryCommand");
    assertCommand("Hive3ReplicationQueryCommand", CdhReleases.CDH7_2_1, true, query == null);
    getter = (Hive3ReplicationMetricsGetterCommand) sh.getServiceCommand("HiveOnTezReplicationMetricsGetter");
    assertCommand("HiveOnTezReplicationMetricsGetter", CdhReleases.CDH7_2_1, true, getter == null);
  }

  /**
   * Compares expected against the null-check result passed as actual; the message only labels a
   * failure with the command and release.
   */
  private void assertCommand(String command, Release version, boolean expected, boolean actual) {
    String msg = String.format("%s should %sbe available for %s",
            command, expected ? "" : "not ", version.toString());
    Assert.assertEquals(msg, expected, actual);
  }

  /**
   * Tests that the commands must *NOT* be exclusive.
   * Expected behavior:  commands are not exclusive.
   */
  @Test
  public void testCommandHandlers() {
    DbService hot = cluster.getService("hive_on_tez1");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hot);
    Hive3ReplicationCommand crud = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationCommand");
    Hive3ReplicationCommand query = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationQueryCommand");
    Hive3ReplicationMetricsGetterCommand getter = (Hive3ReplicationMetricsGetterCommand) sh.getServiceCommand("HiveOnTezReplicationMetricsGetter");
    // The lookups are dereferenced without a null check, which relies on the 7.2.2 cluster from
    // createCluster having registered all three commands.
    assertExclusive("Hive3ReplicationCommand", false, crud.isExclusive());
    assertExclusive("Hive3ReplicationQueryCommand", false, query.isExclusive());
    assertExclusive("HiveOnTezReplicationMetricsGetter", false, getter.isExclusive());
  }

  private void assertExclusive(String command, boolean expected, boolean actual) {
    String msg = String.format("%s should %sbe exclusive", command, expected ? "" : "not ");
    Assert.assertEquals(msg, expected, actual);
  }

  /**
   * Tests the CRUD command.
   * Expected behavior:  schedule operations are accepted,
   * query operations are rejected.
   */
  @Test
  public void testCrudCommandHandler() {
    DbService hot = cluster.getService("hive_on_tez1");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hot);
    Hive3ReplicationCommand crud = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationCommand");
    // The four schedule operations must construct work on the command registered as
    // Hive3ReplicationCommand without an IllegalStateException.
    assertConstructWork(crud, hot, mkArgs(ALTER_SCHEDULE), true);
    assertConstructWork(crud, hot, mkArgs(CREATE_SCHEDULE), true);
    assertConstructWork(crud, hot, mkArgs(DELETE_SCHEDULE), true);
    assertConstructWork(crud, hot, mkArgs(EXECUTE_SCHEDULE), true);
    // The three query operations must be rejected by this command with an IllegalStateException.
    assertConstructWork(crud, hot, mkArgs(QUERY_SCHEDULED_QUERIES), false);
    assertConstructWork(crud, hot, mkArgs(QUERY_SCHEDULED_EXECUTIONS), false);
    assertConstructWork(crud, hot, mkArgs(QUERY_REPLICATION_METRICS), false);
  }

  /**
   * Tests the query REPL command.
   * Expected behavior:  query operations are accepted,
   * schedule operations are rejected.
   */
  @Test
  public void testQueryCommandHandler() {
    DbService hot = cluster.getService("hive_on_tez1");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hot);
    // Fetched under a different name but cast to the same Hive3ReplicationCommand type; the
    // accepted operations are the mirror image of testCrudCommandHandler.
    Hive3ReplicationCommand query = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationQueryCommand");
    assertConstructWork(query, hot, mkArgs(ALTER_SCHEDULE), false);
    assertConstructWork(query, hot, mkArgs(CREATE_SCHEDULE), false);
    assertConstructWork(query, hot, mkArgs(DELETE_SCHEDULE), false);
    assertConstructWork(query, hot, mkArgs(EXECUTE_SCHEDULE), false);
    assertConstructWork(query, hot, mkArgs(QUERY_SCHEDULED_QUERIES), true);
    assertConstructWork(query, hot, mkArgs(QUERY_SCHEDULED_EXECUTIONS), true);
    assertConstructWork(query, hot, mkArgs(QUERY_REPLICATION_METRICS), true);
  }

  /**
   * Without a source reference, creating a schedule is only accepted when
   * change management is enabled on the Hive service.
   */
  @Test
  public void testCMReplNotEnabled() {
    DbService hot = cluster.getService("hive_on_tez1");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hot);
    DbService service = cluster.getService("hive1");
    // Overrides the "true" answer from createCluster; each later when() call replaces the previous
    // answer for the same key.
    Mockito.when(service.getConfigValue(HiveParams.HIVE_REPL_CM_ENABLED.getTemplateName())).thenReturn("false");
    Hive3ReplicationCommand crud = (Hive3ReplicationCommand) sh.getServiceCommand("Hive3ReplicationCommand");
    Hive3ReplicationCmdArgs args = mkArgs(CREATE_SCHEDULE);
    // With the source reference removed, the change-management setting decides the outcome, as the
    // three calls below show.
    args.setSourceRef(null);
    assertConstructWork(crud, hot, args, false);
    // A missing value (null) must be rejected the same way as "false".
    Mockito.when(service.getConfigValue(HiveParams.HIVE_REPL_CM_ENABLED.getTemplateName())).thenReturn(null);
    assertConstructWork(crud, hot, args, false);
    // Only the "true" answer lets the same args object through.
    Mockito.when(service.getConfigValue(HiveParams.HIVE_REPL_CM_ENABLED.getTemplateName())).thenReturn("true");
    assertConstructWork(crud, hot, args, true);
  }

  /**
   * Builds a fresh argument object per call with a non-null source reference, source peer, cluster
   * and service names, and an empty policy option map, so only the operation differs between
   * calls; the service name concatenates to "HIVE_ON_TEZ-1".
   */
  private Hive3ReplicationCmdArgs mkArgs(HiveReplOperations op) {
    Hive3ReplicationCmdArgs args = new Hive3ReplicationCmdArgs();
    args.setHiveOp(op);
    args.setSourceRef(new Hive3ClusterRef());
    args.setSourceClusterPeerName("source");
    args.setSourceClusterName("Cluster 1");
    args.setSourceClusterServiceName("HIVE_ON_TEZ-" + 1);
    args.setPolicyOptions(Maps.<String, String>newHashMap());
    return args;
  }

  /**
   * Passes when success is true and constructWork returns normally, or when success is false and
   * it throws IllegalStateException; any other exception type escapes and fails the test.
   */
  private void assertConstructWork(Hive3ReplicationCommand cmd, DbService service, Hive3ReplicationCmdArgs args,
                                   boolean success) {
    boolean caughtException = false;
    try {
      cmd.constructWork(service, args);
    } catch (IllegalStateException e) {
      caughtException = true;
    }
    String msg = String.format("Exception should %shave been thrown", success ? "not " : "");
    Assert.assertEquals(msg, success, !caughtException);
  }
}
