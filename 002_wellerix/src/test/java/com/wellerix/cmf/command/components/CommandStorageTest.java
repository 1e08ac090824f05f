/*
 * Tests CommandStorage, which keeps per-command temp files and result files under a library
 * directory. Cleanup is not done at once: the storage registers handlers on the entity manager.
 * The tests capture these handlers with ArgumentCaptor and call them by hand to act out a
 * transaction ending. checkAndRunHandlers plays either a commit (post-commit handler, then close
 * handler) or a rollback (close handler only).
 */
package com.wellerix.cmf.command.components;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.CmfEntityManager.CmfEMEventHandler;
import com.wellerix.cmf.service.CommandUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class CommandStorageTest {

  private CmfEntityManager em;
  private File libDir;
  private CommandStorage storage;

  @Before
  public void setup() throws Exception {
    // A fresh directory per test, removed in cleanup, so files from one test never show up in
    // another.
    libDir = Files.createTempDir();
    storage = new CommandStorage(libDir.getAbsolutePath());
  }

  @After
  public void cleanup() throws Exception {
    FileUtils.deleteDirectory(libDir);
  }

  @Test
  public void testTempFiles() throws Exception {
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);

    DbCommand cmd = CommandUtils.createCommand("foo");
    cmd.setId(1L);

    // getTempFile creates the parent directory but not the file itself.
    File tmp1 = storage.getTempFile(em, cmd, "tmp1");
    Assert.assertTrue(tmp1.getParentFile().isDirectory());
    Assert.assertFalse(tmp1.isFile());

    new FileOutputStream(tmp1).close();

    // Asking again for the same name returns the same path.
    File tmp2 = storage.getTempFile(em, cmd, "tmp1");
    Assert.assertEquals(tmp1.getAbsolutePath(), tmp2.getAbsolutePath());

    ArgumentCaptor<CmfEMEventHandler> closeHandlers =
      ArgumentCaptor.forClass(CmfEMEventHandler.class);
    storage.deleteTempFiles(em, cmd);

    Mockito.verify(em).addCloseHandler(closeHandlers.capture());
    closeHandlers.getValue().handleCmfEmEvent(em);

    Assert.assertFalse(tmp1.getParentFile().isDirectory());
  }

  @Test
  public void testResultFile() throws IOException {
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);

    DbCommand cmd = CommandUtils.createCommand("foo");
    cmd.setId(1L);

    File data = storage.getTempFile(em, cmd, "data");
    FileUtils.write(data, "SOME DATA");

    storage.setCommandResult(em, cmd, "data.txt", "text/plain", data);

    Assert.assertNotNull(cmd.getResultDataPath());
    Assert.assertNotNull(cmd.getResultDataFilename());
    Assert.assertNotNull(cmd.getResultDataMimeType());
    checkAndRunHandlers(em, false);

    Assert.assertFalse(new File(cmd.getResultDataPath()).isFile());
    cmd.setResultDataPath(null);

    FileUtils.write(data, "SOME DATA");
    storage.setCommandResult(em, cmd, "data.txt", "text/plain", data);
    // Acts out a commit: the result survives, and its path keeps the ".txt" extension of the given
    // filename.
    checkAndRunHandlers(em, true);

    Assert.assertNotNull(cmd.getResultDataPath());
    Assert.assertTrue(cmd.getResultDataPath().endsWith(".txt"));

    File result = new File(cmd.getResultDataPath());
    Assert.assertTrue(result.isFile());
    Assert.assertEquals("SOME DATA", FileUtils.readFileToString(result));

    FileUtils.write(data, "SOME OTHER DATA");
    // Rolled back again, so the earlier committed file must stay in place.
    storage.setCommandResult(em, cmd, "data", "text/plain", data);
    checkAndRunHandlers(em, false);

    Assert.assertTrue(result.isFile());

    // Points the command back at the committed file, so the next committed replacement has an old
    // file to clean up.
    cmd.setResultDataPath(result.getAbsolutePath());

    FileUtils.write(data, "EVEN MORE DATA");
    storage.setCommandResult(em, cmd, "data2", "text/plain", data);
    checkAndRunHandlers(em, true);

    Assert.assertFalse(result.isFile());

    result = new File(cmd.getResultDataPath());
    Assert.assertTrue(result.isFile());
    Assert.assertEquals(1L, result.getParentFile().listFiles().length);
  }

  @Test
  public void testShortResultName() throws IOException {
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);

    DbCommand cmd = CommandUtils.createCommand("foo");
    cmd.setId(1L);

    File data = storage.getTempFile(em, cmd, "data");
    FileUtils.write(data, "SOME DATA");

    // A name whose stem is shorter than three characters is stored as well.
    storage.setCommandResult(em, cmd, "a.txt", "text/plain", data);

    // The stored filename is the one passed in, unchanged, and the file holds the temp file's
    // contents.
    Assert.assertEquals("a.txt", cmd.getResultDataFilename());
    Assert.assertEquals("SOME DATA", FileUtils.readFileToString(new File(cmd.getResultDataPath())));
  }

  /**
   * atLeastOnce is needed because earlier calls on the same mock also registered handlers.
   * getValue returns the most recently captured handler, which belongs to the latest
   * setCommandResult. Post-commit runs before close, the same order as a real commit.
   */
  private void checkAndRunHandlers(CmfEntityManager em, boolean runPostCommit) {
    ArgumentCaptor<CmfEMEventHandler> postCommitHandlers =
      ArgumentCaptor.forClass(CmfEMEventHandler.class);
    ArgumentCaptor<CmfEMEventHandler> closeHandlers =
      ArgumentCaptor.forClass(CmfEMEventHandler.class);
    Mockito.verify(em, Mockito.atLeastOnce())
      .addPostCommitHandler(postCommitHandlers.capture());
    Mockito.verify(em, Mockito.atLeastOnce())
      .addCloseHandler(closeHandlers.capture());
    if (runPostCommit) {
      postCommitHandlers.getValue().handleCmfEmEvent(em);
    }
    closeHandlers.getValue().handleCmfEmEvent(em);
  }

}
