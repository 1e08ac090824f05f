/*
 * Checks that a global command from the version 18 manager resource appears in the active command
 * list. Before each test, two hosts and cluster1 with HDFS service hdfs1 are created, and the
 * database is wiped after each test.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.v1.impl.CommandsResourceTest;
import com.wellerix.api.v18.ClouderaManagerResourceV18;
import com.wellerix.api.v43.impl.RootResourceV43Impl;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClouderaManagerResourceV18Test extends ApiBaseTest {

  @Before
  public void setupCluster() {
    RootResourceV43Impl rootV18 = getRootProxy().getRootV18();
    ApiTestUtils.createHost(rootV18, "host1", "1.1.1.1");
    ApiTestUtils.createHost(rootV18, "host2", "1.1.1.2");
    ApiCluster cluster = ApiTestUtils.createCluster(rootV18, "cluster1", ApiClusterVersion.CDH5);
    ApiTestUtils.createService(rootV18, cluster, "hdfs1", "HDFS");
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testGlobalCommand() {
    // Create an global command and make sure commands listing works.
    ApiCommand cmd = getClouderaManagerResource().deleteCredentialsCommand("all");
    // Here the delete credentials command takes an argument. If the command is still running, it
    // must be the only active command and is aborted, and the returned aborted command is the one
    // that gets checked.
    if (cmd.isActive()) {
      ApiCommandList commands = getClouderaManagerResource().listActiveCommands(DataView.FULL);
      Assert.assertEquals(1L, commands.getCommands().size());

      cmd = getRootProxy().getRootV18().getCommandsResource().abortCommand(cmd.getId());
    }
    CommandsResourceTest.checkCommand(cmd, false);
  }

  private ClouderaManagerResourceV18 getClouderaManagerResource() {
    return getRootProxy().getRootV18().getClouderaManagerResource();
  }
}
