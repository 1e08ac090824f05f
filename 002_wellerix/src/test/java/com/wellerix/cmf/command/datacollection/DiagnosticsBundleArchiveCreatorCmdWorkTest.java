/*
 * Sets up a persisted command whose state in dduh points at a temporary directory holding one text
 * file. It then runs DiagnosticsBundleArchiveCreatorCmdWork and checks that the directory is gone
 * and that the zip at the command's result data path holds that file with the same content.
 * createCommand has to run before doWork, because it stubs ctx.getCmfEM and ctx.getCommandId and
 * fills in the command state the work reads. The test body runs in a rollback transaction, and
 * after() deletes the zip file that was produced.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DiagnosticsBundleArchiveCreatorCmdWorkTest extends BaseTest {

  private static final String TEST_FILENAME = "test_file.txt";
  private static final CharSequence TEST_CONTENT = "test content";

  @Mock
  private CmdWorkCtx ctx;

  @Mock
  private List<Future<Void>> futures;

  @Mock
  private CmfEntityManager cmfEM;

  /**
   * createCommand sets this field, and after() reads it to find the zip file that needs deleting.
   */
  private DbCommand command;

  @Before
  public void before() throws InterruptedException {
    Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
    // runArchivers is stubbed so the work does not run real archivers; the futures mock stands in
    // for their results.
    Mockito.doReturn(futures).when(dduh)
        .runArchivers(Mockito.any(DataArchiverCategory.class), Mockito.any(CmdWorkCtx.class));
  }

  @After
  public void after() {
    // The result path can be null if the work never recorded one, so it is checked before building
    // a File from it.
    String outputPath = command.getResultDataPath();
    if (outputPath != null) {
      File outputFile = new File(outputPath);
      if (outputFile.exists()) {
        outputFile.delete();
      }
    }
  }

  @Test
  public void testDoWork() throws InterruptedException {
    // Running inside a rollback transaction means the command persisted in createCommand does not
    // stay in the database after the test.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        createCommand(cmfEM);

        DiagnosticsBundleArchiveCreatorCmdWork work = DiagnosticsBundleArchiveCreatorCmdWork.of();
        work.doWork(ctx);

        // assert that directory does not exist after doWork, because it is deleted in the process.
        Assert.assertFalse(isArchiveDirAvailable(command));

        // assert that test file exists in zip file.
        String found = getTestFileContent(command.getResultDataPath());
        Assert.assertEquals(TEST_CONTENT, found);
      }
    });
  }

  /**
   * After {@link DiagnosticsBundleArchiveCreatorCmdWork#doWork(CmdWorkCtx)} invocation, archive
   * directory is deleted in the process.
   */
  private boolean isArchiveDirAvailable(DbCommand command) {
    // The command state is looked up by command id, so this is the same state object createCommand
    // pointed at the temporary directory.
    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
        dduh.getCommandState(command.getId());
    File archiveDir = commandState.getArchiveDir();
    if (archiveDir.exists()) {
      return true;
    }
    return false;
  }

  /**
   * Any failure while opening the zip or reading the entry is printed and turned into null, so the
   * caller's assertEquals fails instead of an exception being thrown. The zip file is closed in
   * all cases.
   */
  private String getTestFileContent(String resultDataPath) {
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(resultDataPath);
      ZipArchiveEntry entry = zipFile.getEntry(TEST_FILENAME);
      return IOUtils.toString(zipFile.getInputStream(entry));
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      IOUtils.closeQuietly(zipFile);
    }
  }

  private void createCommand(CmfEntityManager cmfEM) {
    command = CommandUtils.createCommand("testCommand");
    // The work gets its entity manager from ctx, so ctx has to return the transaction's manager
    // before the work runs.
    Mockito.when(ctx.getCmfEM()).thenReturn(cmfEM);
    cmfEM.persistCommand(command);

    // The id is read after persistCommand, so ctx reports the id of the command that was
    // persisted.
    Mockito.when(ctx.getCommandId()).thenReturn(command.getId());
    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
        dduh.getCommandState(command.getId());

    // create archive directory for zip file.
    File archiveDir = Files.createTempDir();
    // deleteOnExit removes the directory when the JVM exits if the work does not delete it; the
    // test expects the work itself to remove it.
    archiveDir.deleteOnExit();
    try {
      // create a test text file in created archive directory.
      Files.write(TEST_CONTENT, new File(archiveDir, TEST_FILENAME), Charset.defaultCharset());
      // Pointing the state at this directory is what tells the work which folder to zip.
      commandState.setArchiveDir(archiveDir);

      DiagnosticsDataUploadCmdArgs args = new DiagnosticsDataUploadCmdArgs(
          DiagnosticsDataUploadHelper.ArchiveType.GLOBAL_HOST_STATISTICS_SUPPORT_BUNDLE);
      args.setLicenseKey("testLicenseKey");
      args.setFree(true);
      // The arguments are stored in the same command state the work reads, with the archive type
      // set to GLOBAL_HOST_STATISTICS_SUPPORT_BUNDLE.
      commandState.setArguments(args);
    } catch (IOException e) {
      // run cannot throw checked exceptions, so the IOException from writing the file is wrapped
      // in a RuntimeException.
      throw new RuntimeException(e);
    }
  }

}
