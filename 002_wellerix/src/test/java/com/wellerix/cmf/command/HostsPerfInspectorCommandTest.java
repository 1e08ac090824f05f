/*
 * Checks how the cluster-wide performance inspector command validates its source and target host
 * lists, launched by name through om.executeGlobalCmd with HostsPerfInspectorCmdArgs. Each test
 * runs in a rollback transaction, usually after setupHosts creates four hosts. It then either
 * expects the command to be active or expects it to fail with an exact result message. The
 * messages fix the wording for duplicates within a list, names not found, names shared by both
 * lists and empty lists, so changing any of them in the command means changing these assertions.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableList;

import org.junit.Assert;
import org.junit.Test;

public class HostsPerfInspectorCommandTest extends BaseTest {

  /**
   * Ping arguments used by every test. JUnit builds a new test instance per method, so each test
   * gets its own value, and none of these tests varies it.
   */
  private PerfInspectorPingArgs pingArgs = PerfInspectorPingArgs.of(10, 10, 56);

  @Test
  public void testCorrectArgs() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h0", "h1"),
              ImmutableList.<String>of("h2", "h3"),
              pingArgs);
          // Disjoint source and target lists of existing hosts pass validation, so the command
          // starts and stays active.
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector",cmdArgs);
          Assert.assertTrue(cmd.isActive());
        }
      });
  }

  @Test
  public void testDuplicateSourceHosts() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h1", "h1"),
              ImmutableList.<String>of("h3", "h4"),
              pingArgs);
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector", cmdArgs);
          Assert.assertFalse(cmd.isSuccess());
          // A repeated name is reported once, so h1 given twice appears a single time in the
          // message.
          Assert.assertEquals("Duplicate host(s) h1 found in source host list.", cmd.getResultMessage());
        }
      }
    );
  }

  @Test
  public void testDuplicateTargetHosts() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h1", "h2"),
              ImmutableList.<String>of("h3", "h3"),
              pingArgs);
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector", cmdArgs);
          Assert.assertFalse(cmd.isSuccess());
          // The same duplicate check applies to the target list, and the message names that list.
          Assert.assertEquals("Duplicate host(s) h3 found in target host list.", cmd.getResultMessage());
        }
      }
    );
  }

  @Test
  public void testSourceHostsNotFound() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h1", "h5"),
              ImmutableList.<String>of("h3", "h4"),
              pingArgs);
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector", cmdArgs);
          Assert.assertFalse(cmd.isSuccess());
          // Only the missing name h5 is listed; h1 is found among the hosts created above and is
          // left out of the message.
          Assert.assertEquals("Host(s) h5 specified in source host list not found.", cmd.getResultMessage());
        }
      }
    );
  }

  @Test
  public void testTargetHostsNotFound() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h0", "h1"),
              ImmutableList.<String>of("h3", "h5"),
              pingArgs);
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector", cmdArgs);
          Assert.assertFalse(cmd.isSuccess());
          // Missing target names are reported the same way, with the target list named.
          Assert.assertEquals("Host(s) h5 specified in target host list not found.", cmd.getResultMessage());
        }
      }
    );
  }

  @Test
  public void testDuplicateHostsAcrossSourceAndTargetLists() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h0", "h1"),
              ImmutableList.<String>of("h0", "h1"),
              pingArgs);
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector", cmdArgs);
          Assert.assertFalse(cmd.isSuccess());
          // When the lists overlap, every shared name is joined with a comma and a space, here h0,
          // h1. The names are followed by the rule that the two lists must be mutually exclusive.
          Assert.assertEquals("Hosts h0, h1 were specified in both source " +
                              "and target lists. Hosts specified in source and target " +
                              "host lists must be mutually exclusive.", cmd.getResultMessage());
        }
      }
    );
  }

  @Test
  public void testSourceHostListEmpty() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of(),
              ImmutableList.<String>of("h2", "h3"),
              pingArgs);
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector", cmdArgs);
          // An empty source list fails both checks: the command is not successful and is no longer
          // active, so it ends without running.
          Assert.assertFalse(cmd.isSuccess());
          Assert.assertFalse(cmd.isActive());
          Assert.assertEquals("No host specified in source host list.", cmd.getResultMessage());
        }
      }
    );
  }

  @Test
  public void testTargetHostListEmpty() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h0", "h1"),
              ImmutableList.<String>of(),
              pingArgs);
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector", cmdArgs);
          Assert.assertFalse(cmd.isSuccess());
          // Mirrors the empty source case for the target list.
          Assert.assertFalse(cmd.isActive());
          Assert.assertEquals("No host specified in target host list.", cmd.getResultMessage());
        }
      }
    );
  }

  @Test
  public void testNoHost() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          HostsPerfInspectorCmdArgs cmdArgs = HostsPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h0", "h1"),
              ImmutableList.<String>of("h2", "h3"),
              pingArgs);
          // No hosts are set up here, so none of the names resolve. The expected message covers
          // only the source list, so the source failure is what this command reports when both
          // lists are unknown.
          DbCommand cmd =  om.executeGlobalCmd(cmfEM, "HostsPerfInspector", cmdArgs);
          Assert.assertFalse(cmd.isSuccess());
          Assert.assertFalse(cmd.isActive());
          Assert.assertEquals("Host(s) h0, h1 specified in source host " +
                              "list not found.", cmd.getResultMessage());
        }
      }
    );
  }
}
