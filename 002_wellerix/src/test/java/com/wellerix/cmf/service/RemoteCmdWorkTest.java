/*
 * Tests RemoteCmdWork, which runs a command through an ExportTask and is polled by update. Class
 * setup replaces the ScmDAOFactory singleton with a spy initialised with sdp, and class teardown
 * puts the saved factory back. testRemoteStart spies the work so that submitExportTask returns a
 * mock task. It then calls doWork and update repeatedly, changing the task's stubs between calls
 * to go through the waiting, finished and failed cases. The other tests check the I18n keys and
 * how result URLs are rewritten to the peer's host. Each test works in its own entity-manager
 * transaction, which is rolled back.
 */
package com.wellerix.cmf.service;

import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKeyTestHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test for RemoteCmdWork class.
 */
public class RemoteCmdWorkTest extends AbstractServiceTest {

  /**
   * A marker object that no factory can equal; because of it, a null singleton saved in setup is
   * still restored in teardown.
   */
  private static final Object NOT_SET = new Object();
  private static Object savedScmDaoFactory = NOT_SET;

  @BeforeClass
  public static void setupRemoteCmdWorkTest() {
    savedScmDaoFactory = ScmDAOFactory.getSingleton();
    // The spy wraps the real singleton and is initialised before it is installed for the tests.
    ScmDAOFactory daoFactory = Mockito.spy((ScmDAOFactory)savedScmDaoFactory);
    daoFactory.initialize(sdp);
    ScmDAOFactory.setSingletonForTesting(daoFactory);
  }

  @AfterClass
  public static void tearDownRemoteCmdWorkTest() {
    // Restore the original DAO factory singleton
    if (savedScmDaoFactory != NOT_SET) {
      ScmDAOFactory.setSingletonForTesting((ScmDAOFactory)savedScmDaoFactory);
      savedScmDaoFactory = NOT_SET;
    }
  }

  @After
  public void cleanUp() {
    // After each test the database is cleared and the mocked context is removed.
    cleanDatabase();
    AbstractCdhContextTest.unmockContext();
  }

  /**
   * Create a mock RemoteCmdWork that returns the given mock ExportTask.
   */
  @SuppressWarnings("unchecked")
  private RemoteCmdWork createMockRemoteWork(RemoteCmdWork.ExportTask mockTask) {
    // "peer1" matches the name of the DbCmPeer that testRemoteStart persists.
    RemoteCmdWork work = Mockito.spy(new RemoteCmdWork("peer1", "", null));
    // doReturn is used because on a spy, when(...) would run the real submitExportTask while the
    // stub is being set up.
    Mockito.doReturn(mockTask).when(work)
      .submitExportTask(Mockito.any(String.class), Mockito.any(String.class), Mockito.any(String.class),
        Mockito.anyString(), Mockito.anyString(), Mockito.any(CmdArgs.class), Mockito.any(Long.class),
        Mockito.any(Boolean.class));
    // Callers reuse one mock task across several works and re-stub its state before each call.
    return work;
  }

  @Test
  public void testRemoteStart() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      // initialize mock objects that will be used by RemoteCmdWork
      DbCmPeer peer = new DbCmPeer("peer1", "http://does_not_exist", "admin",
          "admin", CmPeerType.REPLICATION, true);
      cmfEM.persistCmPeer(peer);
      DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
      cmfEM.persistCommand(cmd);
      // The context is spied so that getCommandId returns the id of the command persisted above.
      CmdWorkCtx ctx = Mockito.spy(CmdWorkCtx.of(null, sdp, cmfEM));
      Mockito.doReturn(cmd.getId()).when(ctx).getCommandId();

      RemoteCmdWork.ExportTask mockTask = Mockito.mock(RemoteCmdWork.ExportTask.class);

      // omit running thread
      Mockito.doNothing().when(mockTask).run();

      RemoteCmdWork work = createMockRemoteWork(mockTask);

      // start
      work.doWork(ctx);

      // "remote" command is still starting
      Mockito.when(mockTask.isRunning()).thenReturn(false);
      Mockito.when(mockTask.getOutput()).thenReturn(null);
      Mockito.when(mockTask.getRemoteCmdId()).thenReturn(1L);

      WorkOutput output1 = work.update(ctx);
      Assert.assertTrue(output1.inWait());

      // "remote" command is still running
      Mockito.when(mockTask.isRunning()).thenReturn(true);
      output1 = work.update(ctx);
      Assert.assertTrue(output1.inWait());

