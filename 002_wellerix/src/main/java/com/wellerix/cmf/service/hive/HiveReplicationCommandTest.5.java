package com.wellerix.cmf.service.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiFeature;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.CmfEntityManager.CmfEMEventHandler;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RemoteCmdWork.ExportTask;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.RenameSnapshotsCmdWork;
import com.wellerix.cmf.service.impala.InvalidateMetadataCmdWork;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class HiveReplicationCommandTest extends AbstractServiceTest {

  /**
   * Shorthand for the non-incremental case.
   */
  private HiveReplicationWork getImportStep(
      SeqCmdWork seq, boolean skipHiveMetadataCheck, boolean replicateData) {
    return getImportStep(seq, skipHiveMetadataCheck, replicateData, false);
  }

  /**
   * Maps a base step index to its position in the step list for the given options. Each option
   * adds or removes a step before the import step: incremental adds a conditional step, skipping
   * the metadata check or not replicating data each remove one. For example, index 4 with
   * incremental on and data replication off stays 4.
   */
  private int getCorrectStep(boolean skipHiveMetadataCheck, boolean replicateData,
      boolean incremental, int index) {
    if (incremental) {
      index++;
    }
    if (skipHiveMetadataCheck) {
      index--;
    }
    if (!replicateData) {
      index--;
    }
    // When the metadata-transfer feature is available, one extra step precedes the import step, so
    // the import index moves one later.
    if (ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable()) {
      index++;
    }
    return index;
  }

  /**
   * Builds the ordered list of step classes expected from the replication sequence. The order
   * matters because the comparison is made position by position: export, optional incremental
   * condition, optional metadata transfer, optional metadata check, optional HDFS copy, import,
   * then optional Impala invalidation and snapshot renaming.
   */
  private ArrayList<Class<?>> expectedHiveReplicationSteps(boolean skipHiveMetadataCheck,
      boolean replicateData,
      boolean incremental,
      boolean transferHiveMetadata,
      boolean invalidateMetadata,
      boolean renameSnapshots) {
    ArrayList<Class<?>> hiveReplicationSteps = new ArrayList<>();
    hiveReplicationSteps.add(HiveReplicationWork.class);
    if (incremental) {
      hiveReplicationSteps.add(ConditionalCmdWork.class);
    }
    // The metadata-transfer step is expected only when the feature is available and the caller
    // asks for it; either condition alone adds nothing.
    if (ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable() && transferHiveMetadata) {
      hiveReplicationSteps.add(HiveXferMetaFileWork.class);
    }
    if (!skipHiveMetadataCheck) {
      hiveReplicationSteps.add(HiveReplicationWork.class);
    }
    if (replicateData) {
      hiveReplicationSteps.add(HiveHdfsReplicationWork.class);
    }
    // The import step is always present, whatever the options.
    hiveReplicationSteps.add(HiveReplicationWork.class);
    if (invalidateMetadata) {
      hiveReplicationSteps.add(InvalidateMetadataCmdWork.class);
    }
    if (renameSnapshots) {
      hiveReplicationSteps.add(RenameSnapshotsCmdWork.class);
    }
    return hiveReplicationSteps;
  }

  /**
   * Default expectation: metadata transfer requested, no Impala invalidation and no snapshot
   * renaming.
   */
  private ArrayList<Class<?>> expectedHiveReplicationSteps(boolean skipHiveMetadataCheck,
      boolean replicateData,
      boolean incremental) {
    return expectedHiveReplicationSteps(skipHiveMetadataCheck, replicateData, incremental,
        true, false, false);
  }

  @Test
  public void testPropertiesToUpdate() throws IOException {
    evPub.getEvents().clear();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        DbService hive1 = cmfEM.findServiceByName("hive1");
        HiveReplicationCmdArgs args = createArgs(hive1, null);
        args.replicateData = false;

        DbCommandSchedule sch = new DbCommandSchedule(
          "HiveReplicationCommand", JsonUtil2.valueAsString(args),
            "schedule1", null, null, hive1, null, null,
            Instant.now(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
        cmfEM.persistCommandSchedule(sch);
        DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
        cmfEM.persistCommand(cmd);

        HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);
        SeqCmdWork seq = hiveReplicationCommand.getSeqCmdWork(cmd, hive1, args);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(true, false, false));
        HiveReplicationWork hiveReplicationWork = getImportStep(seq, true, false);
        assertEquals(ImmutableList.of(), hiveReplicationWork.args.update);

        ImmutableList<String> emptyResultList = ImmutableList.of();
        Map<String, String> env = Maps.newHashMap();
        // A value of only whitespace must yield an empty update list, the same as when the
        // variable is unset.
        env.put("PROPERTIES_TO_UPDATE", "   ");
        om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE,
          env, hive1, null, null, null, null);
        seq = hiveReplicationCommand.getSeqCmdWork(cmd, hive1, args);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(true, false, false));
        hiveReplicationWork = getImportStep(seq, true, false);
        assertEquals(emptyResultList, hiveReplicationWork.args.update);

        env = Maps.newHashMap();
        // Only known property names are kept; the unrecognized entry is expected to be dropped
        // while the order of the rest is preserved.
        env.put("PROPERTIES_TO_UPDATE", "INDICES,PARAMETERS,SKIPTHIS");
        om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE,
          env, hive1, null, null, null, null);
        seq = hiveReplicationCommand.getSeqCmdWork(cmd, hive1, args);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(true, false, false));
        hiveReplicationWork = getImportStep(seq, true, false);
        assertEquals(ImmutableList.of("INDICES", "PARAMETERS"), hiveReplicationWork.args.update);
      }
    });
  }

  @Test
  public void testExpiredProcess() throws IOException {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive1 = cmfEM.findServiceByName("hive1");
        DbService hive2 = cmfEM.findServiceByName("hive2");
        HiveReplicationCmdArgs args = createArgs(hive1, null);

        DbCommandSchedule sch = new DbCommandSchedule(
          "HiveReplicationCommand", JsonUtil2.valueAsString(args),
            "schedule1", null, null, hive2, null, null,
            Instant.now(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
        cmfEM.persistCommandSchedule(sch);

        DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
            "HiveReplicationCommand", args);
        cmd.setSchedule(sch);

        check(cmd, true, false);
        SeqFlowCmd seq = SeqFlowCmd.from(cmd);

        // Simulate an EXITED process.
        DbProcess process = findProcess(cmfEM, cmd);
        DbProcessHeartbeat hb = TestUtils.makeProcessHeartbeat(process, ProcessState.EXITED);
        process.setProcessHeartbeat(hb);

        // Run through the sequence to complete the command.
        seq.run(cmfEM, sdp);

        // Get the processes that should be returned in the response, and remove them from the
        // command. This simulates the EXITED process being swept from the database.
        Set<DbProcess> ps
                = ImmutableSet.copyOf(CommandUtils.buildProcessForLogRetrieval(cmfEM, cmd));

        // The set must be captured before the processes are removed, or there would be nothing to
        // compare the rebuilt set against.
        assertFalse(ps.isEmpty());
        for (DbProcess p : ps) {
          cmd.removeProcess(p);
        }

        // Get the processes for the command *after* they are removed. The response for the
        // command should be there.
        Set<DbProcess> ps2
                = CommandUtils.buildProcessForLogRetrieval(cmfEM, cmd);

        // Make sure both match.
        assertEquals(1, ps.size());
        // After removal, log retrieval must still rebuild the same single process from the stored
        // command response.
        assertEquals(ps.size(), ps2.size());
        DbProcess built = ps2.iterator().next();
        assertEquals(process.getId(), built.getId());
        assertEquals(process.getName(), built.getName());
        assertEquals(process.getHost(), built.getHost());
      }
    });
  }

  @Test
  public void testCommandStart() throws IOException {
    evPub.getEvents().clear();

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        DbService hive1 = cmfEM.findServiceByName("hive1");
        DbService hive2 = cmfEM.findServiceByName("hive2");
        final HiveReplicationCmdArgs args = createArgs(hive1, null);

        DbCommandSchedule sch = new DbCommandSchedule(
            "HiveReplicationCommand", JsonUtil2.valueAsString(args),
            "schedule1", null, null, hive1, null, null,
            Instant.now(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
        cmfEM.persistCommandSchedule(sch);

        DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
                                             "HiveReplicationCommand",
                                             args);
        cmd.setSchedule(sch);
        // The schedule is attached so the command runs as a scheduled replication.
        check(cmd, true /* command successful */, false /* run through cmd */);

        // verify that the correct process was created
        DbProcess process = findProcess(cmfEM, cmd);
        assertNotNull("process should have been created", process);

        // verify that the process has the CMF Client configuration for HDFS and Hive
        try {
          Map<String, String> configData = ZipUtil.unzip(
            process.getConfigurationDataCoercingNull());
          assertTrue("HDFS client configuration should be in configuration",
            configData.containsKey("hadoop-conf/hdfs-site.xml"));
          assertTrue("Hive client configuration should be in configuration",
            configData.containsKey("hive-conf/hive-site.xml"));
        } catch (IOException e) {
          throw new RuntimeException(e);
        }

        // verify that the -d option is turned on and the -b is turned off
        List<String> argsList = process.getArgumentsAsList();
        assertTrue(argsList.contains("-d"));
        assertFalse(argsList.contains("-b"));

        // verify that the value for the "-f" option that was returned in "args" is a file
        // under /foo
        String exportFile = getOptionValue(argsList, "-f");
        assertTrue(exportFile.startsWith("/foo"));
        assertTrue("Incorrect export file: " + exportFile,
          exportFile.endsWith("-" + cmd.getId() + ".json"));

        // check the "tables to export" passed in "args"
        assertEquals("db1:table1", getOptionValue(argsList, "-t"));

        // verify that two commands cannot run at the same time
        cmd = om.executeServiceCmd(cmfEM, hive1,
                                   "HiveReplicationCommand",
                                   args);
        check(cmd, false /* command not successful */, false /* run through cmd */);
        assertEquals(I18n.t(HiveReplicationCommand.I18nKeys.ALREADY_RUNNING,
                            "Database: db1 Table: table1",
                            hive1.getDisplayName()),
                     cmd.getResultMessage());

        // verify that a command to the second service succeeds
        cmd = om.executeServiceCmd(cmfEM, hive2,
                                   "HiveReplicationCommand",
                                   args);
        check(cmd, true /* command successful */, false /* run through cmd */);
        assertEquals(null, cmd.getResultMessage());

        // change "args" and verify that the process is different after change
        final HiveReplicationCmdArgs args2 = createArgs(hive1, null);
        args2.tables.clear();
        args2.tables.put("db2", Arrays.asList("table2"));
        // With no export directory set, the export file falls back to the staging path checked
        // below.
        args2.exportDir = null;
        DbCommand cmd2 = om.executeServiceCmd(cmfEM, hive1,
                                   "HiveReplicationCommand",
                                   args2);
        check(cmd2, true /* cmd successful */, false /* run through cmd */);

        // verify that the correct process was created
        process = findProcess(cmfEM, cmd2);
        assertNotNull("process should have been created", process);

        // verify that the value for the "-f" option was returned in "args" is a file
        // generated under /user/hdfs/.cm/hive-staging/, and not in /foo
        argsList = process.getArgumentsAsList();
        exportFile = getOptionValue(argsList, "-f");
        assertTrue("Incorrect export file: " + exportFile,
            exportFile.startsWith("/user/hdfs/.cm/hive-staging/"));
        assertTrue("Incorrect export file: " + exportFile,
            exportFile.endsWith("-" + cmd2.getId() + "/export.json"));
      }
    });

    // Five events are expected in total from the commands run above; the first two must come from
    // the replication command.
    assertEquals(5, evPub.getEvents().size());
    assertEquals("HiveReplicationCommand",
                 EventUtil.getCommand(evPub.getEvents().get(0)));
    assertEquals("HiveReplicationCommand",
                 EventUtil.getCommand(evPub.getEvents().get(1)));
  }

  private HiveRemoteExportWork createMockRemoteWork(DbService hive,
      HiveReplicationCmdArgs args,
      ExportTask mockTask) {
    return createMockRemoteWork(hive, hive, args, mockTask);
  }

  /**
   * Wraps a real export work in a spy and stubs every call that would reach the source cluster, so
   * that no network access happens. The source version comes from the given source service, and
   * the API version is pinned to the minimum that supports raising snapshot diff failures.
   */
  private HiveRemoteExportWork createMockRemoteWork(DbService srcHive,
      DbService tgtHive,
      HiveReplicationCmdArgs args,
      ExportTask mockTask) {
    HiveRemoteExportWork work = Mockito.spy(new HiveRemoteExportWork(tgtHive, args));
    Mockito.doReturn(srcHive.getServiceVersion()).when(work).getSourceCDHVersion(
            Matchers.<CmfEntityManager>any(),
            Matchers.<ServiceDataProvider>any(),
            Matchers.<HiveReplicationCmdArgs>any());
    Mockito.doReturn(mockTask).when(work).submitExportTask(
            Matchers.<String>any(),
            Matchers.<String>any(),
            Matchers.<String>any(),
            Matchers.anyString(),
            Matchers.anyString(),
            Matchers.<CmdArgs>any(),
            Matchers.<Long>any(),
            Matchers.<Boolean>any());
    Mockito.doReturn(ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.getMinVersion())
            .when(work).getSourceCmApiVersion(Matchers.<CmfEntityManager>any(),
            Matchers.anyString());
    Mockito.doReturn("5.15.0-SNAPSHOT").when(work).getSourceCmVersion(
            Matchers.<CmfEntityManager>any(),
            Matchers.anyString());
    return work;
  }

  @Test
  public void testRemoteStart() throws Exception {
    // Runs only the remote export step and checks that the client configuration for Hive
    // and HDFS is added to the export args.

    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      DbService hive1 = cmfEM.findServiceByName("hive1");

      // peer pointing to an illegal address
      DbCmPeer peer = new DbCmPeer("peer1",
          "http://does_not_exist", "admin", "admin", CmPeerType.REPLICATION, true);
      cmfEM.persistCmPeer(peer);

      DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
      cmfEM.persistCommand(cmd);

      // The context is a spy so it reports the persisted command's id without running a real
      // command.
      CmdWorkCtx ctx = spy(CmdWorkCtx.of(null, sdp, cmfEM));
      doReturn(cmd.getId()).when(ctx).getCommandId();
      HiveReplicationCmdArgs args = createArgs(hive1, "peer1");

      // Mock the export task so that the remote export succeeds without actually
      // running the export command.
      ExportTask mockTask = mock(ExportTask.class);
      doNothing().when(mockTask).run();

      HiveRemoteExportWork work = createMockRemoteWork(hive1, args, mockTask);
      work.doWork(ctx);

      // Test that the client configuration for Hive and HDFS is added to the export args.
      assertNotNull(((HiveReplicationCmdArgs) work.args).targetClientConfig);
      Map<String, String> clientConfig = ZipUtil.unzip(
              ((HiveReplicationCmdArgs) work.args).targetClientConfig);
      assertFalse(clientConfig.isEmpty());
      // the client configs should have been rebased under target-*
      for (Map.Entry<String, String> entry : clientConfig.entrySet()) {
        assertTrue("Client config was not rebased properly.",
            entry.getKey().startsWith("target-conf/"));
      }

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Writes a small JSON result file for the given work type and returns a mock work that reports
   * that type and file. The command id is fixed at 1 so the temporary file path can be predicted.
   */
  private HiveCmdWork mockHiveCmdWork(CmfEntityManager em, CommandStorage storage,
      HiveCmdWork.Type type) throws Exception {
    DbCommand cmd = CommandUtils.createCommand("foo");
    cmd.setId(1L);

    File data = storage.getTempFile(em, cmd, type.name());
    FileUtils.write(data, "{ \"key\" : \"value\" }");

    HiveCmdWork work = mock(HiveCmdWork.class);
    when(work.getHiveWorkType()).thenReturn(type);
    when(work.getResultFile()).thenReturn(data);
    return work;
  }

  /**
   * Runs the captured post-commit and close handlers by hand, because the entity manager is a mock
   * and would never run them itself. It then checks that the result file has exactly the given
   * keys. Each value is either the plain string "value" or a map holding key to "value", matching
   * what the mock writes.
   */
  private void checkResult(CmfEntityManager em, DbCommand cmd, String ... keys)
      throws Exception {
    // Capture the event handlers and invoke them.
    ArgumentCaptor<CmfEMEventHandler> postCommitHandler =
        ArgumentCaptor.forClass(CmfEMEventHandler.class);
    ArgumentCaptor<CmfEMEventHandler> closeHandler =
        ArgumentCaptor.forClass(CmfEMEventHandler.class);
    verify(em, atLeastOnce()).addPostCommitHandler(postCommitHandler.capture());
    verify(em, atLeastOnce()).addCloseHandler(closeHandler.capture());
    // The post-commit handler runs before the close handler, the same order a real commit followed
    // by a close would use.
    postCommitHandler.getValue().handleCmfEmEvent(em);
    closeHandler.getValue().handleCmfEmEvent(em);

    // Check the result file has the entries we want.
    assertNotNull(cmd.getResultDataPath());
    File result = new File(cmd.getResultDataPath());
    assertTrue(result.isFile());

    Map resultMap = JsonUtil2.valueFromStream(HashMap.class,
        new FileInputStream(result));

    for (String key : keys) {
      assertTrue("Missing key: " + key, resultMap.containsKey(key));
      // Each key is removed as it is checked, so any entry left over is one that was not expected.
      Object value = resultMap.remove(key);
      if (value instanceof Map) {
        assertEquals("value", ((Map)value).get("key"));
      } else {
        assertEquals("value", value);
      }
    }

    // There should be no other keys.
    assertTrue("Unexpected keys: " + resultMap, resultMap.isEmpty());
  }

}
