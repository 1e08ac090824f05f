package com.wellerix.cmf.command.components;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles efficient storage of command result files.
 * <p/>
 * The files are stored in the file system and are committed when the command transaction is
 * committed.
 */
@Component
public class CommandStorage {

  private static final Logger LOG = LoggerFactory.getLogger(CommandStorage.class);

  /**
   * Produces root/relPath/commandId, for example "/var/lib/x/commands/42".
   */
  private static final String COMMAND_PATH_FMT = "%s/%s/%d";
  // Base directory for storing temporary command files.
  private static final String TEMP_PATH = "temp/commands";
  // Base directory for storing command result files.
  private static final String RESULT_PATH = "commands";

  private final String storageDir;
  private final ScmParamTrackerStore paramStore;

  @Autowired
  private CommandStorage(ScmParamTrackerStore paramStore) {
    this.storageDir = null;
    this.paramStore = paramStore;
  }

  // Used by unit tests.
  @VisibleForTesting
  public CommandStorage(String storageDir) {
    this.storageDir = storageDir;
    this.paramStore = null;
  }

  /**
   * Gets a temporary file location in the command's temporary directory.
   * <p/>
   * Such files should be considered to be ephemeral.
   *
   * @return The temp file. Its parent directory exists; the file itself is not created.
   */
  public File getTempFile(CmfEntityManager em, DbCommand cmd, String name) throws IOException {
    return getTempFile(em, cmd.getId(), name);
  }

  /**
   * @see #getTempFile(CmfEntityManager, DbCommand, String)
   */
  public File getTempFile(CmfEntityManager em, long cmdId, String name) throws IOException {
    return new File(getCommandPath(TEMP_PATH, cmdId, true), name);
  }

  /**
   * Deletes all temp files for the given command if there had been any created.
   */
  public void deleteTempFiles(CmfEntityManager em, DbCommand cmd) {
    // Without an ID there is no per-command directory to resolve.
    if (cmd.getId() == null) {
      // command not persisted -> no temp files for sure
      return;
    }
    try {
      File dir = getCommandPath(TEMP_PATH, cmd.getId(), false);
      logDeleteTemp(cmd, dir);
      if (dir.isDirectory()) {
        // Removal happens when the entity manager closes; with no CommitCheck it runs whether or
        // not the transaction commits.
        em.addCloseHandler(new ResultCommitterTask(null, dir, null));
      }
    } catch (IOException ioe) {
      // this should have no chance to happen
      LOG.warn("Unexpected IOException.", ioe);
    }
  }

  /**
   * Sets a file as the command result.
   * <p/>
   * Relocates the given file to an internal location, associating it with the command's
   * transaction. If the given transaction is then committed, the file is left there,
   * otherwise, it is be removed. Also, if the command is deleted from the database and
   * the transaction that performs that is committed, the file is removed.
   * <p/>
   * The relocated file is stored in a directory based on the command's ID, with a prefix
   * and suffix generated based on the "name" parameter - this is to ensure each
   * command stores its result in an isolated directory that it can safely remove in its
   * entirety.
   *
   * @param em          The persistence manager.
   * @param cmd         The command whose result file should be changed.
   * @param name        The result file name.
   * @param mimeType    The optional type of the file.
   * @param data        The file with the result data.
   * @throws IOException In case relocating the file is not possible.
   */
  public void setCommandResult(CmfEntityManager em, DbCommand cmd,
                               String name, String mimeType, File data) throws IOException {
    String prefix = name;
    String ext = null;
    int idx = name.lastIndexOf(".");
    // idx > 0 keeps a leading dot as part of the prefix, so ".log" becomes prefix ".log" with no
    // extension, and "out.txt" becomes "out" and ".txt".
    if (idx > 0) {
      ext = name.substring(idx);
      prefix = name.substring(0, idx);
    }
    File destDir = getCommandPath(RESULT_PATH, cmd.getId(), true);
    // A unique name in the command directory lets repeated results for one command coexist until
    // the old one is cleaned up.
    File result = File.createTempFile(StringUtils.rightPad(prefix, 3, '_'), ext, destDir);
    Files.move(data, result);

    File current = null;
    if (!StringUtils.isEmpty(cmd.getResultDataPath())) {
      current = new File(cmd.getResultDataPath());
    }

    // The post-commit handler marks the commit, and the close handler then deletes either the new
    // file on rollback or the replaced file on commit.
    CommitCheck check = new CommitCheck();
    em.addPostCommitHandler(check);
    em.addCloseHandler(new ResultCommitterTask(result, current, check));

    // Path is set on the entity in the same transaction, so it only persists together with the
    // file being kept.
    cmd.setResultDataPath(result.getAbsolutePath());
    cmd.setResultDataFilename(name);
    if (mimeType != null) {
      cmd.setResultDataMimeType(mimeType);
    }
  }

