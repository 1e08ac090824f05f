package com.wellerix.cmf.service.hive;

import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHiveReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.sentry.RangerCloudImportCmdWork;
import com.wellerix.cmf.service.sentry.SentryCloudExportCmdWork;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveReplicationCommandTest extends AbstractServiceTest {
  private static final Logger LOG =
    LoggerFactory.getLogger(HiveReplicationCommandTest.class);

  /**
   * Builds replication arguments through the real ReplicationHandler and runs only the first step
   * of the resulting sequence. It returns the process that this step recorded, so the caller can
   * inspect the process. It requires that the first step is a HiveReplicationWork whose doWork
   * returns a ResultFetcherWorkOutput; otherwise the casts fail.
   */
  private DbProcess getHiveReplicationWorkDbProcess(
      CmfEntityManager cmfEM,
      String srcHiveService,
      String destHiveService,
      Release expectedCdhRelease) {

    // Service
    DbService srcService = cmfEM.findServiceByName(srcHiveService);
    DbService destService = cmfEM.findServiceByName(destHiveService);
    // Makes sure the fixture cluster has the release the caller expects before any arguments are
    // derived from it.
    Assert.assertEquals(expectedCdhRelease, srcService.getCluster().getCdhVersion());

    // Schedule
    ApiReplicationSchedule schedule = new ApiReplicationSchedule();
    ApiHdfsReplicationArguments hdfsArgs = new ApiHdfsReplicationArguments();
    ApiHiveReplicationArguments hiveArgs = new ApiHiveReplicationArguments();
    // The same HDFS arguments object is set on both the Hive arguments and the schedule, so both
    // views share one instance.
    hiveArgs.setHdfsArguments(hdfsArgs);
    hiveArgs.setDryRun(false);
    hiveArgs.setReplicateImpalaMetadata(null);
    hiveArgs.setSourceService(new ApiServiceRef(null,
                                                srcService.getCluster().getName(),
                                                srcHiveService));
    hiveArgs.setReplicateData(true);
    schedule.setHiveArguments(hiveArgs);
    schedule.setHdfsArguments(hdfsArgs);


    // Get args
    HiveReplicationCmdArgs args =
      (HiveReplicationCmdArgs) ReplicationHandler.getHandler(destService, true)
              .createCommandArguments(destService, schedule, null, true);

    LOG.info("Generated HiveReplicationCmdArgs: srcService={}, destService={}, args={}",
             srcHiveService, destHiveService, args.toString());

    // Entities
    DbService hiveSvc = cmfEM.findServiceByName(destHiveService);
    DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
    cmd.setService(hiveSvc);
    cmfEM.persistCommand(cmd);

    // Work
    HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);
    // These values are overwritten after createCommandAndArguments, so the work is built with a
    // fixed dry-run, overwrite and data setting whatever the handler produced.
    args.dryRun = false;
    args.overwrite = false;
    args.replicateData = true;
    SeqCmdWork seq = hiveReplicationCommand.getSeqCmdWork(cmd, destService, args);
    HiveReplicationWork work = (HiveReplicationWork) seq.getSteps().get(0).getWork();
    CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);
    ResultFetcherWorkOutput wo = (ResultFetcherWorkOutput) work.doWork(ctx);

    return cmfEM.findProcess(wo.getProcessId());
  }

  @Test
  public void testImpalaSSLConfig() {
    // set config values
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig client_services_ssl_enabled true impala5",
        "createconfig ssl_client_truststore_location /foo/trust.jks hdfs5",
        "createconfig ssl_client_truststore_password cloudera hdfs5"
        ));

    // Each check runs in its own transaction, so the config written by interpretCli before it is
    // visible when the service is looked up again.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs5 = cmfEM.findServiceByName("hdfs5");
        HiveReplicationWork hiveReplicationWork = new HiveReplicationWork();
        Map<String, String> sslConfig = hiveReplicationWork.getImpalaSslConfig(cmfEM, hdfs5.getCluster(), hdfs5);
        // With client SSL enabled on impala5, exactly the truststore location and password from
        // hdfs5 are expected, and nothing else.
        Assert.assertTrue(sslConfig.size() == 2);
        Assert.assertTrue(sslConfig.get("SSL_TRUSTSTORE_LOCATION").equals("/foo/trust.jks"));
        Assert.assertTrue(sslConfig.get("SSL_TRUSTSTORE_PASSWORD").equals("cloudera"));
      }
    });

    // set client_services_ssl_enabled to false
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig client_services_ssl_enabled false impala5"
        ));
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs5 = cmfEM.findServiceByName("hdfs5");
        HiveReplicationWork hiveReplicationWork = new HiveReplicationWork();
        Map<String, String> sslConfig = hiveReplicationWork.getImpalaSslConfig(cmfEM, hdfs5.getCluster(), hdfs5);
        // Once SSL is disabled the map is expected to be empty, not null.
        Assert.assertTrue(sslConfig.size() == 0);
      }
    });
  }

  @Test
  public void testHiveXferS3Config() {
    // Rollback keeps the lookups from leaving changes behind for other tests.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbExternalAccount account = cmfEM.findExternalAccountByName("accountName1");
            DbService hdfs = cmfEM.findServiceByName("hdfs1");
            Map<String, String> configs = HiveCloudXferMetaFileWork.translateToHadoopConf(sdp, hdfs, account);
            Assert.assertEquals("accesskey1", configs.get("fs.s3a.access.key"));
            Assert.assertEquals("secretkey1", configs.get("fs.s3a.secret.key"));

            account = cmfEM.findExternalAccountByName("accountName3");
            configs = HiveCloudXferMetaFileWork.translateToHadoopConf(sdp, hdfs, account);
            // accountName3 is expected to produce no S3 keys at all, so the map is empty.
            Assert.assertEquals(0L, configs.size());
          }
        }
    );
  }

  @Test
  public void testHiveReplColumnStatsArgs() {
    HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
    args.exportFile = "exportfile";
    args.allowColumnStats = true;
    List<String> processArgs = args.toCommandArguments(
        HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    // The -v flag is expected only when allowColumnStats is true. Both null and false must leave
    // it out.
    Assert.assertTrue(processArgs.contains("-v"));

    args.allowColumnStats = null;
    processArgs = args.toCommandArguments(
        HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    Assert.assertFalse(processArgs.contains("-v"));

    args.allowColumnStats = false;
    processArgs = args.toCommandArguments(
        HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    Assert.assertFalse(processArgs.contains("-v"));
  }

  @Test
  public void testHiveReplUseMultiThreadingArgs() {
    HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
    args.exportFile = "exportfile";
    args.numThreads = 4;

    List<String> processArgs = args.toCommandArguments(
            HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    Assert.assertTrue(processArgs.contains("-numThreads"));
    // The thread count must come right after the flag as its own argument, for example
    // "-numThreads" followed by "4".
    int idx = processArgs.indexOf("-numThreads");
    Assert.assertEquals("4", processArgs.get(idx + 1));

    args.numThreads = null;
    processArgs = args.toCommandArguments(
        HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    // A null numThreads omits the flag entirely rather than passing a default.
    Assert.assertFalse(processArgs.contains("-numThreads"));
  }

  @Test
  public void testHiveReplGetSeqCmdWork() {
    // Events are cleared so that events from earlier tests do not mix with this one.
    evPub.getEvents().clear();

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive1 = cmfEM.findServiceByName("hive1");
        HiveReplicationCmdArgs args = createArgs(hive1, null);
        // A persisted schedule holding the serialized arguments is set up alongside the command.
        DbCommandSchedule sch = new DbCommandSchedule(
                "HiveReplicationCommand",
                JsonUtil2.valueAsString(args),
                "schedule1",
                null,
                null,
                hive1,
                null,
                null,
                Instant.now(),
                null,
                1L,
                ScheduleRepeatIntervalUnit.DAY,
                true);
        cmfEM.persistCommandSchedule(sch);

        DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
        cmd.setService(hive1);
        cmfEM.persistCommand(cmd);

        HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);
        setupCheckMetadataArgs(args);
        HiveReplicationCommand hiveReplicationCommandSpy = Mockito.spy(hiveReplicationCommand);
        final String testException = "Test generated exception";
        // Forcing setHiveReplArgs to throw checks that getSeqCmdWork catches a RuntimeException
        // and returns null. It also checks that the command is marked as failed rather than
        // letting the exception escape.
        Mockito.doThrow(new RuntimeException(testException))
                .when(hiveReplicationCommandSpy)
                .setHiveReplArgs(
                        Matchers.<DbCommand>any(),
                        Matchers.<HiveReplicationCmdArgs>any(),
                        Matchers.<DbService>any(),
                        Matchers.<DbService>any(),
                        Matchers.<CmfEntityManager>any(),
                        Matchers.<Map<String, String>>any());
        SeqCmdWork seq = hiveReplicationCommandSpy.getSeqCmdWork(cmd, hive1, args);
        Assert.assertNull(seq);
        assertCommandFailedWithRuntimeException(cmd, new RuntimeException(testException));
      }
    });
  }

  /**
   * Fills in the fields that getSeqCmdWork reads before it reaches setHiveReplArgs, so the stubbed
   * exception is the failure that gets hit.
   */
  private void setupCheckMetadataArgs(HiveReplicationCmdArgs args) {
    args.dryRun = false;
    args.overwrite = false;
    args.replicateData = true;
    args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
    args.hdfsArguments.destinationPath = "/target";
    args.hdfsArguments.mapreduceServiceName = "mr1";
  }

  /**
   * A failed command is expected to be finished, inactive and unsuccessful. Its message must equal
   * the localized RUNTIME_EXCEPTION_CAUGHT text built from the exception's toString, so the
   * exception's type and message must match the one that was thrown.
   */
  private void assertCommandFailedWithRuntimeException(DbCommand cmd, Exception e) {
    Assert.assertFalse(cmd.isSuccess());
    Assert.assertEquals(Enums.CommandState.FINISHED, cmd.getStateEnum());
    Assert.assertFalse(cmd.isActive());
    Assert.assertEquals(I18n.t(HiveReplicationCommand.I18nKeys.RUNTIME_EXCEPTION_CAUGHT.getKey(),
            e.toString()),
            cmd.getResultMessage());
  }

  /**
   * Expected step classes for a cloud backup, in order. With sentryMigration the list grows from 3
   * to 5 entries: index 3 is the Sentry export and index 4 is the transfer of its JSON file, which
   * the Sentry migration tests pick out by these indexes.
   */
  private ArrayList<Class<?>> expectedHiveCloudBackupSteps(boolean sentryMigration) {
    ArrayList<Class<?>> steps = new ArrayList<>();
    steps.add(HiveReplicationWork.class);
    steps.add(HiveHdfsReplicationWork.class);
    steps.add(HiveCloudXferMetaFileWork.class);
    if (sentryMigration) {
      steps.add(SentryCloudExportCmdWork.class);
      steps.add(HiveCloudXferMetaFileWork.class);
    }
    return steps;
  }

  /**
   * Expected step classes for migration to the cloud. The transfer steps are optional, and the
   * Sentry JSON transfer is added only when both sentryMigration and expectTransferSteps are true.
   * RangerCloudImportCmdWork depends only on sentryMigration.
   */
  private ArrayList<Class<?>> expectedMigrationToCloudSteps(boolean sentryMigration,
      boolean expectTransferSteps) {
    ArrayList<Class<?>> steps = new ArrayList<>();
    steps.add(HiveRemoteExportWork.class);
    if (expectTransferSteps) {
      steps.add(HiveCloudXferMetaFileWork.class);
    }
    steps.add(HiveReplicationWork.class);
    // The second HiveReplicationWork follows the first directly, so expected lists must keep both
    // entries in this order; verifyClasses compares the steps by position.
    steps.add(HiveReplicationWork.class);
    if (sentryMigration) {
      if (expectTransferSteps) {
        steps.add(HiveCloudXferSentryJsonFileWork.class);
      }
      steps.add(RangerCloudImportCmdWork.class);
    }
    return steps;
  }

  private HiveCloudReplicationCmdArgs persistAndGetSentryMigrationArgs11(
      CmfEntityManager cmfEM, boolean sentryMigration) {
    return persistAndGetSentryMigrationArgs(cmfEM, sentryMigration, false, false, "hive11");
  }

  private HiveCloudReplicationCmdArgs persistAndGetSentryMigrationArgs(
      CmfEntityManager cmfEM,
      boolean sentryMigration,
      boolean addSourceAccount,
      boolean metadataOnly,
      String hiveServiceName) {
    DbService hive = cmfEM.findServiceByName(hiveServiceName);
    String sourceAccount = null;
    if (addSourceAccount) {
      // The source account is set only on request, so by default createCloudArgs receives null for
      // it.
      sourceAccount = "fred";
    }
    HiveCloudReplicationCmdArgs cloudArgs = createCloudArgs(
        sourceAccount,
        "barney");
    // METADATA_ONLY when metadataOnly is true, otherwise METADATA_AND_DATA.
    cloudArgs.replicationOption = metadataOnly ?
        HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY :
        HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;
    cloudArgs.sentryMigration = sentryMigration;
    DbCommandSchedule sch = new DbCommandSchedule(
        "HiveReplicationCommand",
        JsonUtil2.valueAsString(cloudArgs),
        "schedulexx",
        null,
        null,
        hive,
        null,
        null,
        Instant.now(),
        null,
        1L,
        ScheduleRepeatIntervalUnit.DAY,
        true);
    cmfEM.persistCommandSchedule(sch);
    return cloudArgs;
  }

  private SeqCmdWork createCommandAndGetSeqCmdWork(
      CmfEntityManager cmfEM,
      ServiceDataProvider sdp,
      HiveCloudReplicationCmdArgs cloudArgs,
      String serviceName) {
    return createCommandAndGetSeqCmdWork(
        cmfEM, sdp, cloudArgs, serviceName, null);
  }

  private SeqCmdWork createCommandAndGetSeqCmdWork(
      CmfEntityManager cmfEM,
      ServiceDataProvider sdp,
      HiveCloudReplicationCmdArgs cloudArgs,
      String serviceName,
      String errorMsg) {
    DbService hive = cmfEM.findServiceByName(serviceName);
    DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
    cmd.setService(hive);
    cmfEM.persistCommand(cmd);
    HiveReplicationCommand hiveReplicationCommand11 = new HiveReplicationCommand(sdp);
    SeqCmdWork seq = hiveReplicationCommand11.getSeqCmdWork(cmd, hive, cloudArgs);
    // State and message are checked only when an error message is expected. A null errorMsg skips
    // these checks and just returns the sequence.
    if (errorMsg != null) {
      Assert.assertEquals(Enums.CommandState.FINISHED, cmd.getStateEnum());
      Assert.assertFalse(cmd.isActive());
      Assert.assertEquals(errorMsg, cmd.getResultMessage());
    }
    return seq;
  }

  private void verifySentryMigrationStep(CmfEntityManager cmfEM,
      CmdStep step,
      String migrationObjects,
      String exportFileStartPattern,
      String exportFileEndPattern) {
    Assert.assertTrue("Wrong CmdWork type", step.getWork() instanceof SentryCloudExportCmdWork);
    SentryCloudExportCmdWork work = (SentryCloudExportCmdWork) step.getWork();
    // The export step is expected to target the role named ss11.
    DbRole sentryServer = cmfEM.findRoleByName("ss11");
    Assert.assertEquals(sentryServer.getId(), work.getRoleId());
    Assert.assertEquals(migrationObjects, work.getMigrationObjects());
    Assert.assertTrue(work.getOutputFileName().startsWith(exportFileStartPattern));
    Assert.assertTrue(work.getOutputFileName().endsWith(exportFileEndPattern));
  }

  private void verifySentryXferStep(CmdStep step,
      String sourceStartPattern,
      String sourceEndPattern,
      String destinationStartPattern,
      String destinationEndPattern) {
    Assert.assertTrue("Wrong CmdWork type", step.getWork() instanceof HiveCloudXferMetaFileWork);
    HiveCloudXferMetaFileWork work = (HiveCloudXferMetaFileWork) step.getWork();
    // Only the first source path is checked.
    String source = work.args.sourcePaths.get(0);
    String destination = work.args.destinationPath;
    Assert.assertTrue(source.startsWith(sourceStartPattern));
    Assert.assertTrue(source.endsWith(sourceEndPattern));
    Assert.assertTrue(destination.startsWith(destinationStartPattern));
    Assert.assertTrue(destination.endsWith(destinationEndPattern));
  }

  @Test
  public void testSentryMigrationWithSingleObjectSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(
            cmfEM,
            true);
        SeqCmdWork seq = createCommandAndGetSeqCmdWork(
            cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(true));
        // Index 3 is the Sentry export step in the five-step backup list. The table filter db1
        // with t1 turns into the object string "db=db1/tbl=t1".
        verifySentryMigrationStep(
            cmfEM, seq.getSteps().get(3), "db=db1/tbl=t1",
            "/foo/.cm/hive-staging/export-sentry-",
            ".json");
        verifySentryXferStep(seq.getSteps().get(4),
            "/foo/.cm/hive-staging/export-sentry-",
            ".json",
            "s3a://my-bucket/path",
            "sentry-export.json");
      }
    });
  }

  @Test
  public void testSentryMigrationWithMultipleObjectsSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(
            cmfEM,
            true);
        // Each table pattern under a database becomes its own object entry. Adding "db2*" with two
        // tables yields two more entries after the db1 one, joined by commas.
        cloudArgs11.tables.put("db2*", ImmutableList.of("tbl2*", "table2"));
        SeqCmdWork seq = createCommandAndGetSeqCmdWork(
            cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(true));
        verifySentryMigrationStep(cmfEM, seq.getSteps().get(3),
            "db=db1/tbl=t1,db=db2*/tbl=tbl2*,"
                +
                "db=db2*/tbl=table2",
            "/foo/.cm/hive-staging/export-sentry-", ".json");
        verifySentryXferStep(seq.getSteps().get(4),
            "/foo/.cm/hive-staging/export-sentry-",
            ".json",
            "s3a://my-bucket/path",
            "sentry-export.json");
      }
    });
  }
}
