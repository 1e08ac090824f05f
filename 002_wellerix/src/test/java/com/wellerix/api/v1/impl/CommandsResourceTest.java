/*
 * Checks command objects returned by the API: a shared assertion helper, the absence of the
 * cluster reference in v1 commands, hidden commands staying out of the active list, and JSON
 * serialization of a command.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.io.ByteArrayOutputStream;

import org.junit.Assert;
import org.junit.Test;

public class CommandsResourceTest extends ApiBaseTest {
  /**
   * Used by other test classes too. It requires the command to have finished and its success flag
   * to equal isSuccess. Because the parameter is a Boolean, a caller can pass null to require that
   * no success value is set.
   */
  public static void checkCommand(ApiCommand cmd, Boolean isSuccess) {
    Assert.assertFalse(cmd.isActive());
    Assert.assertEquals(isSuccess, cmd.getSuccess());
  }

  @Test
  public void testCommandV1Fields() {
    ClustersResource clustersResource = getRootProxy().getRootV1().getClustersResource();
    ApiCluster cluster = new ApiCluster();
    cluster.setName("foo");
    cluster.setVersion(getOldestSupportedVersion());
    ApiClusterList list = new ApiClusterList();
    list.add(cluster);
    clustersResource.createClusters(list);

    ApiCommand commandV1 = clustersResource.restartCommand(cluster.getName());
    // Restarting through the v1 clusters resource must give a command with no cluster reference,
    // since that field is not part of v1.
    Assert.assertNull("clusterRef is not in v1", commandV1.getClusterRef());
  }

  @Test
  public void testHiddenCommandsAreHidden() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Starts a global command inside a transaction, using the server handle from the base
        // class.
        shr.executeGlobalCommand("ProcessStalenessCheckCommand",
                BasicCmdArgs.of());
      }
    });

    ApiCommandList commands = getRootProxy().getRootV1().getClouderaManagerResource()
            .listActiveCommands(DataView.SUMMARY);
    // An empty list shows that the command just started is left out of the active listing.
    Assert.assertTrue(commands.getCommands().isEmpty());
  }

  @Test
  public void testApiCommandJsonSerialization() throws Exception {
    // Uses the v14 root rather than v1 for this serialization check.
    ClustersResource clustersResource = getRootProxy().getRootV14().getClustersResource();
    ApiCluster cluster = new ApiCluster();
    cluster.setName("bar");
    cluster.setVersion(getOldestSupportedVersion());
    ApiClusterList list = new ApiClusterList();
    list.add(cluster);
    clustersResource.createClusters(list);

    ApiCommand command = clustersResource.restartCommand(cluster.getName());
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    JsonUtil2.createObjectMapper().writeValue(bout, command);
    // Only checks that some bytes were written; if the mapper throws, the test fails through the
    // declared Exception.
    Assert.assertTrue(bout.toByteArray().length > 0);

  }
}
