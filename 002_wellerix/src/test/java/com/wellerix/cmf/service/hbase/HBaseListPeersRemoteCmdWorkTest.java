/*
 * Tests the work that runs the HBase list_peers shell command and parses its stdout into peers. A
 * private subclass replaces the remote side: it registers a mocked export task in TASKS and
 * returns an API client whose commands resource serves a zipped copy of a test resource as the
 * standard output of remote command 111. Its processResult compares the parsed peers with the
 * expected list whenever the task has output. Tests either run update with no output, check the
 * shell payload, or feed a resource file and let processResult assert the parse.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.ApiClient;
import com.wellerix.api.dao.impl.replication.HBaseReplicationArgsBuilder;
import com.wellerix.api.v40.impl.CommandsResourceV40Impl;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.Mockito;

public class HBaseListPeersRemoteCmdWorkTest {

  @Rule
  public TemporaryFolder tempFolder = new TemporaryFolder();

  @Test
  public void testUpdateWithoutOutput() {
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.newCmdArgs();
    HBaseListPeersRemoteCmdWork cmdWorkMock
        = new MockHBaseListPeersRemoteCmdWork(cmdArgs);
    cmdWorkMock.update(MockUtil.mockCmdWorkCtx());
  }

  @Test
  public void testHBaseShellPayload() {
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.newCmdArgs();
    HBaseListPeersRemoteCmdWork cmdWorkMock
        = new MockHBaseListPeersRemoteCmdWork(cmdArgs);
    Assert.assertEquals("list_peers;",
        cmdWorkMock.getHbasePayload());
  }

  @Test
  public void testEmptyInput() {
    List<HBaseListPeersRemoteCmdWork.HBasePeer> expectedResult = Lists.newArrayList();
    convertInputAndVerifyResult("list_peers_empty.stdout", expectedResult);
  }

  @Test
  public void testNormalInput() {
    // The ids contain spaces, commas, colons, '=' and long digit runs, and the cluster keys hold
    // comma-separated hosts, so the parser must keep each id and key whole.
    List<HBaseListPeersRemoteCmdWork.HBasePeer> expectedResult = Lists.newArrayList(
        new HBaseListPeersRemoteCmdWork.HBasePeer("1", "a:1:/c"),
        new HBaseListPeersRemoteCmdWork.HBasePeer("-24", "a.b.com:2345:/h"),
        new HBaseListPeersRemoteCmdWork.HBasePeer("some id WITH space", "zk1.vegas.example.com:2181:/hbase"),
        new HBaseListPeersRemoteCmdWork.HBasePeer("id,with,comma", "zk1,zk2,zk3:21:/hbase-prod"),
        new HBaseListPeersRemoteCmdWork.HBasePeer("COLON:SEPARATED:ID", "zk4,zk5,zk6:11000:/hbase-test"),
        new HBaseListPeersRemoteCmdWork.HBasePeer("1234567890123456789", "a:2:/b/c/d"),
        new HBaseListPeersRemoteCmdWork.HBasePeer("id with number=42", "some_domain:999:/hbase-test"),
        new HBaseListPeersRemoteCmdWork.HBasePeer("5747 id with NUMBER", "domain1,domain2:1324:/hbase"),
        new HBaseListPeersRemoteCmdWork.HBasePeer("ID with, mi.X.eD:sePARators:/anything", "server1.cie.org:218:/hbase")
    );
    convertInputAndVerifyResult("list_peers.stdout", expectedResult);
  }

  private void convertInputAndVerifyResult(String input,
      List<HBaseListPeersRemoteCmdWork.HBasePeer> expectedResult) {
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.newCmdArgs();
    HBaseListPeersRemoteCmdWork cmdWorkMock
        = new MockHBaseListPeersRemoteCmdWork(cmdArgs, expectedResult, input);
    cmdWorkMock.update(MockUtil.mockCmdWorkCtx());
  }

  /**
   * This is an inner class rather than a static one, so zipTestInputFile can use the enclosing
   * test's tempFolder.
   */
  private class MockHBaseListPeersRemoteCmdWork extends HBaseListPeersRemoteCmdWork {

    /**
     * expectedResult and testInputFileName stay null when the one-argument constructor is used.
     */
    private List<HBasePeer> expectedResult;
    private String testInputFileName;
    private RemoteCmdWork.ExportTask exportTask;

    public MockHBaseListPeersRemoteCmdWork(HBaseReplicationCmdArgs args) {
      super(args);
      // A null output makes the mocked task report as running and return no output.
      mockExportTask(null);
    }

    public MockHBaseListPeersRemoteCmdWork(HBaseReplicationCmdArgs args,
        List<HBasePeer> expectedResult, String testInputFileName) {
      super(args);
      this.expectedResult = expectedResult;
      this.testInputFileName = testInputFileName;
      // A success output makes the task report as finished, which lets processResult assert the
      // parsed peers.
      mockExportTask(WorkOutputs.success("successKey"));
    }

    private void mockExportTask(WorkOutput output) {
      exportTask = Mockito.mock(RemoteCmdWork.ExportTask.class);
      // isRunning is true exactly when output is null.
      Mockito.when(exportTask.isRunning()).thenReturn(null == output);
      // This calls the overridden getRemoteCmdId, so the task id is 111, the same id the mocked
      // commands resource is stubbed for.
      Mockito.when(exportTask.getRemoteCmdId()).thenReturn(getRemoteCmdId());
      Mockito.when(exportTask.getOutput()).thenReturn(output);
      this.workId = "workId";
      // The mock is stored in TASKS under the fixed key "workId", so each new instance overwrites
      // the previous entry.
      TASKS.put(workId, exportTask);
    }

    @Override
    protected WorkOutput processResult(CmdWorkCtx ctx,
        List<HBasePeer> actualResult) {
      // With no output there is nothing parsed to compare, so the assertion is skipped and null is
      // returned.
      if (null != exportTask.getOutput()) {
        Assert.assertEquals(expectedResult, actualResult);
      }
      return exportTask.getOutput();
    }

    /**
     * Builds a client whose chain getRootV40().getCommandsResource().getStandardOutput(111)
     * returns a Response whose File entity is the zipped test input.
     */
    ApiClient getApiClient(CmdWorkCtx ctx) {

      File zippedTestInputFile = zipTestInputFile();

      Response response = Mockito.mock(Response.class);
      Mockito.when(response.readEntity(File.class)).thenReturn(zippedTestInputFile);

      CommandsResourceV40Impl commandsResource =
          Mockito.mock(CommandsResourceV40Impl.class);
      Mockito.when(commandsResource.getStandardOutput(
          getRemoteCmdId())).thenReturn(response);

      // RETURNS_DEEP_STUBS lets the chained getRootV40().getCommandsResource() call be stubbed in
      // a single when().
      ApiClient mockedClient = Mockito.mock(ApiClient.class, Mockito.RETURNS_DEEP_STUBS);
      Mockito.when(mockedClient.getRootV40().getCommandsResource()).thenReturn(
          commandsResource);

      return mockedClient;
    }

    /**
     * Reads the named resource relative to this class's package, zips its bytes into one entry
     * with the same name, and writes the archive to a temp file that the TemporaryFolder rule
     * deletes after the test.
     */
    private File zipTestInputFile() {
      File zippedTestInputFile = null;
      try {
        String testInputFilePathStr = getClass().getResource(
            testInputFileName).getPath();
        Path testInputFilePath = Paths.get(testInputFilePathStr);
        byte[] testInputFileBuf = Files.readAllBytes(testInputFilePath);

        byte[] testInputFileZipBuf =
            ZipUtil.toZipFromBytes(testInputFileName, testInputFileBuf);

        zippedTestInputFile = tempFolder.newFile(testInputFileName + ".zip");
        FileUtils.writeByteArrayToFile(zippedTestInputFile, testInputFileZipBuf);
      } catch (IOException ex) {
        // An IOException fails the test with its message instead of passing a null file on.
        Assert.fail(ex.getMessage());
      }
      return zippedTestInputFile;
    }

    @Override
    public Long getRemoteCmdId() {
      // This fixed id ties together the mocked task and the stubbed getStandardOutput call.
      return 111L;
    }

  }
}
