/*
 * Tests building the work of the NameNode monitor-offline role command, and the JSON round trip of
 * its work object. setupCluster builds a four-host HDFS mock cluster with the NameNode and a
 * DataNode on host1 and one DataNode on each other host. It then fetches the command through the
 * service and role handlers. checkConstructedWork reads both fields, so each test that builds work
 * must call setupCluster first. testBasic passes one DataNode id and compares the result against a
 * JSON fixture, while testSerializeDeserialize needs no cluster.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeMonitorOfflineCmdWork;
import com.wellerix.cmf.service.hdfs.NameNodeMonitorOfflineCommand;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests NameNode's Monitor Offline Command.
 */
public class NameNodeMonitorOfflineCommandTest
    extends CmdWorkConstructionBaseTest {
  /**
   * Passed when construction must succeed: an empty set makes checkConstructedWork rethrow any
   * CmdWorkCreationException instead of comparing messages.
   */
  private static final Set<I18nKey> NO_ERRORS = ImmutableSet.of();

  private MockTestCluster cluster;
  private NameNodeMonitorOfflineCommand monitorCommand;

  /**
   * Sets up the service and role handler commands for testing.
   */
  private void setupCluster() {
    // Uses the version constant that HdfsServiceHandler names for the offline command, so the
    // command can be looked up below.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(HdfsServiceHandler.OFFLINE_CMD_SINCE_5_11)
        .services("HDFS")
        .hostCount(4)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .build();

    ServiceHandler sh = shr.get(cluster.getService("hdfs1"));
    RoleHandler rh = sh.getRoleHandler(MockTestCluster.NN_RT);
    // The lookup is by command name; if another type were registered under that name the cast
    // would throw ClassCastException here.
    monitorCommand =
        (NameNodeMonitorOfflineCommand) rh.getRoleCommand(
            "NameNodeMonitorOffline");
  }

  /**
   * Gets a role id for a DataNode on the given host.
   */
  private String getDnRoleId(MockTestCluster cluster, String hostKey) {
    DbRole dn = cluster.getRole("hdfs1", hostKey, MockTestCluster.DN_RT);
    // SvcCmdArgs takes strings, so a DataNode with id 7 is passed as "7".
    return String.valueOf(dn.getId());
  }

  private DbRole getNN(MockTestCluster cluster) {
    // Relies on setupCluster placing the only NameNode on host1.
    return cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
  }

  /**
   * Attempts to construct a single work for the given command arguments.
   * @param fixtureName the work is checked to match the fixture with the
   * given file name.
   * @param expectedErrors if not empty, then expects an
   * {@link CmdWorkCreationException} with the given messages.
   */
  private void checkConstructedWork(
      SvcCmdArgs args,
      Collection<I18nKey> expectedErrors,
      String fixtureName)
      throws IOException {
    try {
      DbRole nn = getNN(cluster);
      // The NameNode role is the command's target and args carry the DataNode ids.
      CmdWork work = monitorCommand.constructWork(nn, args);
      // Once construction succeeds a fixture name is required, so a null fixture fails here rather
      // than inside the comparison.
      Assert.assertNotNull(fixtureName);
      testCmdWorkConstruction(work, fixtureName);
    } catch (CmdWorkCreationException e) {
      // With no expected errors, any construction failure is a real test failure and propagates
      // with its messages.
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      // Both sides are reduced to message ids through TestUtils before comparing.
      Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors),
          TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }

  @Test
  public void testBasic() throws IOException {
    setupCluster();
    checkConstructedWork(SvcCmdArgs.of(new String[]{getDnRoleId(cluster, "host4")}),
        NO_ERRORS, "offline-command-basic.json");
  }

  @Test
  public void testSerializeDeserialize() throws IOException {
    // Per the assertions below, the first argument is the role id and the second the slave id.
    NameNodeMonitorOfflineCmdWork work = NameNodeMonitorOfflineCmdWork.of(100L, 200L);
    // Round trip through JSON: 100 must come back as the role id and 200 as the slave id.
    String s = JsonUtil2.valueAsString(work);
    NameNodeMonitorOfflineCmdWork work2 =
        JsonUtil2.valueFromString(NameNodeMonitorOfflineCmdWork.class, s);
    Assert.assertEquals(100L, work2.getRoleId().longValue());
    Assert.assertEquals(200L, work2.getSlaveId().longValue());
  }
}
