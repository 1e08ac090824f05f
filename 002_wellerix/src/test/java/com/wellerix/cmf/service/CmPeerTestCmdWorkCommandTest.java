/*
 * Tests the command that probes a replication CM peer. Each test creates a peer record that points
 * either at a locally started API test server or at a port where nothing listens. It then executes
 * the work command, drives it through one update, and checks the final success and active flags. A
 * second run against the live server is aborted instead, to confirm that abort ends the command
 * without success. Each test body runs inside runInTransaction, with checked exceptions wrapped in
 * RuntimeException; a separate test checks both I18nKeys enums with the shared helper.
 */
package com.wellerix.cmf.service;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.test.ApiTestServer;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Assert;
import org.junit.Test;

public class CmPeerTestCmdWorkCommandTest extends ApiBaseTest {
  /**
   * Static counter appended to peer names so that each peer created in the same JVM gets a
   * distinct name, e.g. cm-peer-test-cmd-0, then cm-peer-test-cmd-1.
   */
  private static int ID = 0;

  private static final String USER = "admin";
  private static final String PASSWORD = "admin";

  private DbCmPeer createPeer(CmfEntityManager em, String url) {
    // Every peer is of REPLICATION type and uses the admin credentials, with the trailing boolean
    // passed as true.
    return om.createCmPeer(em, new DbCmPeer("cm-peer-test-cmd-" + ID++, url, USER, PASSWORD,
        CmPeerType.REPLICATION, true));
  }

  private void executeTest(DbCmPeer peer, CmfEntityManager em,
      boolean success) throws Exception {
    CmPeerTestCmdWorkCommand testCmd = new CmPeerTestCmdWorkCommand(sdp);
    // Execute a command to test against the CM peer
    DbCommand dbCmd = testCmd.execute(DbNull.INSTANCE,
        BasicCmdArgs.of(peer.getName(), peer.getType().toString()), null);
    // execute must hand back a command that is still running; the outcome is only settled by the
    // update call that follows.
    Assert.assertTrue(dbCmd.isActive());
    // One update step with the test's entity manager is expected to finish the command, so check
    // then requires it to be inactive, with success matching the expected outcome.
    testCmd.update(em, dbCmd);

    check(dbCmd, false, success);
  }

  private void testValidPeerImpl(CmfEntityManager em) throws Exception {
    ApiTestServer server = new ApiTestServer(
        currentUserMgr, fm, ctx);
    server.start();

    try {
      DbCmPeer peer = createPeer(em, server.getUrl());
      executeTest(peer, em, true);

      // aborting the cmd ends it without success
      CmPeerTestCmdWorkCommand testCmd = new CmPeerTestCmdWorkCommand(sdp);
      DbCommand dbCmd = testCmd.execute(DbNull.INSTANCE, BasicCmdArgs.of(peer.getName(), peer.getType().toString()),
          null);
      Assert.assertTrue(dbCmd.isActive());
      // Aborting the still-active command should leave it inactive and unsuccessful, which check
      // asserts next.
      testCmd.abort(dbCmd);
      check(dbCmd, false, false);
    } finally {
      // Stopping in finally frees the server's port even when an assertion above fails.
      server.stop();
    }
  }

  @Test
  public void testValidPeer() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          testValidPeerImpl(cmfEM);
        } catch(RuntimeException re) {
          throw re;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  private void testConnectionErrorImpl(CmfEntityManager em,
      final String url) throws Exception {
    DbCmPeer peer = createPeer(em, url);
    executeTest(peer, em, false);
  }

  @Test
  public void testConnectionError() throws IOException {
    // Binding to port 0 lets the OS pick a free port; closing the socket right after leaves a URL
    // on which nothing listens, so the peer test should fail to connect.
    final ServerSocket serverSocket = new ServerSocket(0);
    final String url = "http://localhost:" + serverSocket.getLocalPort();
    serverSocket.close();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          testConnectionErrorImpl(cmfEM, url);
        } catch(RuntimeException re) {
          throw re;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testI18nKeys() {
    I18nKeyTestHelper.test(CmPeerTestCmdWorkCommand.I18nKeys.values());
    I18nKeyTestHelper.test(CmPeerTestCmdWork.I18nKeys.values());
  }

  protected void check(DbCommand cmd, boolean active, boolean success) {
    // The command's result message is passed as the assertion message, so a failure shows why the
    // command ended the way it did.
    Assert.assertEquals(cmd.getResultMessage(), success, cmd.isSuccess());
    Assert.assertEquals(cmd.getResultMessage(), active, cmd.isActive());
  }
}
