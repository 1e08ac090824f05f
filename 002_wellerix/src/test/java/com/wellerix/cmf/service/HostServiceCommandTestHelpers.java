/*
 * Test helpers for host and service command tests. createMultipleClusters scripts two clusters,
 * four hosts, their service roles, service-to-service configs and a management service through CLI
 * commands. runCommandToCompletion drives a command handler one update at a time and finishes each
 * active child successfully. It also checks that each update adds exactly one child, explained by
 * a new skip, a newly counted Start or Stop success, or a single active child.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.model.Enums.CommandState.FINISHED;
import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.Set;

import javax.persistence.EntityManagerFactory;

public class HostServiceCommandTestHelpers {

  /** Creates multiple clusters. */
  public static void createMultipleClusters(EntityManagerFactory emf,
                                            ServiceDataProvider sdp) {
    // h1 and h2 go to cluster1 and h3 and h4 to cluster2; the MGMT service, created with no
    // cluster argument, places roles on all four hosts.
    TestUtils.interpretCli(
        sdp,
        // Create the first cluster.
        newArrayList(
            // Cluster.
            "createcluster cluster1 5",
            // Hosts.
            "createhost h1 h1 1.1.1.1 /default", "createhost h2 h2 2.2.2.2 /default",
            // ZooKeeper.
            "createservice zk1 ZOOKEEPER cluster1", "createrole zks1 zk1 h1 SERVER",
            // HDFS.
            "createservice hdfs1 HDFS cluster1", "createrole nn1 hdfs1 h1 NAMENODE",
            "createrole snn1 hdfs1 h2 SECONDARYNAMENODE",
            "createrole dn1 hdfs1 h1 DATANODE", "createrole dn2 hdfs1 h2 DATANODE",
            // MapReduce.
            "createservice mr1 MAPREDUCE cluster1", "createrole jt1 mr1 h1 JOBTRACKER",
            "createrole tt1 mr1 h1 TASKTRACKER", "createrole tt2 mr1 h2 TASKTRACKER",
            // Oozie.
            "createservice oozie1 OOZIE cluster1", "createrole os1 oozie1 h2 OOZIE_SERVER",
            // Hive.
            "createservice hive1 HIVE cluster1",
            "createrole hm1 hive1 h1 HIVEMETASTORE",
            "createrole hg1 hive1 h1 GATEWAY", "createrole hg2 hive1 h2 GATEWAY",
            // Hue.
            "createservice hue1 HUE cluster1", "createrole hs1 hue1 h2 HUE_SERVER",

            // Service to service.
            // ZooKeeper to HDFS.
            "createconfig zookeeper_service zk1 hdfs1",
            // HDFS to MapReduce.
            "createconfig hdfs_service hdfs1 mr1",
            // Oozie to MapReduce.
            "createconfig mapreduce_yarn_service mr1 oozie1",
            // Hive to MapReduce.
            "createconfig mapreduce_yarn_service mr1 hive1",
            // Hive to Hue.
            "createconfig hive_service hive1 hue1",
            "createconfig hms_service hive1 hue1",
            // Oozie to Hue.
            "createconfig oozie_service oozie1 hue1",
            // HDFS to Hue.
            "createconfig hue_webhdfs nn1 hue1",

            // Create the second cluster.
            "createcluster cluster2 5",
            // Host.
            "createhost h3 h3 3.3.3.3 /default",  "createhost h4 h4 4.4.4.4 /default",
            // ZooKeeper.
            "createservice zk2 ZOOKEEPER cluster2", "createrole zks1_2 zk2 h3 SERVER",
            // HDFS.
            "createservice hdfs2 HDFS cluster2", "createrole nn1_2 hdfs2 h3 NAMENODE",
            "createrole snn2 hdfs2 h4 SECONDARYNAMENODE",
            "createrole dn1_2 hdfs2 h3 DATANODE", "createrole dn2_2 hdfs2 h4 DATANODE",
            // HBase.
            "createservice hbase2 HBASE cluster2", "createrole m1_2 hbase2 h3 MASTER",
            "createrole rs1_2 hbase2 h3 REGIONSERVER",
            "createrole rs2_2 hbase2 h4 REGIONSERVER",

            // ZooKeeper to HDFS.
            "createconfig zookeeper_service zk2 hdfs2",
            // ZooKeeper to HBase.
            "createconfig zookeeper_service zk2 hbase2",
            // HDFS to HBase.
            "createconfig hdfs_service hdfs2 hbase2",

            // Management.
            "createservice mgmt1 MGMT",
            "createrole smon1 mgmt1 h1 SERVICEMONITOR",
            "createrole amon1 mgmt1 h2 ACTIVITYMONITOR",
            "createrole rman1 mgmt1 h3 REPORTSMANAGER",
            "createrole hmon1 mgmt1 h4 HOSTMONITOR",
            "createrole eserv1 mgmt1 h1 EVENTSERVER",
            "createrole apub1 mgmt1 h4 ALERTPUBLISHER"));
  }

  /** Runs the passed command, repeatedly calling the appropriate update
   *  method. The update methods are called until the command is no longer
   *  running. Throws an assertion if an error is reported, or if more than
   * the expected number of sub-commands are needed. */
  public static void runCommandToCompletion(ServiceHandlerRegistry shr,
                                             CmfEntityManager em,
                                             DbCommand cmd,
                                             int expectedStepsCount,
                                             String skippedMessage) {
    CommandHandler ch = shr.getCommandHandler(cmd);
    // Counts from the previous pass, so each pass can tell what changed since then.
    int numSkippedInPrevUpdate = 0;
    int bringUpDownSuccessCountInPrevUpdate = 0;
    // After pass i there must be i+1 children, with the parent still active and not yet
    // successful.
    for (int i = 0; i < expectedStepsCount; i++) {
      ch.update(em, cmd);
      assertTrue(cmd.isActive());
      assertFalse(cmd.isSuccess());
      Set<DbCommand> childCmds = cmd.getChildren();
      assertEquals(i + 1, childCmds.size());
      int activeCount = 0;
      int bringUpDownSuccessCount = 0;
      int skippedCount = 0;
      for (DbCommand child : childCmds) {
        // An active child is finished successfully here, so on the next pass it counts as a
        // finished child.
        if (child.isActive()) {
          ++activeCount;
          child.finish(FINISHED, true, "Child success");
        } else {
          // An inactive child whose result message equals skippedMessage counts as skipped.
          // Otherwise a FINISHED child must have succeeded, and one named Stop or Start adds to
          // the bring-up/down count. Inactive children in other states are ignored.
          if (child.getResultMessage().equals(skippedMessage)) {
            ++skippedCount;
          } else if (FINISHED.name().equals(child.getState())) {
            if (!child.isSuccess()) {
              throw new RuntimeException(
                  "Error executing child command: " + child.getResultMessage());
            }
            if (child.getName().equals("Stop")
                || child.getName().equals("Start")) {
              ++bringUpDownSuccessCount;
            }
          }
        }
      }
      assertTrue("Skipped count should never decrease",
                 skippedCount >= numSkippedInPrevUpdate);
      // Example: the first update adds an active Start child, so both counts stay 0 and the
      // single-active branch applies. That child is finished in the same pass, so on the second
      // update it is a finished Start, the count goes from 0 to 1 and the last branch applies.
      if (skippedCount > numSkippedInPrevUpdate) {
        assertEquals("Only one new skipped child process should be found",
            numSkippedInPrevUpdate + 1, skippedCount);
        numSkippedInPrevUpdate = skippedCount;
      } else if (bringUpDownSuccessCount == bringUpDownSuccessCountInPrevUpdate) {
        assertEquals(1, activeCount);
      } else {
        assertEquals(bringUpDownSuccessCountInPrevUpdate + 1,
                     bringUpDownSuccessCount);
        bringUpDownSuccessCountInPrevUpdate = bringUpDownSuccessCount;
      }
    }
    // One update past expectedStepsCount must end the command with success; if it needed more
    // steps it would still be active and this fails.
    ch.update(em, cmd);
    assertFalse("Command should not be active", cmd.isActive());
    assertTrue("Command should be successful", cmd.isSuccess());
  }
}
