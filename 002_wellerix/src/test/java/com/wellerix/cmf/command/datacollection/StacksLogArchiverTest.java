/*
 * Exercises StacksLogArchiver against three hosts whose agent fetches behave differently: one
 * returns content, one fails with 403 and one fails with 502. The test creates the hosts, a
 * cluster, an HDFS service and DATANODE roles through CLI commands. It then registers a heartbeat
 * for each host in the shared HeartbeatStore and builds the archivers inside a rollback
 * transaction. Finally it runs each archive and checks what appears under the stacks subtree of a
 * temporary archive directory, where each host's folder is named from its host name and IP.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.common.ConnectionUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class StacksLogArchiverTest extends BaseTest {

  @After
  public void cleanDB() {
    // Removes the hosts, cluster, service and roles that the test creates through the CLI, so they
    // do not carry into later tests.
    cleanDatabase();
  }

  /**
   * Wrapper class to hold archiver, used because the test needs to set a
   * reference on the archiver inside the {@code runInRollbackTransaction()}
   * method, and Java anonymous classes only allow access to final variables.
   */
  private static class StacksLogArchiverWrapper {
    StacksLogArchiver archiver;
  }

  /**
   * StacksLogArchiver for use in the test.
   */
  private static class TestStacksLogArchiver extends StacksLogArchiver {

    public TestStacksLogArchiver(ServiceDataProvider sdp,
        File archiveDir,
        DbHost host) {
      super(sdp, archiveDir, host);
    }

    /**
     * Replaces the network fetch with canned responses chosen by a substring of the URL. The
     * heartbeats below set each agent URL to the bare host name, so the test depends on that name
     * appearing in the URL the archiver requests. Any other URL throws, which makes an unexpected
     * fetch fail the test.
     */
    @Override
    ConnectionUtils.AgentResponse fetchStacksLog(String url) throws IOException {
      if (url.contains("h1")) {
        return ConnectionUtils.AgentResponse.success(
            new ByteArrayInputStream("test1".getBytes()));
      }
      if (url.contains("h2")) {
        // For a 403 failure the test expects this host to leave no directory at all under stacks.
        return ConnectionUtils.AgentResponse.failure("test2", 403);
      }
      if (url.contains("h3")) {
        // For a 502 failure the test expects a .error file holding this message instead of a log.
        return ConnectionUtils.AgentResponse.failure("test3", 502);
      }
      throw new UnsupportedOperationException();
    }
  }

  @Test
  public void testArchiver() throws Exception {
    // Create a temp directory for the test
    final File archiveDir = com.google.common.io.Files.createTempDir();
    try {

      // Set up hosts and roles
      TestUtils.interpretCli(
          sdp,
          "revisionMessage",
          ImmutableList.of(
              "createhost h1-id h1 1.1.1.1",
              "createhost h2-id h2 1.1.1.2",
              "createhost h3-id h3 1.1.1.3",
              "createcluster cluster1 5",
              "createservice hdfs HDFS cluster1",
              "createrole dn1 hdfs h1-id DATANODE",
              "createrole dn2 hdfs h2-id DATANODE",
              "createrole dn3 hdfs h3-id DATANODE"
          ));

      final StacksLogArchiverWrapper archiverWrapper1 =
          new StacksLogArchiverWrapper();
      final StacksLogArchiverWrapper archiverWrapper2 =
          new StacksLogArchiverWrapper();
      final StacksLogArchiverWrapper archiverWrapper3 =
          new StacksLogArchiverWrapper();

      // Set up heartbeats for each host
      runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {

          DbHost h1 = cmfEM.findHostByHostName("h1");
          DbHost h2 = cmfEM.findHostByHostName("h2");
          DbHost h3 = cmfEM.findHostByHostName("h3");

          {
            DbHostHeartbeat heartbeat = new DbHostHeartbeat();
            HostStatus hostStatus = new HostStatus();
            // The agent URL here is only a marker for the fake fetch above, not a reachable
            // address.
            hostStatus.setAgentUrl("h1");
            heartbeat.setHostStatus(hostStatus);
            // HeartbeatStore is a process-wide singleton, which is why the finally block clears
            // it.
            HeartbeatStore.getInstance().setHostHeartbeat(h1, heartbeat);
          }

          {
            DbHostHeartbeat heartbeat = new DbHostHeartbeat();
            HostStatus hostStatus = new HostStatus();
            hostStatus.setAgentUrl("h2");
            heartbeat.setHostStatus(hostStatus);
            HeartbeatStore.getInstance().setHostHeartbeat(h2, heartbeat);
          }
          {
            DbHostHeartbeat heartbeat = new DbHostHeartbeat();
            HostStatus hostStatus = new HostStatus();
            hostStatus.setAgentUrl("h3");
            heartbeat.setHostStatus(hostStatus);
            HeartbeatStore.getInstance().setHostHeartbeat(h3, heartbeat);
          }

          // The archivers are built while the hosts are loaded in this transaction; archive() runs
          // afterwards, outside it.
          archiverWrapper1.archiver =
              new TestStacksLogArchiver(sdp, archiveDir, h1);
          archiverWrapper2.archiver =
              new TestStacksLogArchiver(sdp, archiveDir, h2);
          archiverWrapper3.archiver =
              new TestStacksLogArchiver(sdp, archiveDir, h3);
        }
      });

      // Collect the logs
      archiverWrapper1.archiver.archive();
      archiverWrapper2.archiver.archive();
      archiverWrapper3.archiver.archive();

      // Check the archived output for each host
      File firstRequest = new File(
          archiveDir.getAbsolutePath()
              + "/stacks/h1-1.1.1.1/DATANODE.h1.stacks.log");
      Assert.assertTrue("Did not find expected archived stacks logs",
          firstRequest.exists());
      String firstReq =
          Files.toString(firstRequest, Charset.forName("UTF-8"));
      // The fetched body "test1" is expected back with a trailing newline added.
      Assert.assertEquals("test1\n", firstReq);

      File secondRequest = new File(
          archiveDir.getAbsolutePath()
              + "/stacks/h2-1.1.1.2/");
      // The 403 case must not create even the host directory.
      Assert.assertFalse("Did not find expected archived stacks logs",
          secondRequest.exists());

      File thirdRequest = new File(
          archiveDir.getAbsolutePath()
              + "/stacks/h3-1.1.1.3/DATANODE.h3.stacks.log.error");
      Assert.assertTrue("Did not find expected archived stacks logs",
          thirdRequest.exists());
      String thirdReq =
          Files.toString(thirdRequest, Charset.forName("UTF-8"));
      // The error file names the role, dn3, and the failure message from the fake, again ending in
      // a newline.
      Assert.assertEquals("Error collecting stacks log for role dn3: test3\n",
          thirdReq);

    } finally {
      // Cleanup runs even when an assertion fails, so neither the temp directory nor the singleton
      // heartbeats outlive this test.
      TestUtils.deleteDirectory(archiveDir);
      HeartbeatStore.getInstance().clear();
    }

  }
}