  /**
   * Deletes command result files, if any. This is a no-op in case the command does not
   * have a result. If the returned command entity is to be deleted, its result under
   * &lt;path&gt;/commands/&lt;id&gt; will be deleted if the transaction commits.
   *
   * @param em  Entity manager.
   * @param cmd Command entity.
   */
  public void deleteCommandResult(CmfEntityManager em, DbCommand cmd) {
    if (StringUtils.isEmpty(cmd.getResultDataPath())) {
      return;
    }
    File result = new File(cmd.getResultDataPath());
    if (result.isFile()) {
      CommitCheck check = new CommitCheck();
      em.addPostCommitHandler(check);
      em.addCloseHandler(new ResultCommitterTask(null, result, check));
    }
  }

  private File getCommandPath(String relPath, long commandId, boolean create) throws IOException {
    String root = storageDir;
    if (root == null) {
      root = paramStore.get(ScmParams.SERVER_STORAGE_PATH);
    }

    File dir = new File(String.format(COMMAND_PATH_FMT, root, relPath, commandId));
    // The directory is created only when asked for and missing; lookups for deletion never create
    // it.
    if (!create || dir.isDirectory()) {
      return dir;
    }

    // The second check under the lock stops concurrent callers from failing on a directory that
    // another thread just created.
    synchronized (this) {
      // Meh... double-checked locking.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IOException("Cannot create command directory: " + dir.getAbsolutePath());
      }
    }
    return dir;
  }

  /**
   * Marks whether the transaction was committed.
   */
  private static class CommitCheck implements CmfEntityManager.CmfEMEventHandler {

    private boolean committed;

    boolean isCommitted() {
      return committed;
    }

    @Override
    public void handleCmfEmEvent(CmfEntityManager em) {
      // Called only after a commit; if it never runs, the flag stays false and the close handler
      // treats the transaction as not committed.
      committed = true;
    }

  }

  /**
   * Runs once as an onClose event on the DB entity manager. If the transaction was not
   * committed, the new result is deleted; otherwise the replaced (current) file is deleted.
   */
  private static class ResultCommitterTask implements CmfEntityManager.CmfEMEventHandler {

    private final File result;
    private final File current;
    private final CommitCheck check;


    ResultCommitterTask(File result, File current, CommitCheck check) {
      this.result = result;
      this.current = current;
      this.check = check;
    }

    @Override
    public void handleCmfEmEvent(CmfEntityManager em) {
      // A null check means unconditional deletion of current, used by deleteTempFiles.
      if (check != null && !check.isCommitted()) {
        // If the entity was not committed (either no commit, rollback or final close
        // after an abort) then remove the file. The beauty of having these committer
        // handlers is that in case of nested entity managers being closed on the stack,
        // the file will eventually be removed. This avoids having to deal with extra
        // code to keep track of all the possible code paths that will lead to this
        // cleanup task being run.
        if (result != null) {
          delete(result);
        }
      } else  {
        if (current != null) {
          delete(current);
        }
      }
    }

    private void delete(File path) {
      if (path.isDirectory()) {
        try {
          FileUtils.deleteDirectory(path);
        } catch (IOException ioe) {
          LOG.info("Error deleting directory {}.", path.getAbsolutePath());
          LOG.info("Stack trace:",ioe);
        }
      } else {
        path.delete();
        // Removes the per-command directory too; File.delete does not remove a non-empty
        // directory, so other files in it keep it.
        path.getParentFile().delete();
      }
    }

  }

  /**
   * Logs (info/debug) the delete temp request.
   * - in debug mode debug("some msg",Exception("stack trace"))
   * - in info mode info("some msg")
   */
  private void logDeleteTemp(DbCommand cmd, File file) {
    String msg = String.format("Invoked delete temp files for command:%s at dir:%s",
      cmd,
      file == null ? "null" : file.getAbsolutePath());
    // The stack trace from a synthetic exception shows who requested deletion, but only at debug
    // level.
    if (LOG.isDebugEnabled()) {
      LOG.debug(msg, new Exception("Call site"));
    } else {
      LOG.info(msg);
    }
  }

}
