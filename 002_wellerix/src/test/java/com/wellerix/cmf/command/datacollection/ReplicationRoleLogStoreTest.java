package com.wellerix.cmf.command.datacollection;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.EnableSentryHaCmdArgs;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.cmf.logs.LogLevel;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.TemporaryFolder;

public class ReplicationRoleLogStoreTest extends MockBaseTest {
  /**
   * Lets a test declare the exception it expects before the call that should throw; the test then
   * passes only if that exception escapes.
   */
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  /**
   * Gives each test its own output folders and fake agent files, which are removed after the test.
   */
  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  @Test
  public void testWhenInitializedWithNullParametersExceptionIsThrown() {
    expectedException.expect(NullPointerException.class);

    // Every object argument is null and all three trailing ints are zero; a NullPointerException
    // is expected, so the null check has to fire before any IllegalArgumentException from the
    // other checks.
    new ReplicationRoleLogStore(em, null, null, null, null, 0,0, 0);
  }

  @Test
  public void testWhenInitializedWithEqualStartAndEndExceptionIsThrown() {
    expectedException.expect(IllegalArgumentException.class);

    // The trailing ints are zero here too, so if the two Instant.now() calls land on different
    // milliseconds the expected IllegalArgumentException can still come from them.
    new ReplicationRoleLogStore(em, mock(WorkOutput.class), Instant.now(), Instant.now(),
        LogLevel.INFO.name(),0, 0, 0);
  }

  @Test
  public void testWhenInitializedWithZeroLimitsExceptionIsThrown() {
    expectedException.expect(IllegalArgumentException.class);

    // End is one day after start, so only the three zero ints remain to trigger the
    // IllegalArgumentException.
    new ReplicationRoleLogStore(em, mock(WorkOutput.class), Instant.now(),
        Instant.now().toDateTime(DateTimeZone.UTC).plusDays(1).toInstant(), LogLevel.INFO.name(),0, 0, 0);
  }

  @Test
  public void testWhenInitializedWithStartAfterEndExceptionIsThrown() {
    expectedException.expect(IllegalArgumentException.class);

    // Start is one day after end (computed in UTC); the zero ints are present as well, so either
    // check can produce the expected exception.
    new ReplicationRoleLogStore(em, mock(WorkOutput.class),
        Instant.now().toDateTime(DateTimeZone.UTC).plusDays(1).toInstant(), Instant.now(),
        LogLevel.INFO.name(),0, 0, 0);
  }

  @Test
  public void testWhenInitializedCorrectlyConstructorSucceeds() {
    // A one-day window with each trailing int set to 1 is accepted;
    // createDefaultReplicationLogStore uses the same values.
    new ReplicationRoleLogStore(em, mock(WorkOutput.class),
        Instant.now(), Instant.now().toDateTime(DateTimeZone.UTC).plusDays(1).toInstant(),
        LogLevel.INFO.name(),1,1, 1);
  }

  @Test
  public void testWhenCalledWithIncompatibleCmdArgsExceptionIsThrown() {
    ReplicationRoleLogStore logStore = createDefaultReplicationLogStore();
    expectedException.expect(IllegalArgumentException.class);

    // EnableSentryHaCmdArgs is expected to be rejected with IllegalArgumentException; the File and
    // DbCluster mocks are left unstubbed.
    logStore.storeLocalRoleLogs(sdp, new EnableSentryHaCmdArgs(), mock(File.class), mock(DbCluster.class));
  }

  @Test
  public void testWhenCalledWithCompatibleCmdArgsLocalCallSucceeds() throws IOException {
    ReplicationRoleLogStore logStore = createDefaultReplicationLogStore();
    File localRoleLogFolder = temporaryFolder.newFolder();
    DbCluster mockCluster = mock(DbCluster.class);
    // Unstubbed Mockito methods that return objects give null, so the cluster version is stubbed
    // before the store runs.
    when(mockCluster.getCdhVersion()).thenReturn(CdhReleases.CDH6_2_0);

    // Passes if no exception escapes; neither the return value nor the folder contents are checked
    // here.
    logStore.storeLocalRoleLogs(sdp, new HiveReplicationCmdArgs(), localRoleLogFolder, mockCluster);
  }

  @Test
  public void testWhenCalledWithIncompatibleCmdArgsRemoteCallThrowsException() {
    ReplicationRoleLogStore logStore = createDefaultReplicationLogStore();
    expectedException.expect(IllegalArgumentException.class);

    // The remote path must reject the same non-Hive argument type with IllegalArgumentException.
    logStore.storeRemoteRoleLogs(new EnableSentryHaCmdArgs(), mock(File.class), mock(DbService.class));
  }

  @Test
  public void testWhenCalledWithCompatibleCmdArgsRemoteCallSucceeds() {
    ReplicationRoleLogStore logStore = createDefaultReplicationLogStore();

    // The remote path accepts HiveReplicationCmdArgs even with unstubbed File and DbService mocks;
    // only the absence of an exception is checked.
    logStore.storeRemoteRoleLogs(new HiveReplicationCmdArgs(), mock(File.class), mock(DbService.class));
  }

