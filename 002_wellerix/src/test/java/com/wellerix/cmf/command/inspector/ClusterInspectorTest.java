/*
 * Checks that running the cluster inspector command on a cluster yields a parent command named
 * "ClusterInspector" whose children are "clusterHostInspector" commands for that cluster's hosts.
 * setupEnv builds two clusters with two hosts each before every test. The test then runs the
 * command on each cluster in turn, with the DEFAULT inspection and null as the last argument, and
 * checks the children of each run.
 */
package com.wellerix.cmf.command.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.inspector.Inspection.Inspections;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.cmf.MockBaseTest;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class ClusterInspectorTest extends MockBaseTest {
  private DbCluster cluster1;
  private DbCluster cluster2;

  /**
   * Runs before each test, so both clusters and their hosts are built anew every time.
   */
  @Before
  public void setupEnv() {
    cluster1 = super.createCluster(1L, "cdh4", 4L);
    cluster2 = super.createCluster(2L, "cdh5", 5L);

    cluster1.addHost(super.createHost(1L, "host-11", "foo", cluster1));
    cluster1.addHost(super.createHost(1L, "host-12", "bar", cluster1));

    cluster2.addHost(super.createHost(1L, "host-21", "foo2", cluster2));
    cluster2.addHost(super.createHost(1L, "host-22", "bar2", cluster2));
  }

  @Test
  public void testClusterInspectorCommandLaunchSanity() throws Exception {

    DbCommand dbc = new ClusterInspectorCommand(sdp)
        .execute(
            cluster1,
            BasicCmdArgs.of(Inspections.DEFAULT.name()),
            null);

    assertTrue(dbc.getName().equals("ClusterInspector"));
    Set<DbCommand> childCommands = dbc.getChildren();
    // The child count must match the two hosts added to cluster1.
    assertEquals(2, childCommands.size());

    for (DbCommand childCommand: childCommands) {
      String hostName = childCommand.getHost().getName();
      // Children come from a Set, so their order is not checked, only that each name belongs to
      // cluster1's hosts.
      assertTrue(hostName.equals("foo") || hostName.equals("bar"));
      assertTrue(childCommand.getName().equals("clusterHostInspector"));
    }

    // A second run on cluster2 checks that its children name only cluster2's hosts.
    dbc = new ClusterInspectorCommand(sdp)
        .execute(
            cluster2,
            BasicCmdArgs.of(Inspections.DEFAULT.name()),
            null);

    childCommands = dbc.getChildren();
    assertEquals(2, childCommands.size());

    for (DbCommand childCommand: childCommands) {
      String hostName = childCommand.getHost().getName();
      assertTrue(hostName.equals("foo2") || hostName.equals("bar2"));
      assertTrue(childCommand.getName().equals("clusterHostInspector"));
    }

  }

}
