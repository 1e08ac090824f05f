package com.wellerix.cmf.service.hive;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ReplicationManagerDaoImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.impala.InvalidateMetadataCmdWork;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Exercises how HiveReplicationCommand.getSeqCmdWork builds its step list for one set of args and
 * one service. The test mutates the same args object and service config from step to step, so each
 * block depends on the flags left set by the blocks before it; reordering blocks changes what each
 * assertion checks.
 */
public class HiveReplicationCommandTest extends AbstractServiceTest {

    @Test
    public void testSeqCmdWork() throws IOException {
        // Clears events left by earlier tests so this run starts from an empty event list.
        evPub.getEvents().clear();
        // All lookups, config changes and persists share one entity manager, so config written by
        // om.setConfig is seen by the getSeqCmdWork calls that follow it in the same transaction.
        runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
            @Override
            public void run(final CmfEntityManager em) {
                DbService sourceHive = em.findServiceByName("hive1");
                // Only the args are built here; the schedule id and name checked below come from
                // setupCheckMetadataArgs, not from this schedule.
                HiveReplicationCmdArgs a = createArgs(sourceHive, null);
                DbCommandSchedule sch = new DbCommandSchedule(
                        "HiveReplicationCommand",
                        JsonUtil2.valueAsString(a), "schedule1", null, null, sourceHive, null, null,
                        new Instant(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
                // The schedule is stored so a persisted schedule exists for the source service
                // while the command work is built.
                em.persistCommandSchedule(sch);
                // Just need an instance of DbCommand to call getSeqCmdWork.
                DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
                cmd.setService(sourceHive);
                em.persistCommand(cmd);
                HiveReplicationCommand command = new HiveReplicationCommand(sdp);
                // Must run before the first getSeqCmdWork call so the schedule id 123 and name
                // "fooSchedule" asserted below are already on the args.
                setupCheckMetadataArgs(a);

                // Create a HiveReplicationCmdArgs with no trigger and verify
                SeqCmdWork seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(false, true, false));
                // The first expectation passes false for the metadata check flag, so the hdfs step
                // index is looked up with the check step still present.
                HiveHdfsReplicationWork hdfsReplicationWork = getHiveHdfsReplicationWork(seq, false);
                Assert.assertEquals(123L, hdfsReplicationWork.args.getScheduleId().longValue());
                Assert.assertEquals("fooSchedule", hdfsReplicationWork.args.getScheduleName());

                // Verify the import step carries the schedule info
                HiveReplicationWork hiveReplicationWork = getImportStep(seq, a.dryRun || a.overwrite, a.replicateData);
                Assert.assertEquals(123L, hiveReplicationWork.args.getScheduleId().longValue());
                Assert.assertEquals("fooSchedule", hiveReplicationWork.args.getScheduleName());
                // With no lastSuccessfulEventId on the args, the import step must carry none
                // either.
                Assert.assertEquals(null, hiveReplicationWork.args.lastSuccessfulEventId);

                // Test skip metadata check environment safety valve
                EnvironmentParamSpec envSafetyValveParam = (EnvironmentParamSpec) sdp
                        .getServiceHandlerRegistry().get(sourceHive)
                        .getEnvironmentSafetyValveForService();
                HashMap<String, String> val = Maps.newHashMap();
                val.put("SKIP_HIVE_METADATA_CHECK", "true");
                // From here on the metadata check is skipped for hive1, which is why every later
                // expectation passes true as the first flag.
                om.setConfig(em, envSafetyValveParam, val, sourceHive, null, null, null, null);
                // Verify the steps with the metadata check skipped
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));
                // Verify when we dry run, that the arguments are propagated
                a.dryRun = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));
                // The dry run flag must reach the hdfs replication step, not only the top level
                // args.
                hdfsReplicationWork = getHiveHdfsReplicationWork(seq, true);
                Assert.assertTrue(hdfsReplicationWork.args.dryRun);

                // Verify the steps when we overwrite
                a.overwrite = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                a.dryRun = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                // Local export only leaves just the export step.
                a.localExportOnly = true;
                // With localExportOnly set, exactly one HiveReplicationWork step remains, whatever
                // dryRun and overwrite are.
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        Lists.<Class<?>>newArrayList(HiveReplicationWork.class));
                // Reset at once so the blocks below see the full step list again.
                a.localExportOnly = false;

                // Turn off data replication and verify the steps
                a.dryRun = false;
                a.overwrite = false;
                // From here data is not replicated, so expectations pass false as the second flag
                // and no hdfs step is expected.
                a.replicateData = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, false));

                // Dry run without data replication
                a.dryRun = true;

                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(true, false, false));

                // Overwrite without data replication
                a.overwrite = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, false));

                a.dryRun = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, false));

                // Metadata transfer tests on the hive10 service
                DbService hiveServiceWithFeatureTransferMeta = em.findServiceByName("hive10");

                // replicateData=true turns on metadata transfer
                a.replicateData = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd,
                        hiveServiceWithFeatureTransferMeta, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false, true, false, true));

                a.replicateData = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd,
                        hiveServiceWithFeatureTransferMeta, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, false, true, false, false));

                // Now with a lastSuccessfulEventId, which is part of the work args
                a.lastSuccessfulEventId = 100L;
                a.replicateData = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                // Without a lastSuccessfulEventId no trigger is used, even with
                // incremental export enabled.
                DbService sourceHive1 = em.findServiceByName("hive1");
                Map<String, String> val1 = Maps.newHashMap();
                val1.put("USE_INCR_EXPORT_SUPPORT", "true");
                // Written to hive1's replication safety valve; sourceHive and sourceHive1 look up
                // the same service, so later calls on sourceHive see it.
                om.setConfig(em, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, val1, sourceHive1,
                        null, null, null, null);
                a.lastSuccessfulEventId = null;
                a.replicateData = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                a.lastSuccessfulEventId = 100L;
                a.replicateData = true;
                // If the source does not report incremental export support, no
                // trigger steps are added.
                final ReplicationManagerDaoImpl replicationManager = Mockito.mock(ReplicationManagerDaoImpl.class);
                // From here every newReplicationManager call returns this mock, so the reported
                // replication state controls whether trigger steps are built.
                Mockito.when(ScmDAOFactory.getSingleton().newReplicationManager()).thenReturn(replicationManager);
                // Reports no incremental export support, so no trigger steps are added even with
                // an event id and the safety valve on.
                ApiReplicationState replicationState = new ApiReplicationState(false);
                Mockito.when(replicationManager.getReplicationState(Matchers.anyString(), Matchers.anyString(),
                        Matchers.eq(DataView.SUMMARY)))
                        .thenReturn(replicationState);
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                // If the source supports incremental export, the trigger steps are added.
                replicationState = new ApiReplicationState(true);
                Mockito.when(replicationManager.getReplicationState(Matchers.anyString(), Matchers.anyString(),
                        Matchers.eq(DataView.SUMMARY)))
                        .thenReturn(replicationState);
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, true));
                // The first trigger step may fail without failing the command, unless
                // FAIL_ON_INCR_EXPORT_FAILURE is set (checked further down).
                Assert.assertTrue(seq.getSteps().get(0).ignoreFailure());
                // The second step wraps the export in a ConditionalCmdWork, and when it is skipped
                // it reports EXPORT_STEP_SKIPPED.
                ConditionalCmdWork exportStage = ((ConditionalCmdWork)seq.getSteps().get(1).getWork());
                Assert.assertEquals(HiveReplicationCommand.I18nKeys.EXPORT_STEP_SKIPPED.getKey(),
                        exportStage.getSkipMsgKey());

                // The trigger steps are also added when we do not replicate the data
                a.lastSuccessfulEventId = 100L;
                a.replicateData = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, true));
                Assert.assertTrue(seq.getSteps().get(0).ignoreFailure());
                exportStage = ((ConditionalCmdWork)seq.getSteps().get(1).getWork());
                Assert.assertEquals(HiveReplicationCommand.I18nKeys.EXPORT_STEP_SKIPPED.getKey(),
                        exportStage.getSkipMsgKey());

                // If the source does not support REPLICATION_HIVE_XFER_META, the
                // metadata transfer step is left out.
                if (ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable()) {
                    // A spy keeps the real step building and only stubs the feature check; the
                    // null source argument must match what getSeqCmdWork passes for the stub to
                    // apply.
                    HiveReplicationCommand mockCommand = (HiveReplicationCommand) Mockito.spy(command);
                    Mockito.when(mockCommand.sourceSupportsFeature(null,
                            ApiFeature.REPLICATION_HIVE_XFER_META, em)).thenReturn(false);
                    seq = (SeqCmdWork) mockCommand.getSeqCmdWork(cmd, sourceHive, a);
                    verifyClasses(seq.getSteps(),
                            expectedHiveReplicationSteps(true, false, true, false, false, false));
                }

                // numThreads is set on the import step unless the source lacks
                // multithreading support
                if (ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING.isAvailable()) {
                    seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                    // The import step index depends on the same flags as the expectations:
                    // metadata check skipped, no data replication, trigger steps present.
                    HiveReplicationWork importWork = getImportStep(seq, true, false, true);
                    // Without a user value, numThreads is still filled in on the import step when
                    // the source supports multithreading.
                    Assert.assertTrue(importWork.args.numThreads != null);

                    HiveReplicationCommand mockCommand = (HiveReplicationCommand) Mockito.spy(command);
                    Mockito.when(mockCommand.sourceSupportsFeature(null,
                            ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING, em))
                            .thenReturn(false);
                    seq = (SeqCmdWork) mockCommand.getSeqCmdWork(cmd, sourceHive, a);
                    importWork = getImportStep(seq, true, false, true);
                    // When the source lacks multithreading support, numThreads stays null on the
                    // import step.
                    Assert.assertTrue(importWork.args.numThreads == null);
                }

                // Kept for the rest of the test, so later blocks run with an explicit thread
                // count.
                a.numThreads = 4;
                if (ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING.isAvailable()) {
                    // With numThreads set by the user
                    seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                    HiveReplicationWork importWork = getImportStep(seq, true, false, true);
                    Assert.assertTrue(importWork.args.numThreads != null);

                    // numThreads is kept whether or not the transfer step is present
                    HiveReplicationCommand mockCommand = (HiveReplicationCommand) Mockito.spy(command);
                    Release cdhVersion = sourceHive.getServiceVersion();
                    // The stub's argument must equal the service version that getSeqCmdWork
                    // passes, or the real method runs.
                    Mockito.when(mockCommand.isTransferStepPresent(cdhVersion)).thenReturn(true);
                    seq = (SeqCmdWork) mockCommand.getSeqCmdWork(cmd, sourceHive, a);
                    importWork = getImportStep(seq, true, false, true);
                    Assert.assertTrue(importWork.args.numThreads != null);

                    Mockito.when(mockCommand.isTransferStepPresent(cdhVersion)).thenReturn(false);
                    seq = (SeqCmdWork) mockCommand.getSeqCmdWork(cmd, sourceHive, a);
                    importWork = getImportStep(seq, true, false, true);
                    // numThreads is kept on the import step for both answers of
                    // isTransferStepPresent.
                    Assert.assertTrue(importWork.args.numThreads != null);
                }

                // If FAIL_ON_INCR_EXPORT_FAILURE is set to true, the first step
                // no longer ignores failure.
                val1.put("FAIL_ON_INCR_EXPORT_FAILURE", "true");
                om.setConfig(em, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, val1, sourceHive1,
                        null, null, null, null);
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, true));
                // With FAIL_ON_INCR_EXPORT_FAILURE set, a failure of the first trigger step fails
                // the command.
                Assert.assertFalse(seq.getSteps().get(0).ignoreFailure());
                exportStage = ((ConditionalCmdWork)seq.getSteps().get(1).getWork());
                Assert.assertEquals(HiveReplicationCommand.I18nKeys.EXPORT_STEP_SKIPPED.getKey(),
                        exportStage.getSkipMsgKey());

                // Turn off USE_TRANSFER_META_FILE_STEP.
                // seq work are: export, copy, import
                val1.clear();
                a.replicateData = true;
                a.overwrite = false;
                val1.put("USE_TRANSFER_META_FILE_STEP", "false");
                om.setConfig(em, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, val1, sourceHive1,
                        null, null, null, null);
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                // With USE_TRANSFER_META_FILE_STEP set to false, only export, copy and import
                // steps remain.
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveReplicationWork.class,
                        HiveHdfsReplicationWork.class,
                        HiveReplicationWork.class));

                // with cloud replication turned on, we expect a work to transfer
                // metadata - the HiveCloudXferMetaFileWork
                HiveCloudReplicationCmdArgs cloudArgs = createCloudArgs(null, "accountName1");
                cloudArgs.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, cloudArgs);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveReplicationWork.class,
                        HiveHdfsReplicationWork.class,
                        HiveCloudXferMetaFileWork.class));

                cloudArgs.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY;
                // METADATA_ONLY drops the HiveHdfsReplicationWork step and keeps export and
                // transfer.
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, cloudArgs);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveReplicationWork.class,
                        HiveCloudXferMetaFileWork.class));

                // for metadata transfer to cloud, it is an error for source service to be present
                cloudArgs.sourceService = "anyName";
                try {
                    // The failure is recorded on the command and null is returned, not thrown; an
                    // IllegalArgumentException escaping here fails the test.
                    seq = (SeqCmdWork)command.getSeqCmdWork(cmd, sourceHive, cloudArgs);
                    Assert.assertNull(seq);
                    assertCommandFailedWithRuntimeException(cmd,
                            new IllegalArgumentException("Should not have source service."));
                }
                catch (IllegalArgumentException re) {
                    Assert.fail("Should not throw IllegalArgumentException");
                }

                // with cloud replication restoring from cloud, we expect 4 to 5 steps:
                // (1) a copy step from cloud to the export directory        - the HiveCloudXferMetaFileWork
                // (2) a work to import metadata to HMS                      - the HiveReplicationWork
                // (3) optional hdfs replication step (HiveHdfsReplicationWork) if data is replicated
                // (4) run an import command to import the table to Hive     - the HiveReplicationWork
                // (5) optionally, run an invalidate metadata command        - the InvalidateMetadataCmdWork
                HiveCloudReplicationCmdArgs cloudArgs2 = createCloudArgs("accountName1", null);
                cloudArgs2.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;
                // With runInvalidateMetadata off, no InvalidateMetadataCmdWork is added at the
                // end.
                cloudArgs2.runInvalidateMetadata = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, cloudArgs2);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveCloudXferMetaFileWork.class,
                        HiveReplicationWork.class,
                        HiveHdfsReplicationWork.class,
                        HiveReplicationWork.class));

                DbService sourceHive2 = em.findServiceByName("hive3");
                cloudArgs2.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY;
                cloudArgs2.runInvalidateMetadata = true;
                // On hive3 with runInvalidateMetadata on, InvalidateMetadataCmdWork is added after
                // the second import step.
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive2, cloudArgs2);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveCloudXferMetaFileWork.class,
                        HiveReplicationWork.class,
                        HiveReplicationWork.class,
                        InvalidateMetadataCmdWork.class));


                // A second schedule on hive3 with invalidate metadata turned on
                DbService sourceHive3 = em.findServiceByName("hive3");
                HiveReplicationCmdArgs a2 = createArgs(sourceHive3, null);
                DbCommandSchedule sch2 = new DbCommandSchedule(
                        "HiveReplicationCommand",
                        JsonUtil2.valueAsString(a2), "schedule2", null, null, sourceHive3, null, null,
                        new Instant(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
                em.persistCommandSchedule(sch2);
                // Just need an instance of DbCommand to call getSeqCmdWork.
                DbCommand cmd2 = CommandUtils.createCommand("HiveReplicationCommand");
                cmd2.setService(sourceHive3);
                em.persistCommand(cmd2);
                HiveReplicationCommand command2 = new HiveReplicationCommand(sdp);
                // The first expectation flag is false here because the metadata check safety valve
                // was only set on hive1.
                a2.runInvalidateMetadata = true;

                seq = (SeqCmdWork) command2.getSeqCmdWork(cmd2, sourceHive3, a2);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(false, true, false,
                                true, true, false));
            }
        });
    }

    /**
     * Returns the HiveHdfsReplicationWork step of the sequence.
     */
    private HiveHdfsReplicationWork getHiveHdfsReplicationWork(SeqCmdWork seq,
            boolean skipHiveMetadataCheck) {
        // Index 2 is the hdfs step's position in the base sequence; getCorrectStep shifts it by
        // the given flags.
        int index = getCorrectStep(skipHiveMetadataCheck, true, false, 2);
        return (HiveHdfsReplicationWork) ((CmdStep) seq.getSteps().get(index)).getWork();
    }

    /**
     * Returns the import HiveReplicationWork step of the sequence.
     */
    private HiveReplicationWork getImportStep(SeqCmdWork seq,
            boolean skipHiveMetadataCheck, boolean replicateData, boolean incremental) {
        // Index 3 is the import step's position in the base sequence, shifted by the given flags
        // in the same way as the hdfs step.
        int index = getCorrectStep(skipHiveMetadataCheck, replicateData, incremental, 3);
        return (HiveReplicationWork) ((CmdStep) seq.getSteps().get(index)).getWork();
    }

}
