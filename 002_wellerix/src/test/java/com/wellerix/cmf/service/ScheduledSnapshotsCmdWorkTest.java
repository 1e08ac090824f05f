package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit test for ScheduledSnapshotsCmdWork.
 */
public class ScheduledSnapshotsCmdWorkTest extends BaseTest {

  /**
   * Checks that update() takes the result file from its output and records a readable path to that
   * data on the command.
   */
  @Test
  public void testResultFetchOnUpdate() throws IOException {
    // Create temp result output file to represent where ResultFetcherWorkOutput
    // should put the result data.
    final File tmpResultFile = File.createTempFile("summary", "json");

    try {

      // The command is persisted inside a transaction so that update() can work with a stored
      // command.
      runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          // Create the command and work context.
          final DbCommand cmd = CommandUtils.createCommand("fooCmd");
          cmfEM.persistCommand(cmd);

          CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, cmfEM);

          // Stub ResultFetcherWorkOutput to return our temp result file.
          ResultFetcherWorkOutput workOutput = Mockito.mock(ResultFetcherWorkOutput.class);
          // update() returns the same mock, so getFile() on the returned output also gives the
          // temp file.
          Mockito.when(workOutput.update(cmdWorkCtx)).thenReturn(workOutput);
          Mockito.when(workOutput.getFile()).thenReturn(tmpResultFile);

          ScheduledSnapshotsCmdWork cmdWork = new ScheduledSnapshotsCmdWork();
          // The output field is set directly, bypassing whatever the work would create by default.
          cmdWork.output = workOutput;

          // Write an expected string to temp result file.
          String expResultData = "some result data";

          try {
            // The lambda-style run method cannot throw a checked IOException, so it is wrapped in
            // a RuntimeException.
            FileUtils.write(tmpResultFile, expResultData);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }

          // Call update on the cmd work.
          cmdWork.update(cmdWorkCtx);

          // Verify that the result data path has been set on the command and
          // that the result data at this location matches the original string.
          Assert.assertNotNull(cmd.getResultDataPath());

          try {
            // The recorded path may point somewhere other than the temp file; only its contents
            // are compared.
            String rdStr = FileUtils.readFileToString(new File(cmd.getResultDataPath()));
            Assert.assertEquals(expResultData, rdStr);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
      });

    } finally {
      // Delete the temp result file.
      tmpResultFile.delete();
    }
  }
}