  private ReplicationRoleLogStore createDefaultReplicationLogStore() {
    // The window runs from now to one day later, with INFO level and each trailing int set to 1.
    return new ReplicationRoleLogStore(em, mock(WorkOutput.class), Instant.now(),
        Instant.now().toDateTime(DateTimeZone.UTC).plusDays(1).toInstant(),
        LogLevel.INFO.name(), 1, 1, 1);
  }

  @Test
  public void testWhenNoRolesFoundErrorMessageIsWritten() throws IOException {
    final MockTestCluster mockTestCluster = createMockTestCluster();
    // Both metastore and NameNode lookups return empty lists, so neither service type has a role
    // to fetch logs from.
    when(em.findRolesByType("HIVE", HiveServiceHandler.RoleNames.HIVEMETASTORE.name()))
        .thenReturn(Collections.<DbRole>emptyList());
    when(em.findRolesByType("HDFS", HdfsServiceHandler.RoleNames.NAMENODE.name()))
        .thenReturn(Collections.<DbRole>emptyList());
    ReplicationRoleLogStore logStore = createReplicationRoleLogStore(LogLevel.INFO);
    File commandStorageDir = temporaryFolder.newFolder();

    boolean success = logStore.storeLocalRoleLogs(sdp, new HiveReplicationCmdArgs(), commandStorageDir, mockTestCluster.getCluster());
    Assert.assertTrue("storing local role logs", success);
    // Expects two .log files, matching the two service types looked up, each holding exactly one
    // line with the no-roles message.
    assertLogFilesContent(commandStorageDir, 2, 1, "No roles found for service type");
  }

  private ReplicationRoleLogStore createReplicationRoleLogStore(LogLevel logLevel) {
    // Unlike createDefaultReplicationLogStore, this window ends now and starts one day earlier,
    // and the caller supplies the level.
    return new ReplicationRoleLogStore(em, mock(WorkOutput.class),
        Instant.now().toDateTime(DateTimeZone.UTC).minusDays(1).toInstant(), Instant.now(), logLevel.name(),
        1, 1, 1);
  }

  private void assertLogFilesContent(File commandStorageDir, int logFileCount, int logLineCountPerFile, String logMessagePart) throws IOException {
    // Only names ending in .log are counted, so any other files in the folder do not affect the
    // count.
    File[] outputFiles = commandStorageDir.listFiles((FilenameFilter) (dir, name) -> name.endsWith(".log"));
    Assert.assertEquals("output files length", logFileCount, outputFiles.length);

    boolean logMessagePartFound = false;
    for (File outputFile : outputFiles) {
      List<String> outputLines = Files.readLines(outputFile, Charsets.UTF_8);
      // Each file must have exactly the given number of lines.
      Assert.assertEquals("number of output lines", logLineCountPerFile, outputLines.size());

      for (String outputLine : outputLines) {
        // The flag is never reset between files, so once the text has appeared in one file, the
        // check below also holds for every later file.
        logMessagePartFound |= outputLine.contains(logMessagePart);
      }

      Assert.assertTrue("output lines content", logMessagePartFound);
    }
  }

  private MockTestCluster createMockTestCluster() {
    // Builds HDFS service hdfs1 with NameNode and DataNode roles and Hive service hive1 with
    // metastore and HiveServer2 roles, all on host1.
    return MockTestCluster.builder(this)
        .services("HDFS", "HIVE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();
  }

  @Test
  public void testWhenRolesFoundAndAgentNotRespondsErrorMessageIsWritten() throws IOException {
    // The prefix points at a path that does not exist under the temporary folder, so reading from
    // the agent fails with the OS message asserted below.
    final String agentUrlPrefix = "file://" + temporaryFolder.getRoot().getPath() + "/non_existing_";
    final MockTestCluster mockTestCluster = createMockTestClusterWithRolesAndMockAgent(agentUrlPrefix);
    ReplicationRoleLogStore logStore = createReplicationRoleLogStore(LogLevel.INFO);
    File commandStorageDir = temporaryFolder.newFolder();

    boolean success = logStore.storeLocalRoleLogs(sdp, new HiveReplicationCmdArgs(), commandStorageDir, mockTestCluster.getCluster());
    Assert.assertTrue("storing local role logs", success);
    // Both roles fail the same way, giving two files of one line each with the file-not-found
    // text.
    assertLogFilesContent(commandStorageDir, 2, 1, "No such file or directory");
  }

  private MockTestCluster createMockTestClusterWithRolesAndMockAgent(String agentUrlPrefix) {
    MockTestCluster mockTestCluster = createMockTestCluster();
    // Only the NameNode and metastore roles are wired to an agent; the DataNode and HiveServer2
    // roles are not returned by the lookups below.
    final DbRole hdfsNNRole = mockTestCluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    final DbRole hiveHMSRole = mockTestCluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);
    final HostStatus mockStatus = mock(HostStatus.class);
    when(mockStatus.getAgentUrl()).thenReturn(agentUrlPrefix);
    DbHostHeartbeat mockHeartbeat = mock(DbHostHeartbeat.class);
    when(mockHeartbeat.getHostStatus()).thenReturn(mockStatus);
    // Stubbing getHost().getHeartbeat() with when() works only because the cluster builder returns
    // mock hosts; both roles share one heartbeat and therefore one agent URL prefix.
    when(hdfsNNRole.getHost().getHeartbeat()).thenReturn(mockHeartbeat);
    when(hiveHMSRole.getHost().getHeartbeat()).thenReturn(mockHeartbeat);
    // Each lookup returns exactly one role, so each service type has a single role whose logs are
    // fetched through the agent.
    when(em.findRolesByType("HIVE", HiveServiceHandler.RoleNames.HIVEMETASTORE.name()))
        .thenReturn(Lists.newArrayList(hiveHMSRole));
    when(em.findRolesByType("HDFS", HdfsServiceHandler.RoleNames.NAMENODE.name()))
        .thenReturn(Lists.newArrayList(hdfsNNRole));

    return mockTestCluster;
  }

