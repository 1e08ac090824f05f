package com.wellerix.cmf.service.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiFeature;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HiveReplicationCommandTest extends AbstractServiceTest {

  @Test
  public void testResultAggregation() throws Exception {
    // The command is inactive and has a fixed id, so createCommandResult can write the result for
    // it without a running flow.
    DbCommand cmd = CommandUtils.createCommand("foo");
    cmd.setId(1L);
    cmd.setActive(false);
    HiveReplicationCmdArgs args = createArgs(null, "c1", "hive1", "table1");
    cmd.setArguments(JsonUtil2.valueAsString(args));

    SeqFlowCmd flow = mock(SeqFlowCmd.class);
    SeqCmdWork flowWork = mock(SeqCmdWork.class);
    when(flow.getFlow()).thenReturn(flowWork);

    CmfEntityManager em = mock(CmfEntityManager.class);
    CommandStorage storage =
        AppContext.getBeanByClass(CommandStorage.class);
    HiveCmdWork export = mockHiveCmdWork(em, storage, HiveCmdWork.Type.EXPORT);
    HiveCmdWork distcp = mockHiveCmdWork(em, storage, HiveCmdWork.Type.DATA);
    HiveCmdWork imp = mockHiveCmdWork(em, storage, HiveCmdWork.Type.IMPORT);
    HiveReplicationCommand cmdHandler = new HiveReplicationCommand(sdp);

    when(flowWork.getSteps()).thenReturn(Arrays.asList(
        CmdStep.of(export)));

    // Aggregating the result a single exported json file and no process should
    // contains only that.
    cmdHandler.createCommandResult(storage, em, flow, cmd);
    // With only an export step and no process, the aggregated result should hold just the "key"
    // entry from the export file.
    checkResult(em, cmd, "key");

    // A new export mock is made so this round does not reuse the stubbing left from the
    // single-export round above.
    export = mockHiveCmdWork(em, storage, HiveCmdWork.Type.EXPORT);
    when(flowWork.getSteps()).thenReturn(Arrays.asList(
        CmdStep.of(export), CmdStep.of(imp)));

    // Aggregating the results of export and import.
    cmdHandler.createCommandResult(storage, em, flow, cmd);
    checkResult(em, cmd, HiveCmdWork.Type.EXPORT.name(),
        HiveCmdWork.Type.IMPORT.name());

    // The result path is cleared so this round builds a fresh aggregation instead of adding to the
    // file written by the round before.
    cmd.setResultDataPath(null);
    // An import without a result file is left out of the aggregation.
    Mockito.when(imp.getResultFile()).thenReturn(null);
    // The import step now has no result file, so only the export and distcp results are expected
    // to show up in the aggregate.
    when(flowWork.getSteps()).thenReturn(Arrays.asList(
        CmdStep.of(export), CmdStep.of(distcp), CmdStep.of(imp)));
    cmdHandler.createCommandResult(storage, em, flow, cmd);
    checkResult(em, cmd, HiveCmdWork.Type.EXPORT.name(),
        HiveCmdWork.Type.DATA.name());
  }

  @Test
  public void testCommandAvailability() {
    // The metastore server is not bypassed, but no metastore role exists yet.
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createconfig hive_bypass_metastore_server false hive1"
    ));

    verifyCommandAvailability("hive1", true, false);

    TestUtils.interpretCli(sdp, Arrays.asList(
        "createhost ms-host-1 ms-host-1 10.10.10.10 /default",
        "createhost ms-host-2 ms-host-2 10.10.10.10 /default",
        "createrole ms-1 hive1 ms-host-1 HIVEMETASTORE",
        "createrole ms-2 hive1 ms-host-2 HIVEMETASTORE"
        ));

    // Having metastore roles is not enough; the command stays unavailable until at least one of
    // them is running.
    verifyCommandAvailability("hive1", true, false);

    setRoleState("ms-1", RoleState.RUNNING);

    // A single running metastore makes the command available, and it does not matter which one it
    // is.
    verifyCommandAvailability("hive1", true, true);

    setRoleState("ms-1", RoleState.STOPPED);
    setRoleState("ms-2", RoleState.RUNNING);

    verifyCommandAvailability("hive1", true, true);

    setRoleState("ms-2", RoleState.STOPPED);
    setRoleState("ms-1", RoleState.RUNNING);
    setRoleState("ms-2", RoleState.RUNNING);

    // Running both metastores at the same time must also leave the command available.
    verifyCommandAvailability("hive1", true, true);
  }

  @Test
  public void testHdfsReplication() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hive1 = cmfEM.findServiceByName("hive1");
      DbService hive2 = cmfEM.findServiceByName("hive2");
      HiveReplicationCmdArgs args = createArgs(hive2, null);
      args.replicateData = true;
      args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
      args.hdfsArguments.destinationPath = "/target";
      args.hdfsArguments.mapreduceServiceName = "mr1";

      DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
          "HiveReplicationCommand", args);

      check(cmd, true, false);
      SeqFlowCmd seq = SeqFlowCmd.from(cmd);
      assertEquals(
          expectedHiveReplicationSteps(false, true, false).size(),
          seq.getFlow().getSteps().size());
      CmdWorkCtx ctx = mock(CmdWorkCtx.class);
      when(ctx.getCommandId()).thenReturn(cmd.getId());
      when(ctx.getServiceDataProvider()).thenReturn(sdp);
      when(ctx.getCmfEM()).thenReturn(cmfEM);
      DbCommand distcpCommand = mock(DbCommand.class);
      when(distcpCommand.getId()).thenReturn(500L);
      // Any service command started through the context returns this mocked command, so the HDFS
      // work sees id 500 and a result message carrying the DistCp FAILED key.
      when(ctx.execSvcCmd(any(DbService.class), anyString(), any(SvcCmdArgs.class))).thenReturn(distcpCommand);
      when(distcpCommand.getResultMessage()).thenReturn(DistCpCommand.I18nKeys.FAILED.getKey());

      HiveHdfsReplicationWork hdfsWork =
          getHiveHdfsReplicationWork(seq.getFlow(), false);
      assertNotNull(hdfsWork.args);
      assertEquals("cdh4-2", hdfsWork.args.sourceCluster);
      assertEquals("hdfs2", hdfsWork.args.sourceService);

      // Stub the export summary read by the work.
      hdfsWork = Mockito.spy(hdfsWork);

      Map exportSummary = ImmutableMap.builder()
          .put("dataPaths", Arrays.asList("/source1", "/source2"))
          .put("tables", ImmutableMap.builder()
              .put("db1", Arrays.asList("table1"))
              .build())
          .build();
      // The spy keeps the real doWork but replaces getExportSummary, so the paths it copies come
      // from this map rather than from an export file on disk.
      Mockito.doReturn(exportSummary).when(hdfsWork)
          .getExportSummary(any(CmdWorkCtx.class));
      hdfsWork.doWork(ctx);
      // After doWork the source paths are the two data paths listed in the stubbed summary, in the
      // same order, and rebase is switched on.
      assertTrue(hdfsWork.args.rebase);
      assertEquals(Arrays.asList("/source1", "/source2"), hdfsWork.args.sourcePaths);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testHiveXferCloudMetafileReplicationWork() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hive1 = cmfEM.findServiceByName("hive1");
      HiveCloudReplicationCmdArgs args = createCloudArgs(null,
          "accountName1");
      args.replicateData = true;
      args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
      args.hdfsArguments.destinationPath = "/target";
      args.hdfsArguments.mapreduceServiceName = "mr1";
      args.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;

      DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
          "HiveReplicationCommand", args);

      check(cmd, true, false);
      SeqFlowCmd seq = SeqFlowCmd.from(cmd);
      // With the metadata and data option, the cloud flow has three steps, and the third one
      // transfers the export metafile.
      assertEquals (3L,
          seq.getFlow().getSteps().size());
      CmdWorkCtx ctx = mock(CmdWorkCtx.class);
      when(ctx.getCommandId()).thenReturn(cmd.getId());
      when(ctx.getServiceDataProvider()).thenReturn(sdp);
      when(ctx.getCmfEM()).thenReturn(cmfEM);

      HiveCloudXferMetaFileWork hiveXferMetaFileWork =
          (HiveCloudXferMetaFileWork)seq.getFlow().getSteps().get(2).getWork();
      assertNotNull(hiveXferMetaFileWork.args);
      assertFalse(hiveXferMetaFileWork.args.rebase);
      assertEquals(1L, hiveXferMetaFileWork.args.sourcePaths.size());
      assertEquals("/foo/export.json", hiveXferMetaFileWork.args.sourcePaths.get(0));

      assertEquals(1L, hiveXferMetaFileWork.exportMetaFile.size());
      // The metafile is the export file's name with a leading dot and a ".meta" suffix, kept in
      // the same directory on each side, for example "/foo/export.json" becomes
      // "/foo/.export.json.meta".
      assertEquals("/foo/.export.json.meta", hiveXferMetaFileWork.exportMetaFile.keySet().iterator().next());
      assertEquals("s3a://my-bucket/path/.export.json.meta", hiveXferMetaFileWork.exportMetaFile.values().iterator().next());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testHdfsXferMetafileStep() {
    // The test is not meaningful if this feature isn't supported.
    if (!ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable()) {
      return;
    }

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hive1 = cmfEM.findServiceByName("hive1");
      DbService hive2 = cmfEM.findServiceByName("hive2");
      HiveReplicationCmdArgs args = createArgs(hive2, null);
      args.replicateData = true;
      // With no export directory given, the export file sits under the distcp destination path,
      // which the check on the first source path relies on.
      args.exportDir = null;
      args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
      args.hdfsArguments.mapreduceServiceName = "mr1";

      DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
          "HiveReplicationCommand", args);

      check(cmd, true, false);
      SeqFlowCmd seq = SeqFlowCmd.from(cmd);
      // Setting replicateData without an export directory gives a five-step flow, and the second
      // step copies the export file across.
      assertEquals (5L,
          seq.getFlow().getSteps().size());
      CmdWorkCtx ctx = mock(CmdWorkCtx.class);
      when(ctx.getCommandId()).thenReturn(cmd.getId());
      when(ctx.getServiceDataProvider()).thenReturn(sdp);
      when(ctx.getCmfEM()).thenReturn(cmfEM);

      HiveXferMetaFileWork hdfsWork =
          (HiveXferMetaFileWork)seq.getFlow().getSteps().get(1).getWork();
      DistCpCommand.DistCpCommandArgs distcpArgs = hdfsWork.args;
      assertNotNull(distcpArgs);
      assertEquals("cdh4-2", distcpArgs.sourceCluster);
      assertEquals("hdfs2", distcpArgs.sourceService);
      assertEquals(1L, distcpArgs.sourcePaths.size());
      assertTrue(distcpArgs.sourcePaths.get(0).endsWith("export.json"));
      assertTrue(distcpArgs.sourcePaths.get(0).startsWith(distcpArgs.destinationPath));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testDataCheck() throws Exception {
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    try {
      // Getting an exception since no data bag with the export file entry.
      HiveReplicationCommand.getExportSummary(ctx);
      fail("Should have thrown exception.");
    } catch(IllegalStateException e) {
      // Expected
    }

    File data = File.createTempFile("datacheck", ".json");
    // The work reads the export summary from the file path stored in the bag under this key.
    Mockito.when(ctx.getFromBag("export-final-result")).thenReturn(data.getAbsolutePath());
    try {
      // Empty file
      FileUtils.write(data, "{ }");
      WorkOutput output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNotNull(output);
      // An empty summary does not fail the run: it returns a SUCCESS output carrying the
      // NO_EXPORTED_DATA message.
      assertEquals(HiveReplicationCommand.I18nKeys.NO_EXPORTED_DATA.getKey(), output.getMessage().messageId);
      assertEquals(WorkOutputType.SUCCESS, output.getType());

      // Good file
      FileUtils.write(data, "{ \"tables\" : { \"db1\" : [ \"table1\", \"table2\" ] } }");
      output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      // A null output means the exported data was accepted and the flow goes on.
      assertNull(output);

      // Seeing functions are read correctly.
      FileUtils.write(data, "{\n" +
          "        \"export\" : true,\n" +
          "          \"dryRun\" : false,\n" +
          "          \"exportToHdfs\" : true,\n" +
          "          \"exportFile\" : \"/user/hdfs/.cm/hive/2016-04-07-06-34-08-479/export.json\",\n" +
          "          \"tables\" : null,\n" +
          "          \"dataPaths\" : [ ],\n" +
          "          \"functions\" : { \"default\" : [ \"my_lower\"] },\n" +
          "          \"hiveFunctions\" : null,\n" +
          "          \"errors\" : [ ]\n" +
          "      }\n" +
          "      ");
      // Functions listed under "functions" count as exported data even when "tables" is null and
      // "dataPaths" is empty.
      output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNull(output);

      FileUtils.write(data, "{\n" +
          "        \"export\" : true,\n" +
          "          \"dryRun\" : false,\n" +
          "          \"exportToHdfs\" : true,\n" +
          "          \"exportFile\" : \"/user/hdfs/.cm/hive/2016-04-07-06-34-08-479/export.json\",\n" +
          "          \"tables\" : null,\n" +
          "          \"dataPaths\" : [ ],\n" +
          "          \"functions\" : null,\n" +
          "          \"hiveFunctions\" : { \"default\" : [ \"my_lower\" ] },\n" +
          "          \"errors\" : [ ]\n" +
          "      }\n" +
          "      ");
      // Functions listed only under "hiveFunctions" are also counted as exported data.
      output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNull(output);

      FileUtils.write(data, "{\n" +
          "        \"export\" : true,\n" +
          "          \"dryRun\" : false,\n" +
          "          \"exportToHdfs\" : true,\n" +
          "          \"exportFile\" : \"/user/hdfs/.cm/hive/2016-04-07-06-34-08-479/export.json\",\n" +
          "          \"tables\" : null,\n" +
          "          \"dataPaths\" : [ ],\n" +
          "          \"functions\" : { \"default\" : [ \"my_lower\"] },\n" +
          "          \"hiveFunctions\" : { \"default\" : [ \"my_lower\" ] },\n" +
          "          \"errors\" : [ ]\n" +
          "      }\n" +
          "      ");
      output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNull(output);

    } finally {
      // The temp file is removed whatever the outcome, because every check above rewrites the same
      // file.
      data.delete();
    }
  }

  @Test
  public void testMetastoreState() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hive = em.findServiceByName("hive1");
        HiveReplicationCmdArgs args = createArgs(hive, null);

        // Explicitly disable the metastore bypass.
        om.beginConfigWork(em, "Hive test.");
        // Bypass is turned off so that the command depends on a metastore role being there and
        // running.
        om.setConfig(em, (ParamSpec) HiveParams.HIVE_BYPASS_METASTORE_SERVER, false,
            hive, null, null, null, null);
        DbCommand cmd = om.executeServiceCmd(em, hive,
            "HiveReplicationCommand", args);
        check(cmd, false, false);
        assertEquals(
            I18n.t(HiveReplicationCommand.I18nKeys.NO_METASTORE,
                hive.getName(), hive.getCluster().getName()),
            cmd.getResultMessage());

        DbRole metastore = DbTestUtils.createRole("hive-metastore",
            em.findHostByHostId("foo"),
            HiveServiceHandler.RoleNames.HIVEMETASTORE.name(),
            hive);
        // A metastore role that exists but has not been started still gets the NO_METASTORE
        // result.
        cmd = om.executeServiceCmd(em, hive, "HiveReplicationCommand", args);
        check(cmd, false, false);
        assertEquals(
            I18n.t(HiveReplicationCommand.I18nKeys.NO_METASTORE,
                hive.getName(), hive.getCluster().getName()),
            cmd.getResultMessage());

        // The command can only run once the metastore role is started.
        TestUtils.startRole(em, metastore.getName());
        cmd = om.executeServiceCmd(em, hive, "HiveReplicationCommand", args);
        // The metastore is there and functional we are good.
        check(cmd, true, false);
      }
    });
  }

  /**
   * Tests that we are correctly detecting conflicts between two commands.
   */
  @Test
  public void testConflictChecker() {
    HiveReplicationCommand handler = new HiveReplicationCommand(sdp);
    // The command needs only ROLE_USER authority.
    Assert.assertEquals(handler.getAuthority(), "ROLE_USER");

    DbService service = new DbService("H1", "Hive");
    HiveReplicationCmdArgs args1 = new HiveReplicationCmdArgs();
    HiveReplicationCmdArgs args2 = new HiveReplicationCmdArgs();

    // Testing name vs regex
    args1.tables = ImmutableMap.of("db1", Arrays.asList("table1"));
    args2.tables = ImmutableMap.of("db1", Arrays.asList("table.*"));
    // Conflicts are checked for each database, and names are matched against regexes in both
    // directions.
    MessageWithArgs message = handler.checkForConflict(args1, args2, service);
    Assert.assertTrue("new: name, active: regex: conflict not detected", message != null);
    Assert.assertTrue(message.args.length == 2);
    // The first argument names the active command's entry that clashes, shown here as the regex,
    // and the second is the service name.
    Assert.assertTrue("Database: db1 Table: table.*".equals(message.args[0]));
    Assert.assertTrue("H1".equals(message.args[1]));
    // Reverse order.
    message = handler.checkForConflict(args2, args1, service);
    Assert.assertTrue("new: regex, active: name: conflict not detected", message != null);
    Assert.assertTrue(message.args.length == 2);
    // When the order is reversed, the clashing entry reported is the plain name coming from the
    // active arguments.
    Assert.assertTrue("Database: db1 Table: table1".equals(message.args[0]));


    // testing different database
    args2.tables = ImmutableMap.of("db2", Arrays.asList("table1"));
    message = handler.checkForConflict(args1, args2, service);
    // The same table name in a different database never counts as a conflict.
    Assert.assertTrue("new: db1, active: db2: conflict detected", message == null);
    // Reverse order.
    message = handler.checkForConflict(args2, args1, service);
    Assert.assertTrue("new: db2, active: db1: conflict detected", message == null);

    // Testing name vs list.
    args2.tables = ImmutableMap.of("db1", Arrays.asList("table0", "table1", "table2"));
    message = handler.checkForConflict(args1, args2, service);
    Assert.assertTrue("new: name, active: list: conflict not detected", message != null);
    Assert.assertTrue(message.args.length == 2);
    // Against a list, only the overlapping table is reported, not the whole list.
    Assert.assertTrue("Database: db1 Table: table1".equals(message.args[0]));
    // Reverse order.
    message = handler.checkForConflict(args2, args1, service);
    Assert.assertTrue("new: list, active: name: conflict not detected", message != null);
    Assert.assertTrue(message.args.length == 2);
    Assert.assertTrue("Database: db1 Table: table1".equals(message.args[0]));
  }

  @Test
  public void testI18nKeys() {
    I18nKeyTestHelper.test(HiveReplicationCommand.I18nKeys.values());
  }

  /**
   * Find the process associated with a specific command.
   *
   * @param em entity manager
   * @param cmd command
   * @return the DbProcess for the command. Null if no process exists for the
   *         given cmd.
   */
  private DbProcess findProcess(CmfEntityManager em, DbCommand cmd) {
    // This searches for the given command amongst all the available processes
    // and returns the first that matches the command.
    for (DbProcess process : em.getProcessDao().findAll()) {
      // The first process whose command equals cmd is returned, so if several match, the order
      // returned by findAll decides which one it is.
      if (cmd.equals(process.getCommand())) {
        return process;
      }
    }
    // No process found for the given command.
    return null;
  }
}
