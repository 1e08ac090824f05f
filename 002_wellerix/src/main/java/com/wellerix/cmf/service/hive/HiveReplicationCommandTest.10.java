package com.wellerix.cmf.service.hive;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.sentry.RangerCloudImportCmdWork;
import com.wellerix.cmf.service.sentry.SentryCloudExportCmdWork;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class HiveReplicationCommandTest extends AbstractServiceTest {

  @Test
  public void testSentryMigrationWithSingleObjectAndOverriddenExportFileSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(cmfEM, true);
        // A null exportDir lets the explicit sentryExportFile decide where the export is written.
        cloudArgs11.exportDir = null;  // override default directory
        cloudArgs11.sentryExportFile = "/a/b/c/d/e/f/stuff-aaaaaa.zzzz";

        SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(true));

        // The overridden export file is split into a stem and an extension. The assertion lets the
        // step add text between the two, so "stuff-aaaaaa.zzzz" is checked as
        // "/a/b/c/d/e/f/stuff-aaaaaa" plus ".zzzz".
        verifySentryMigrationStep(cmfEM, seq.getSteps().get(3), "db=db1/tbl=t1", "/a/b/c/d/e/f/stuff-aaaaaa", ".zzzz");
        // Step 4 copies the local sentry export to the bucket path under the fixed name
        // "sentry-export.json", whatever the local file is called.
        verifySentryXferStep(seq.getSteps().get(4), "/a/b/c/d/e/f/stuff-aaaaaa", ".zzzz", "s3a://my-bucket/path", "sentry-export.json");
      }
    });
  }

  @Test
  public void testSentryMigrationWithSingleObjectAndNoOutputDirectorySucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(cmfEM, true);
        // With no export directory and no file given, the export falls back to the Hive staging
        // directory with the default file name.
        cloudArgs11.exportDir = null;

        SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(true));

        verifySentryMigrationStep(cmfEM, seq.getSteps().get(3), "db=db1/tbl=t1", "/user/hive/.cm/hive-staging", "export-sentry.json");
        verifySentryXferStep(seq.getSteps().get(4), "/user/hive/.cm/hive-staging", "export-sentry.json", "s3a://my-bucket/path", "sentry-export.json");
      }
    });
  }

  @Test
  public void testSentryMigrationWithoutObjectsIgnored() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Passing false gives args with no migration objects. The build must then drop the sentry
        // steps, even though the service still depends on Sentry.
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(cmfEM, false);
        SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(false));
      }
    });
  }

  @Test
  public void testSentryMigrationWithoutDependenciesIgnored() {
    // remove the sentry dependency of hive11
    TestUtils.interpretCli(sdp, Lists.newArrayList("createconfig sentry_service null hive11"));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(cmfEM, true);
        SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(false));
      }
    });
  }

  /**
   * A local export only ever has the replication step, followed by the sentry export when
   * migration is on.
   */
  private ArrayList<Class<?>> expectedLocalExportSteps(boolean sentryMigration) {
    ArrayList<Class<?>> expected = new ArrayList<>();
    expected.add(HiveReplicationWork.class);
    if (sentryMigration) {
        expected.add(SentryCloudExportCmdWork.class);
    }
    return expected;
  }

  private List<CmdStep> testLocalExportWithSentry(CmfEntityManager cmfEM, boolean sentryMigration) {
    DbService hive1x = cmfEM.findServiceByName("hive11");
    HiveReplicationCmdArgs args11 =
      (HiveReplicationCmdArgs) createArgs(hive1x, null);

    // localExportOnly cuts the plan down to the steps listed by expectedLocalExportSteps.
    args11.localExportOnly = true;
    args11.sentryMigration = sentryMigration;
    args11.sentryExportFile = "/a/b/c/d/e/f/stuff-aaaaaa.zzzz";
    args11.exportDir = null;
    // The command is built from a persisted daily schedule whose JSON holds these args, so the
    // schedule must exist before getSeqCmdWork runs.
    DbCommandSchedule sch11 =
      new DbCommandSchedule("HiveReplicationCommand",
                            JsonUtil2.valueAsString(args11), "schedule11",
                            null /* config */, null /* configTemplate */,
                            hive1x,
                            null /* role */, null /* roleConfigTemplate */,
                            Instant.now(), null /* lastScheduledRun */,
                            1L /* repeatInterval */,
                            ScheduleRepeatIntervalUnit.DAY,
                            true /* active */);
    cmfEM.persistCommandSchedule(sch11);
    DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
    cmd.setService(hive1x);
    cmfEM.persistCommand(cmd);
    HiveReplicationCommand hiveReplicationCommand11 = new HiveReplicationCommand(sdp);
    SeqCmdWork seq = (SeqCmdWork) hiveReplicationCommand11.getSeqCmdWork(cmd,  hive1x, args11);

    verifyClasses(seq.getSteps(), expectedLocalExportSteps(sentryMigration));
    return seq.getSteps();
  }

  @Test
  public void testLocalExportWithSentryOn() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<CmdStep> steps = testLocalExportWithSentry(cmfEM, true);
        // Step 1 exists only when sentry migration is on, so this cast depends on the true flag
        // passed above.
        SentryCloudExportCmdWork sentryWork = (SentryCloudExportCmdWork)steps.get(1).getWork();
        // The table here comes from the args made by createArgs, not from the file override.
        Assert.assertEquals("db=db1/tbl=table1", sentryWork.getMigrationObjects());
        Assert.assertEquals("/a/b/c/d/e/f/stuff-aaaaaa.zzzz", sentryWork.getOutputFileName());
      }
    });
  }

  @Test
  public void testLocalExportWithSentryOff() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testLocalExportWithSentry(cmfEM, false);
      }
    });
  }

  /**
   * The import may be wrapped in a ConditionalCmdWork. In that case it must hold exactly one step,
   * and that step must be the import.
   */
  private void verifyImportSentryStep(CmdStep cmdStep, String filter,
                                      String exportFileStartPattern,
                                      String exportFileEndPattern,
                                      boolean expectConditional) {
    final RangerCloudImportCmdWork importWork;
    if (expectConditional) {
      // Go down to the conditional and double-check a few things
      Assert.assertTrue(cmdStep.getWork() instanceof ConditionalCmdWork);
      ConditionalCmdWork work = (ConditionalCmdWork)cmdStep.getWork();
      Assert.assertEquals(1, work.getSteps().size());
      Assert.assertTrue(work.getSteps().get(0).getWork() instanceof RangerCloudImportCmdWork);
      importWork = (RangerCloudImportCmdWork) work.getSteps().get(0).getWork();
    } else {
      Assert.assertTrue(cmdStep.getWork() instanceof RangerCloudImportCmdWork);
      importWork = (RangerCloudImportCmdWork) cmdStep.getWork();
    }
    Assert.assertEquals(filter, importWork.getFilter());
    // Only the suffix is checked, because the file name may carry generated text before it.
    Assert.assertTrue(importWork.getOutputFileName().endsWith(exportFileEndPattern));
    // The import under test must apply permissions for real, never as a dry run.
    Assert.assertFalse(importWork.isDryRun());
  }

  /**
   * This checks the same wrapping as verifyImportSentryStep and then only the skipUrlPermissions
   * flag.
   */
  private void verifyImportSentryUrlPermissionsStep(CmdStep cmdStep,
                                                   boolean skipUrlPermissions,
                                                   boolean expectConditional) {
    final RangerCloudImportCmdWork importWork;
    if (expectConditional) {
      // Go down to the conditional and double-check a few things
      Assert.assertTrue("Expected ConditionalCmdWork", cmdStep.getWork() instanceof ConditionalCmdWork);
      ConditionalCmdWork work = (ConditionalCmdWork)cmdStep.getWork();
      Assert.assertEquals("Wrong number of steps in work", 1, work.getSteps().size());

      CmdWork work2 = work.getSteps().get(0).getWork();
      Assert.assertTrue("Step has wrong type", work2 instanceof RangerCloudImportCmdWork);
      importWork = (RangerCloudImportCmdWork) work2;
    } else {
      CmdWork work = cmdStep.getWork();
      Assert.assertTrue("Step has wrong type", work instanceof RangerCloudImportCmdWork);
      importWork = (RangerCloudImportCmdWork) work;
    }
    Assert.assertEquals("ImportWork has wrong skipUrlPermissions",
                        skipUrlPermissions, importWork.isSkipUrlPermissions());
  }

  private void verifyTransferSentryJsonStep(CmdStep cmdStep, String sourceAccount,
                                            String exportFileStartPattern,
                                            String exportFileEndPattern) {
    Assert.assertTrue(cmdStep.getWork() instanceof HiveCloudXferSentryJsonFileWork);
    HiveCloudXferSentryJsonFileWork work = (HiveCloudXferSentryJsonFileWork) cmdStep.getWork();
    // The transfer pulls from the source account into local storage, so it has no destination
    // cloud account.
    Assert.assertNull(work.args.destinationCloudAccount);
    Assert.assertEquals(sourceAccount, work.args.sourceAccount);

    // Exactly one remote file maps to a local name: the bucket path plus "sentry-export.json" maps
    // to "sentry-export.json".
    Assert.assertEquals(1, work.exportMetaFile.size());
    Optional<Map.Entry<String, String>> entry = work.exportMetaFile.entrySet().stream().findFirst();
    Assert.assertEquals("s3a://my-bucket/path/sentry-export.json", entry.get().getKey());
    Assert.assertEquals("sentry-export.json", entry.get().getValue());
    Assert.assertTrue(work.args.destinationPath.startsWith(exportFileStartPattern));
    Assert.assertTrue(work.args.destinationPath.endsWith(exportFileEndPattern));
  }

  private void verifyRemoteExportStep(CmdStep cmdStep, String sourceAccount, boolean sentryMigration, boolean metadataOnly) {
    Assert.assertTrue(cmdStep.getWork() instanceof HiveRemoteExportWork);
    HiveRemoteExportWork work = (HiveRemoteExportWork) cmdStep.getWork();
    Assert.assertTrue(work.args instanceof HiveCloudReplicationCmdArgs);
    HiveCloudReplicationCmdArgs hiveArgs = (HiveCloudReplicationCmdArgs) work.args;
    Assert.assertEquals(sentryMigration, hiveArgs.sentryMigration);
    Assert.assertEquals(sourceAccount, hiveArgs.destinationAccount);
    // The remote export turns the migration around: the source account becomes its destination and
    // its own source account stays null.
    Assert.assertNull(hiveArgs.sourceAccount);
    Assert.assertTrue(hiveArgs.cloudMigration != null && hiveArgs.cloudMigration.booleanValue()); // NOPMD

    if (!metadataOnly) {
      // The remote export copies data unless the run is metadata only, in which case it uses
      // METADATA_ONLY.
      Assert.assertEquals(HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA, hiveArgs.replicationOption);
    } else {
      Assert.assertEquals(HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY, hiveArgs.replicationOption);
    }

    // No MapReduce service is named for the remote export.
    Assert.assertNull(hiveArgs.hdfsArguments.mapreduceServiceName);
  }

  private void verifyReplicationOptionInHiveReplicationStep(CmdStep cmdStep, boolean metadataOnly) {
    Assert.assertTrue(cmdStep.getWork() instanceof HiveReplicationWork);
    HiveReplicationWork work = (HiveReplicationWork) cmdStep.getWork();
    Assert.assertTrue(work.args instanceof HiveCloudReplicationCmdArgs);
    HiveCloudReplicationCmdArgs hiveArgs = (HiveCloudReplicationCmdArgs) work.args;

    if (!metadataOnly) {
      // On the Hive replication step a full migration keeps the data in the cloud instead of
      // copying it, unlike the remote export step.
      Assert.assertEquals(HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, hiveArgs.replicationOption);
    } else {
      Assert.assertEquals(HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY, hiveArgs.replicationOption);
    }
  }

  private void testMigrationToCloud(CmfEntityManager cmfEM, boolean multipleObjects, boolean overrideExportFile,
                                    boolean metadataOnly, boolean targetHasRanger,
                                    boolean expectXferSteps) {
    boolean sentryMigration = true;

    // These defaults are the prefix and suffix of the generated export file name. They are
    // replaced only when transfer steps are expected and the export file is overridden; otherwise
    // the override never reaches the assertions.
    String exportFileStart = "/foo/.cm/hive-staging/export-sentry-";
    String exportFileEnd = ".json";
    if (expectXferSteps && overrideExportFile) {
      exportFileStart = "/a/b/c/d/e/f/stuff-";
      exportFileEnd = ".zzzz";
    }
    // Transfer steps are expected only for hive11. Otherwise hive12 is the target that has Ranger
    // and hive13 the one without it, so the flags choose the service the step list is built for.
    String hiveServiceName = expectXferSteps ? "hive11" :
                             targetHasRanger ? "hive12" : "hive13";
    String filter = "db=db1/tbl=t1";
    if (multipleObjects) {
      // The filter lists objects in database order: db1's table first, then db2*'s two tables in
      // the order they are put into the args below, joined by commas.
      filter = "db=db1/tbl=t1,db=db2*/tbl=tbl2*,db=db2*/tbl=table2";
    }

    HiveCloudReplicationCmdArgs cloudArgs = persistAndGetSentryMigrationArgs(cmfEM, true, true, metadataOnly, hiveServiceName);
    if (multipleObjects) {
          // Adding db2* tables here must match the multi-object filter built above.
          cloudArgs.tables.put("db2*", ImmutableList.of("tbl2*", "table2"));
    }
    if (expectXferSteps && overrideExportFile) {
      cloudArgs.sentryExportFile = "/a/b/c/d/e/f/stuff-aaaaaa.zzzz";
    }

    SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs, hiveServiceName);

    verifyClasses(seq.getSteps(), expectedMigrationToCloudSteps(targetHasRanger, expectXferSteps));

    // The first step is always the remote export. Its destination account must be the source
    // account of the migration args.
    verifyRemoteExportStep(seq.getSteps().get(0), "fred", true, metadataOnly);

    // With transfer steps, a sentry export and a transfer sit ahead of the Hive replication step
    // and push it from index 2 to index 3.
    int idx = expectXferSteps ? 3 : 2;
    verifyReplicationOptionInHiveReplicationStep(seq.getSteps().get(idx), metadataOnly);

    if (expectXferSteps) {
      // The transfer step reads from the "barney" account and writes the sentry JSON under the
      // expected export file name.
      verifyTransferSentryJsonStep(seq.getSteps().get(4), "barney", exportFileStart, exportFileEnd);
    }

    if (targetHasRanger) {
      // The Ranger import follows the Hive replication step, or the sentry JSON transfer when one
      // exists, which gives index 5 or 3.
      idx = expectXferSteps ? 5 : 3;

      // A direct migration to cloud yields a plain import step, not one wrapped in a conditional.
      verifyImportSentryStep(seq.getSteps().get(idx), filter, exportFileStart, exportFileEnd, false);
    }
  }

  @Test
  public void testMigrationToCloudWithMetadataAndDataSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {

        boolean multipleObjects = false;
        boolean overrideExportFile = false;
        boolean metadataOnly = false;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataOnlySucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {

        boolean multipleObjects = false;
        boolean overrideExportFile = false;
        boolean metadataOnly = false;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataAndDataMultipleObjectsSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = true;
        boolean overrideExportFile = false;
        boolean metadataOnly = false;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataOnlyMultipleObjectsSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = true;
        boolean overrideExportFile = false;
        boolean metadataOnly = true;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataAndDataAndExportFileSpecifiedSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = false;
        boolean overrideExportFile = true;
        boolean metadataOnly = false;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataOnlyAndExportFileSpecifiedSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = false;
        boolean overrideExportFile = true;
        boolean metadataOnly = true;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithNoRanger() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = true;
        boolean overrideExportFile = true;
        boolean metadataOnly = true;
        boolean targetHasRanger = false;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }
}