  @Test
  public void testWhenRolesFoundAndAgentRespondsLogMessageIsWritten() throws IOException {
    // The file sits in the temporary root and its name starts with the agent URL prefix used
    // below, which lets the agent read succeed.
    File searchLogs = temporaryFolder.newFile("existing_search_logs");
    try (FileWriter searchLogsWriter = new FileWriter(searchLogs)) {
      // An INFO line and a DEBUG line are mixed so the INFO level has something to filter; the
      // test checks for the INFO text and two lines in each output file.
      final String mixedLevelLogLines = "2019-05-04 00:50:29,321 INFO org.apache.hadoop.hdfs.StateChange: DIR* completeFile\n"
          + "2019-05-04 00:50:29,321 DEBUG org.apache.hadoop.ipc.Server: Served: complete\n";
      searchLogsWriter.write(mixedLevelLogLines);
    }

    final String agentUrlPrefix = "file://" + temporaryFolder.getRoot().getPath() + "/existing_";
    final MockTestCluster mockTestCluster = createMockTestClusterWithRolesAndMockAgent(agentUrlPrefix);
    ReplicationRoleLogStore logStore = createReplicationRoleLogStore(LogLevel.INFO);
    File commandStorageDir = temporaryFolder.newFolder();

    boolean success = logStore.storeLocalRoleLogs(sdp, new HiveReplicationCmdArgs(), commandStorageDir, mockTestCluster.getCluster());
    Assert.assertTrue("storing local role logs", success);
    final String filteredLogPart = "INFO org.apache.hadoop.hdfs.StateChange: DIR* completeFile";
    assertLogFilesContent(commandStorageDir, 2, 2, filteredLogPart);
  }

  @Test
  public void testWhenPeerNotFoundErrorMessageIsWritten() throws IOException {
    final HiveReplicationCmdArgs cmdArgs = new HiveReplicationCmdArgs();
    // The peer name only serves as the lookup key; stubbing the lookup to return null sends the
    // store down its missing-peer branch.
    cmdArgs.sourcePeer = "http://localhost:7180/";
    when(em.findCmPeerByNameAndType(cmdArgs.sourcePeer, CmPeerType.REPLICATION))
        .thenReturn(null);
    final MockTestCluster mockTestCluster = createMockTestCluster();
    ReplicationRoleLogStore logStore = createReplicationRoleLogStore(LogLevel.INFO);
    File commandStorageDir = temporaryFolder.newFolder();

    boolean success = logStore.storeRemoteRoleLogs(cmdArgs, commandStorageDir, mockTestCluster.getService("hive1"));
    Assert.assertTrue("storing local role logs", success);
    // The remote path writes a single .log file, here with one line naming the missing peer.
    assertLogFilesContent(commandStorageDir, 1, 1, "Unable to find peer");
  }

  @Test
  public void testWhenUnableToRetrieveRolesFromPeerErrorMessageIsWritten() throws IOException {
    final HiveReplicationCmdArgs cmdArgs = new HiveReplicationCmdArgs();
    cmdArgs.sourcePeer = "http://localhost:7180/";
    DbCmPeer mockPeer = mock(DbCmPeer.class);
    // The peer's API URL points at a path that does not exist, so fetching the peer's roles fails.
    final String apiUrlPrefix = "file://" + temporaryFolder.getRoot().getPath() + "/non_existing_";
    when(mockPeer.getUrl()).thenReturn(apiUrlPrefix);
    when(em.findCmPeerByNameAndType(cmdArgs.sourcePeer, CmPeerType.REPLICATION))
        .thenReturn(mockPeer);
    final MockTestCluster mockTestCluster = createMockTestCluster();
    ReplicationRoleLogStore logStore = createReplicationRoleLogStore(LogLevel.INFO);
    File commandStorageDir = temporaryFolder.newFolder();

    boolean success = logStore.storeRemoteRoleLogs(cmdArgs, commandStorageDir, mockTestCluster.getService("hive1"));
    Assert.assertTrue("storing local role logs", success);
    // Expects one file with one line reporting that roles could not be retrieved from the peer.
    assertLogFilesContent(commandStorageDir, 1, 1, "Unable to retrieve roles from peer cluster");
  }
}
