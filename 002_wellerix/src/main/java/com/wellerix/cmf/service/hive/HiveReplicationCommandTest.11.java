package com.wellerix.cmf.service.hive;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.RenameSnapshotsCmdWork;
import com.wellerix.cmf.service.sentry.RangerCloudImportCmdWork;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class HiveReplicationCommandTest extends AbstractServiceTest {

  private HiveCloudReplicationCmdArgs persistAndGetSentryImportArgs(
      CmfEntityManager cmfEM, boolean sentryMigration, boolean skipUrlPermissions,
      HiveCloudReplicationCmdArgs.ReplicationOption replicationOption, String hiveServiceName) {
    DbService hive = cmfEM.findServiceByName(hiveServiceName);
    // The user "fred" is checked later against the Sentry JSON transfer step.
    HiveCloudReplicationCmdArgs cloudArgs = createCloudArgs("fred", null);
    cloudArgs.replicationOption = replicationOption;
    cloudArgs.sentryMigration = sentryMigration;
    cloudArgs.skipUrlPermissions = skipUrlPermissions;
    // The schedule stores the args as a JSON snapshot taken now. Fields set after this call are
    // not in the persisted copy.
    DbCommandSchedule sch = new DbCommandSchedule(
        "HiveReplicationCommand",
        JsonUtil2.valueAsString(cloudArgs),
        "schedulexx", null, null, hive, null,
        null, Instant.now(), null, 1L,
        ScheduleRepeatIntervalUnit.DAY, true);
    cmfEM.persistCommandSchedule(sch);
    return cloudArgs;
  }

  /**
   * Builds the step classes a cloud restore should produce, in order. Indexes used elsewhere (0,
   * 1/2, 3, 2/4) depend on this layout, so reordering here means updating them.
   */
  private ArrayList<Class<?>> expectedHiveCloudRestoreSteps(
      boolean sentryMigration, boolean expectXferSteps) {
    ArrayList<Class<?>> steps = new ArrayList<>();
    if (expectXferSteps) {
      steps.add(HiveCloudXferMetaFileWork.class);
    }
    steps.add(HiveReplicationWork.class);
    steps.add(HiveReplicationWork.class);
    if (sentryMigration) {
      if (expectXferSteps) {
        steps.add(HiveCloudXferSentryJsonFileWork.class);
        steps.add(ConditionalCmdWork.class);
      } else {
        steps.add(RangerCloudImportCmdWork.class);
      }
    }
    return steps;
  }

  private void testRestoreFromCloud(
      HiveCloudReplicationCmdArgs.ReplicationOption option, String hiveServiceName, CmfEntityManager cmfEM,
      boolean sentryMigration, boolean expectXferSteps, boolean skipUrlPermissions,
      String migrationObjects, String exportFileStartPattern, String exportFileEndPattern,
      String dbPattern, List<String>tblPattern) {
    HiveCloudReplicationCmdArgs cloudArgs = persistAndGetSentryImportArgs(
        cmfEM, sentryMigration, skipUrlPermissions, option, hiveServiceName);
    // The args were already serialized into the persisted schedule, so this table pattern reaches
    // only the in-memory args passed to the command, not the stored schedule.
    if (dbPattern != null) {
      cloudArgs.tables.put(dbPattern, tblPattern);
    }
    SeqCmdWork seq =
      createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs, hiveServiceName);
    verifyClasses(seq.getSteps(),
                  expectedHiveCloudRestoreSteps(sentryMigration, expectXferSteps));
    // the second HiveReplicationWork step
    int idx = expectXferSteps ? 2 : 1;
    verifyReplicationOptionInHiveReplicationStep(seq.getSteps().get(idx),
      option == HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY);
    if (expectXferSteps) {
      // Index 3 is HiveCloudXferSentryJsonFileWork, so this also relies on sentryMigration being
      // true. "fred" must match the user given in persistAndGetSentryImportArgs.
      verifyTransferSentryJsonStep((CmdStep)(seq.getSteps().get(3)), "fred",
          "/foo/.cm/hive-staging/export-sentry-", ".json");
      HiveCloudXferMetaFileWork xfermetafilework =
          (HiveCloudXferMetaFileWork)((CmdStep)seq.getSteps().get(0)).getWork();
      // With a transfer step, the export file is copied to a local staging path. Without one (line
      // 98), the replication step reads the export straight from the s3a URL.
      String destExportFile = xfermetafilework.args.destinationPath;
      Assert.assertEquals("/foo/export.json", destExportFile);
    } else {
      HiveReplicationWork hiveReplWork =
          (HiveReplicationWork)((CmdStep)seq.getSteps().get(0)).getWork();
      Assert.assertEquals("s3a://my-bucket/path/export.json",
        hiveReplWork.args.exportFile);
    }
    // The Sentry import step sits at index 4 (after the Sentry JSON transfer at 3) when transfer
    // steps are expected, and at 2 otherwise. It only exists when sentryMigration is true, so
    // every caller passes true; with false, this get would run past the end of the step list.
    idx = expectXferSteps ? 4 : 2;
    verifyImportSentryStep(seq.getSteps().get(idx), migrationObjects, exportFileStartPattern,
                           exportFileEndPattern, expectXferSteps /* expectConditional */);
    // This checks the same step as the call above, this time for the URL-permission flag rather
    // than the file names.
    verifyImportSentryUrlPermissionsStep(seq.getSteps().get(idx),
        skipUrlPermissions, expectXferSteps);
  }

  @Test
  public void testRestoreFromCloudMetadataOnly() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean sentryMigration = true;
        boolean expectXferSteps = false;
        boolean skipUrlPermissions = false;
        // Metadata-only restore, without transfer steps; the replication step must report
        // metadata-only.
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY, "hive12", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          null, null);
      }
    });
  }

  @Test
  public void testRestoreFromCloudDataOnCloud() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean sentryMigration = true;
        boolean expectXferSteps = false;
        boolean skipUrlPermissions = false;
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, "hive12", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          null, null);
      }
    });
  }

  @Test
  public void testRestoreFromCloudDataOnCloudCdh7_0_3() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean sentryMigration = true;
        boolean expectXferSteps = true;
        boolean skipUrlPermissions = false;
        // hive14 is the service for which the cloud restore inserts the transfer steps.
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, "hive14", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          null, null);
      }
    });
  }

  @Test
  public void testRestoreFromCloudWithObjects() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean sentryMigration = true;
        boolean expectXferSteps = false;
        boolean skipUrlPermissions = false;
        // The db2* pattern with two table patterns should show up as two entries in the Sentry
        // migration objects after db1/t1.
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, "hive12", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1,db=db2*/tbl=tbl2*,db=db2*/tbl=table2",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          "db2*", ImmutableList.of("tbl2*", "table2"));
      }
    });
  }

  /**
   * Shared body for the two URL-permission tests, which differ only in the flag.
   */
  private void testRestoreFromCloudDataSkipUrlPermissions(
      final boolean skipUrlPermissions) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean sentryMigration = true;
        boolean expectXferSteps = false;
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, "hive12", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          null, null);
      }
    });
  }

  @Test
  public void testRestoreFromCloudDataDontSkipUrlPermissions() {
    testRestoreFromCloudDataSkipUrlPermissions(false);
  }

  @Test
  public void testRestoreFromCloudDataDoSkipUrlPermissions() {
    testRestoreFromCloudDataSkipUrlPermissions(true);
  }

  @Test
  public void testRestoreFromCloudNoRanger() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Sentry migration is requested here, and the hive13 service is expected to ignore it.
        HiveCloudReplicationCmdArgs cloudArgs13 = persistAndGetSentryImportArgs(
            cmfEM, true, false, HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY, "hive13");
        SeqCmdWork seq13 =
            createCommandAndGetSeqCmdWork(
            cmfEM, sdp, cloudArgs13, "hive13");
        // hive13 drops every Sentry step even though sentryMigration is true, so the expectation
        // is built with false.
        verifyClasses(seq13.getSteps(), expectedHiveCloudRestoreSteps(false, false));
      }
    });
  }

  private HiveReplicationCmdArgs persistAndGetHiveReplicationSentryArgs(
      CmfEntityManager cmfEM, boolean sentryMigration, boolean skipUrlPermissions,
      String hiveServiceName) {
    DbService hive = cmfEM.findServiceByName(hiveServiceName);
    HiveReplicationCmdArgs args = createArgs(hive, null);
    args.sentryMigration = sentryMigration;
    args.skipUrlPermissions = skipUrlPermissions;
    // Data replication must be on to get the HiveHdfsReplicationWork step; it needs the DistCp
    // args set below.
    args.replicateData = true;
    args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
    args.hdfsArguments.destinationPath = "/target";
    args.hdfsArguments.mapreduceServiceName = "mr1";
    DbCluster cluster = null;
    DbRole role = null;
    DbHost targetHost = null;
    Instant scheduleStartTime = Instant.now();
    Instant scheduleEndTime = null;
    long scheduleInterval = 1;
    ScheduleRepeatIntervalUnit intervalUnit = ScheduleRepeatIntervalUnit.DAY;
    boolean paused = true;
    DbCommandSchedule sch = new DbCommandSchedule(
        "HiveReplicationCommand",
        JsonUtil2.valueAsString(args),
        "schedulezzz", "schedulezzz description", cluster, hive, role, targetHost,
        scheduleStartTime, scheduleEndTime, scheduleInterval, intervalUnit,
        paused);
    cmfEM.persistCommandSchedule(sch);
    return args;
  }

  /**
   * Step layout for on-premises replication. With sentryMigration on, the Sentry steps land at
   * indexes 5 and 6, ahead of the final snapshot rename.
   */
  private ArrayList<Class<?>> expectedHiveReplicationSentrySteps(boolean sentryMigration) {
    ArrayList<Class<?>> steps = new ArrayList<>();
    steps.add(HiveReplicationWork.class);
    steps.add(HiveXferMetaFileWork.class);
    steps.add(HiveReplicationWork.class);
    steps.add(HiveHdfsReplicationWork.class);
    steps.add(HiveReplicationWork.class);
    if (sentryMigration) {
      steps.add(HiveXferSentryJsonFileWork.class);
      steps.add(ConditionalCmdWork.class);
    }
    steps.add(RenameSnapshotsCmdWork.class);
    return steps;
  }

  private SeqCmdWork createHiveReplicationSentryCommandAndGetSeqCmdWork(
      CmfEntityManager cmfEM, ServiceDataProvider sdp, HiveReplicationCmdArgs args,
      String serviceName, String errorMsg) {
    DbService hive = cmfEM.findServiceByName(serviceName);
    DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
    cmd.setService(hive);
    cmfEM.persistCommand(cmd);
    // getSeqCmdWork builds the step sequence from the given args directly, not from the persisted
    // schedule.
    HiveReplicationCommand hiveReplicationCommand11 = new HiveReplicationCommand(sdp);
    SeqCmdWork seq = hiveReplicationCommand11.getSeqCmdWork(cmd, hive,
        args);
    // Command state and message are checked only when an error is expected; every caller here
    // passes null, so these asserts never run.
    if (errorMsg != null) {
      Assert.assertEquals("Command state should be finished",
                   Enums.CommandState.FINISHED, cmd.getStateEnum());
      Assert.assertFalse("Command should be active", cmd.isActive());
      Assert.assertEquals("Wrong error message", errorMsg, cmd.getResultMessage());
    }
    return seq;
  }

  private void verifyRemoteExportSentry(CmdStep step, boolean sentryMigration) {
    HiveReplicationWork work = (HiveReplicationWork)step.getWork();
    HiveReplicationCmdArgs args = work.args;
    Assert.assertEquals("Wrong sentryMigration for remote export",
        sentryMigration, args.sentryMigration);
  }

  private void verifyHiveSentryConditionalWork(CmdWork work,
                                               boolean skipUrlPermissions) {
    Assert.assertTrue("Wrong type of CmdWork", work instanceof ConditionalCmdWork);
    ConditionalCmdWork conditionalCmdWork = (ConditionalCmdWork)work;
    // The Ranger import is expected to be the first inner step of the conditional work.
    RangerCloudImportCmdWork rangerImportWork = (RangerCloudImportCmdWork)
        conditionalCmdWork.getSteps().get(0).getWork();
    Assert.assertTrue("Wrong import filename",
        rangerImportWork.getOutputFileName().startsWith("hdfs:///foo/.cm/hive-staging/export-sentry-"));
    Assert.assertTrue("Wrong import filename",
        rangerImportWork.getOutputFileName().endsWith(".json"));
    Assert.assertEquals("Wrong skipUrlPermissions",
        skipUrlPermissions, rangerImportWork.isSkipUrlPermissions());
  }

  @Test
  public void testHiveReplicationSentryOff() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveReplicationCmdArgs args12 = persistAndGetHiveReplicationSentryArgs(
            cmfEM, false, false, "hive12");
        SeqCmdWork seq =
            createHiveReplicationSentryCommandAndGetSeqCmdWork(cmfEM, sdp, args12, "hive12", null);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSentrySteps(false));
        verifyRemoteExportSentry(seq.getSteps().get(0), false);
      }
    });
  }

  @Test
  public void testHiveReplicationSentryOn() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveReplicationCmdArgs args12 = persistAndGetHiveReplicationSentryArgs(
            cmfEM, true, false, "hive12");
        SeqCmdWork seq =
          createHiveReplicationSentryCommandAndGetSeqCmdWork(cmfEM, sdp, args12, "hive12", null);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSentrySteps(true));
        verifyRemoteExportSentry(seq.getSteps().get(0), true);
        // Index 5 is the Sentry JSON transfer; this cast depends on the layout in
        // expectedHiveReplicationSentrySteps(true).
        HiveXferSentryJsonFileWork xferSentryWork = (HiveXferSentryJsonFileWork)seq.getSteps().get(5).getWork();
        DistCpCommand.DistCpCommandArgs xferSentryArgs = xferSentryWork.args;
        Assert.assertEquals("Wrong number of source paths", 1, xferSentryArgs.sourcePaths.size());
        Assert.assertTrue("Wrong source path", xferSentryArgs.sourcePaths.get(0).
            startsWith("/foo/.cm/hive-staging/export-sentry-"));
        Assert.assertTrue("Wrong source path", xferSentryArgs.sourcePaths.get(0).
            endsWith(".json"));
        Assert.assertTrue("Wrong target path", xferSentryArgs.destinationPath.
          startsWith("/foo/.cm/hive-staging/export-sentry-"));
        Assert.assertTrue("Wrong traget path", xferSentryArgs.destinationPath.
            endsWith(".json"));
        // Index 6 is the ConditionalCmdWork wrapping the Ranger import.
        verifyHiveSentryConditionalWork(seq.getSteps().get(6).getWork(), false);
      }
    });
  }

  @Test
  public void testHiveReplicationSentryOnTargetNotUsingRanger() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveReplicationCmdArgs args13 = persistAndGetHiveReplicationSentryArgs(
            cmfEM, true, false, "hive13");
        SeqCmdWork seq =
          createHiveReplicationSentryCommandAndGetSeqCmdWork(cmfEM, sdp, args13, "hive13", null);
        // As with the cloud restore, hive13 gets the step list without Sentry transfer or import.
        verifyClasses(seq.getSteps(), expectedHiveReplicationSentrySteps(false));
        // The remote export step carries sentryMigration false even though the request asked for
        // true.
        verifyRemoteExportSentry(seq.getSteps().get(0), false);
      }
    });
  }

  @Test
  public void testHiveReplicationSentryOnWithUrlPermissions() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveReplicationCmdArgs args12 = persistAndGetHiveReplicationSentryArgs(
            cmfEM, true, true, "hive12");
        SeqCmdWork seq =
            createHiveReplicationSentryCommandAndGetSeqCmdWork(cmfEM, sdp, args12, "hive12", null);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSentrySteps(true));
        verifyRemoteExportSentry(seq.getSteps().get(0), true);
        verifyHiveSentryConditionalWork(seq.getSteps().get(6).getWork(), true);
      }
    });
  }
}