      // "remote" command is stopped but has no output yet, so keep waiting
      Mockito.when(mockTask.isRunning()).thenReturn(false);
      output1 = work.update(ctx);
      Assert.assertTrue(output1.inWait());

      // command has finished, we should get the output
      WorkOutput mockOutput = Mockito.mock(WorkOutput.class);
      Mockito.when(mockTask.isRunning()).thenReturn(false);
      Mockito.when(mockTask.getOutput()).thenReturn(mockOutput);
      output1 = work.update(ctx);
      // Once the task has output, update returns that exact object.
      Assert.assertEquals(mockOutput, output1);

      // now start again...
      work = createMockRemoteWork(mockTask);
      Mockito.when(mockTask.isRunning()).thenReturn(false);
      Mockito.when(mockTask.getOutput()).thenReturn(mockOutput);
      Mockito.when(mockTask.getRemoteCmdId()).thenReturn(1L);

      work.doWork(ctx);
      output1 = work.update(ctx);
      // now the remote task seems to be done, we expect success.
      Assert.assertEquals(mockOutput, output1);

      // remote working thread crashed and no remote cmd
      work = createMockRemoteWork(mockTask);
      Mockito.when(mockTask.isRunning()).thenReturn(true);
      Mockito.when(mockTask.getOutput()).thenReturn(null);

      work.doWork(ctx);
      output1 = work.update(ctx);
      // With the task running and no output, update returns the work itself.
      Assert.assertEquals(work, output1);
      // TASKS is a static map keyed by workId; removing the entry makes the work lose its task.
      RemoteCmdWork.TASKS.remove(work.workId);
      // remote thread did not start -> failure
      output1 = work.update(ctx);
      Assert.assertEquals(WorkOutputType.FAILURE, output1.getType());

      // remote working thread crashed
      work = createMockRemoteWork(mockTask);
      Mockito.when(mockTask.isRunning()).thenReturn(false);
      Mockito.when(mockTask.getOutput()).thenReturn(null);
      Mockito.when(mockTask.getRemoteCmdId()).thenReturn(1L);

      work.doWork(ctx);
      output1 = work.update(ctx);
      Assert.assertEquals(work, output1);
      // The task entry is removed again, but this time the remote command id is still stubbed as
      // 1.
      RemoteCmdWork.TASKS.remove(work.workId);
      // Thread died -> but we have remote command Id...
      output1 = work.update(ctx);
      // With the task gone but a remote id known, the work keeps returning itself.
      Assert.assertEquals(work, output1);
      // ...and this remote command has ended.
      Mockito.when(mockTask.isRunning()).thenReturn(false);
      Mockito.when(mockTask.getOutput()).thenReturn(mockOutput);
      output1 = work.update(ctx);
      // Once the remote command reports output, update returns it even though the local task entry
      // is gone.
      Assert.assertEquals(mockOutput, output1);

    } finally {
      // Rolling back discards the peer and command persisted for this test.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testI18nKeys() {
    I18nKeyTestHelper.test(RemoteCmdWork.I18nKeys.values());
  }

  @Test
  public void testReplaceResultUrlWithPeerUrl() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // The peer URL uses port 8443, but the result URL keeps its own port.
      RemoteCmdWork.ExportTask exportTask = new RemoteCmdWork.ExportTask(
            "http://peer-host-url:8443",
            "peerUser",
            "peerPassword",
            "urlToInvoke",
            "successMsg",
            null,
            "resultPath",
            1L,
            false);
      String resultUrl = "http://source-cm-url:7180/result/download";
      String expectedUrl = "http://peer-host-url:7180/result/download";
      // Only the host changes: "source-cm-url:7180/result/download" becomes
      // "peer-host-url:7180/result/download".
      String updatedUrl = exportTask.replaceResultUrlWithPeerUrl(resultUrl);
      Assert.assertEquals(expectedUrl, updatedUrl);

      exportTask = new RemoteCmdWork.ExportTask(
            "http://10.20.30.40:8443",
            "peerUser",
            "peerPassword",
            "urlToInvoke",
            "successMsg",
            null,
            "resultPath",
            1L,
            false);
      String resultUrl1 = "http://source-cm-url:7180/result/download1";
      // A peer given as an IP address is substituted the same way, and the path suffix "download1"
      // is kept.
      expectedUrl = "http://10.20.30.40:7180/result/download1";
      updatedUrl = exportTask.replaceResultUrlWithPeerUrl(resultUrl1);
      Assert.assertEquals(expectedUrl, updatedUrl);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
