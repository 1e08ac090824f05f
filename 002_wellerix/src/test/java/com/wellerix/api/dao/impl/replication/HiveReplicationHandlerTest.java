/*
 * Tests the Hive replication handler. It converts schedule arguments from the API model into
 * command arguments and back. It builds API replication results from a command's phase-keyed JSON
 * result data, which is held either in memory or in a file. It also reads MapReduce job info from
 * a command and validates schedules. Many steps set an API version through ApiVersionContext and
 * unset it in a finally block, because the handler's output changes with that version. Handlers
 * are often anonymous subclasses that override getHdfsService to return a fixed HDFS service.
 * Static JSON strings supply the EXPORT, DATA and IMPORT phase results.
 */
package com.wellerix.api.dao.impl.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHdfsReplicationArguments.ReplicationStrategy;
import com.wellerix.api.model.ApiHiveReplicationArguments;
import com.wellerix.api.model.ApiHiveReplicationError;
import com.wellerix.api.model.ApiHiveReplicationResult;
import com.wellerix.api.model.ApiHiveTable;
import com.wellerix.api.model.ApiImpalaUDF;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommand.DistCpCommandArgs;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.cmf.service.hive.HiveCmdWork.Type;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.distcp.avro.CopyStatus;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for Hive Replication Handler.
 *
 */
public class HiveReplicationHandlerTest {
  // Limit for the number of commands per schedule to return to the response.
  private static final int MAX_COMMANDS_PER_SCHEDULE = 100;
  // Limit for the number of tables per result to return to the response.
  private static final int MAX_TABLES_PER_RESULT = 100;
  // Limit for the number of errors per result to return to the response.
  private static final int MAX_ERRORS_PER_RESULT = 100;
  /**
   * The constructor takes the caps in the order commands, tables, errors. It is passed as the last
   * argument of createReplicationResult to check that 101 tables and 102 errors are cut to 100
   * each.
   */
  private static final ApiReplicationScheduleDataLimits LIMITS =
      new ApiReplicationScheduleDataLimits(
          MAX_COMMANDS_PER_SCHEDULE, MAX_TABLES_PER_RESULT, MAX_ERRORS_PER_RESULT);

  /**
   * Export-phase JSON with two tables and two functions under db1. The tests expect them to come
   * back in order as ApiHiveTable and ApiImpalaUDF entries, each with a count of 2.
   */
  private static final String EXPORT_RESULT = "{ \"tables\" : {" +
      "   \"db1\" : [ \"table1\", \"table2\" ] }, \"functions\" : {" +
      "   \"db1\" : [ \"func1(STRING)\", \"func2(INT)\" ] }, \"dryRun\" : false}";

  /**
   * Assigned in the static block below because its table and error lists are built with loops, and
   * a static final field must be assigned exactly once there.
   */
  private static final String IMPORT_RESULT;

  static {
    // Initialize a long string of unique tables that we have more than MAX_TABLES_PER_RESULT
    // of them (in this case, 101), so that we can check that the result is truncated.
    StringBuilder tablesBuilder  = new StringBuilder();
    // Runs for i from 0 to 100 and appends table1 through table101, which is 101 entries and one
    // more than MAX_TABLES_PER_RESULT. Each entry ends in a comma, so the last comma must be
    // stripped to keep the JSON valid.
    for (int i = 0; i < 101; i++) {
      tablesBuilder.append("\"table");
      tablesBuilder.append(i + 1);
      tablesBuilder.append("\",");
    }
    // Strip the last ',' from the table list.
    tablesBuilder.setLength(tablesBuilder.length() - 1);

    // Initialize a long string of unique errors so that we have more than
    // MAX_ERRORS_PER_RESULT of them (in this case, 102), so that we can verify that the result
    // is truncated.
    StringBuilder errorsBuilder  = new StringBuilder();
    // Add some errors for Hive tables.
    errorsBuilder.append("   {     \"database\" : \"db2\",     \"table\" : \"table3\",     " +
        "\"error\" : \"message\"   },");
    // Add some errors for Impala UDFs.
    errorsBuilder.append("   {     \"database\" : \"db2\",     \"function\" : \"func2(INT)\",     " +
        "\"error\" : \"message\"   },");
    // Add some errors for Hive functions.
    errorsBuilder.append("   {     \"database\" : \"db2\",     \"hiveFunction\" : " +
        "\"func3(STRING)\",     \"error\" : \"message\"   },");
    // Add more errors to test truncation.
    for (int i = 2; i < 101; i++) {
      // Runs for i from 2 to 100, adding 99 more table errors. With the three errors appended
      // above, the list holds 102 entries, the count the tests assert when no limits are given.
      errorsBuilder.append("   {     \"database\" : \"db2\",     \"table\" : \"table3\",     " +
          "\"error\" : \"message\"   },");
    }
    // Strip the last ',' from the entries.
    errorsBuilder.setLength(errorsBuilder.length() - 1);

    // Counters feed two groups of result getters. totalCounter fills the Expected getters and
    // currentCounter fills the Processed getters. For example, Partition is 566255 expected but
    // 70407 processed, while the other keys match. This JSON says dryRun true, yet the tests
    // assert isDryRun() false for the combined result while the command arguments carry dryRun
    // false.
    IMPORT_RESULT = "{ \"tables\" : {" +
      "   \"db1\" : [ " + tablesBuilder.toString() + " ] }, \"functions\" : {" +
      "   \"db1\" : [ \"func1(STRING)\" ] }, \"errors\" : [" +
      errorsBuilder.toString() + " ], \"dryRun\" : true, \"statsAvailable\" : true," +
      " \"currentCounter\" : {   \"Partition\" : 70407,   \"Function\" : 2," +
      "   \"Index\" : 0,   \"Database\" : 17,   \"Statistics\" : 0," +
      "   \"Table\" : 9544 }, \"totalCounter\" : {   \"Partition\" : 566255," +
      "   \"Function\" : 2,   \"Index\" : 0,   \"Database\" : 17,   \"Statistics\" : 0," +
      "   \"Table\" : 9544 }}";
    }

  /**
   * DATA phase JSON. The tests read its progress of 42 and its dryRun flag back through
   * getDataReplicationResult() once the IMPORT phase is present.
   */
  private static final String DATA_RESULT = "{ \"progress\" : 42, \"dryRun\" : true}";
  private static DistCpLogFetcher mockFetcher;

  /**
   * Short cluster and service names used to build ApiServiceRef and HDFS arguments in
   * testValidateSchedule.
   */
  private static final String CLUSTER_NAME = "a";
  private static final String HDFS_SERVICE_NAME = "b";
  private static final String YARN_SERVICE_NAME = "d";
  private static final String MR_SERVICE_NAME = "e";

  /**
   * Runs once before any test. The stub matches only the exact arguments 0L and 1000. Any other
   * readStatus call on this Mockito mock returns Mockito's default, an empty list.
   */
  @BeforeClass
  public static void setup() throws IOException {
    // Initialize a mock fetcher which returns 2 entries: one skipped, one failed.
    mockFetcher = mock(DistCpLogFetcher.class);
    try {
      List<FileCopyStatus> statusList = Lists.newLinkedList();
      // FileCopyStatus fields are set by position: path, then copy status, then message, as the
      // values show. The first entry is SKIPPED and the second is ERROR.
      FileCopyStatus status0 = new FileCopyStatus();
      status0.put(0, "path0");
      status0.put(1, CopyStatus.SKIPPED);
      status0.put(2, "message0");
      statusList.add(status0);
      FileCopyStatus status1 = new FileCopyStatus();
      status1.put(0, "path1");
      status1.put(1, CopyStatus.ERROR);
      status1.put(2, "message1");
      statusList.add(status1);
      // readStatus declares IOException, so the stubbing call sits in a try block. The exception
      // is passed on unchanged through the method's throws clause.
      when(mockFetcher.readStatus(0L, 1000)).thenReturn(statusList);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Builds the API arguments and, by hand, the command arguments they should map to. It then
   * checks the conversion in both directions and through a JSON round trip.
   */
  @Test
  public void testHiveArguments() {
    DbService hive = createHiveSvc(CdhReleases.CDH5_2_0);
    DbService hdfs = createHdfsSvc(CdhReleases.CDH5_2_0);

    // Good
    ApiHiveReplicationArguments apiArgs = new ApiHiveReplicationArguments();
    apiArgs.setSourceService(new ApiServiceRef("p1", "c1", "s1"));
    apiArgs.setTableFilters(Arrays.asList(new ApiHiveTable("d1", "t1"),
        new ApiHiveTable("d1", "t2")));
    apiArgs.setExportDir("/foo");
    apiArgs.setForce(true);
    apiArgs.setDryRun(true);
    apiArgs.setReplicateImpalaMetadata(true);
    apiArgs.setNumThreads(4);

    ApiHdfsReplicationArguments apiHdfsArgs = new ApiHdfsReplicationArguments();
    apiHdfsArgs.setDestinationPath("/foo");
    apiHdfsArgs.setMapreduceServiceName("mr1");
    apiHdfsArgs.setNumMaps(42);
    apiHdfsArgs.setSkipTrash(true);
    // When the feature is unavailable, the checksum flag stays unset here and in the expected
    // command arguments below, so both sides still match.
    if (ApiFeature.SKIP_CHECKSUM_LISTING.isAvailable()) {
      apiHdfsArgs.setSkipListingChecksumChecks(true);
    }
    apiHdfsArgs.setReplicationStrategy(ReplicationStrategy.DYNAMIC);
    apiHdfsArgs.setPreserveXAttrs(true);
    apiArgs.setReplicateData(true);
    apiArgs.setHdfsArguments(apiHdfsArgs);

    // Expected mirror of apiArgs. setForce(true) becomes overwrite, and the table filters are
    // grouped by database into the map d1 -> [t1, t2].
    HiveReplicationCmdArgs cmdArgs = new HiveReplicationCmdArgs();
    cmdArgs.sourcePeer = "p1";
    cmdArgs.sourceCluster = "c1";
    cmdArgs.sourceService = "s1";
    cmdArgs.exportDir = "/foo";
    cmdArgs.tables = ImmutableMap.of("d1", Arrays.asList("t1", "t2"));
    cmdArgs.overwrite = true;
    cmdArgs.dryRun = true;
    cmdArgs.setAlertConfig(new CmdAlertConfig());

    DistCpCommandArgs hdfsCmdArgs = new DistCpCommandArgs();
    hdfsCmdArgs.destinationPath = apiHdfsArgs.getDestinationPath();
    hdfsCmdArgs.mapreduceServiceName = apiHdfsArgs.getMapreduceServiceName();
    hdfsCmdArgs.numConcurrentMaps = apiHdfsArgs.getNumMaps();
    // Derived from the getter instead of hard-coded, so the expected value follows whatever
    // default abortOnError has, since it is never set above.
    hdfsCmdArgs.ignoreFailures = !apiHdfsArgs.getAbortOnError();
    // No API field sets update, yet the comparison below needs it true. Conversion must therefore
    // fill it in.
    hdfsCmdArgs.update = true;
    hdfsCmdArgs.skipTrash = true;
    if (ApiFeature.SKIP_CHECKSUM_LISTING.isAvailable()) {
      hdfsCmdArgs.skipListingCrcCheck = true;
    }
    hdfsCmdArgs.strategy = ReplicationStrategy.DYNAMIC;
    // The preserve string the comparison expects as the result of setPreserveXAttrs(true).
    hdfsCmdArgs.preserve = "x";
    cmdArgs.replicateData = true;
    cmdArgs.hdfsArguments = hdfsCmdArgs;
    cmdArgs.replicateImpalaMetadataUserOption = true;
    cmdArgs.numThreads = 4;

    // Overrides the package-level getHdfsService so the handler uses the local HDFS service with
    // release CDH5_2_0 instead of looking one up.
    HiveReplicationHandler repHandler = new HiveReplicationHandler() {
      @Override
      DbService getHdfsService(DbService hiveService) {
        return hdfs;
      }
    };

    ApiReplicationSchedule apiSch = new ApiReplicationSchedule();
    apiSch.setHiveArguments(apiArgs);

    // The comparison uses equals, so every field of HiveReplicationCmdArgs must match, including
    // the empty CmdAlertConfig and the nested DistCp arguments.
    SvcCmdArgs converted = repHandler.createCommandArguments(hive, apiSch, null, true);
    assertEquals(cmdArgs, converted);

    apiSch = new ApiReplicationSchedule();
    // The reverse direction writes new hive arguments into the given schedule in place, so a fresh
    // schedule is used to prove they are rebuilt entirely from cmdArgs.
    repHandler.createReplicationArguments(hive, cmdArgs, apiSch);
    assertEquals(apiArgs, apiSch.getHiveArguments());

    // Test JSON
    cmdArgs.dryRun = false;
    // dryRun was set to false before serializing, but the expected object has it true again. The
    // JSON overload called with true as its second argument turns the serialized false into true.
    converted = repHandler.createCommandArguments(JsonUtil2.valueAsString(cmdArgs), true);
    cmdArgs.dryRun = true;
    assertEquals(cmdArgs, converted);
  }

  /**
   * Checks the Impala metadata option at the feature's minimum API version. A null choice defaults
   * from the source release: true for CDH5_2_0 and false for CDH5_1_0. Explicit values survive
   * both conversions. The option reads as null below that version, and true is rejected on a
   * release without support. It then checks runInvalidateMetadata at versions 17 and 16.
   */
  @Test
  public void testImpalaReplicationOption() {
    ApiHiveReplicationArguments apiArgs = new ApiHiveReplicationArguments();
    apiArgs.setSourceService(new ApiServiceRef("p1", "c1", "s1"));
    apiArgs.setTableFilters(Arrays.asList(new ApiHiveTable("d1", "t1")));
    apiArgs.setHdfsArguments(new ApiHdfsReplicationArguments());

    ApiReplicationSchedule apiSch = new ApiReplicationSchedule();
    apiSch.setHiveArguments(apiArgs);
    int impalaMinApiVersion = ApiFeature.REPLICATION_IMPALA_METADATA_OPTION.getMinVersion();
    // Set to exactly the minimum so the option counts as supported. The outer finally unsets the
    // version even if an assertion fails.
    ApiVersionContext.setVersion(impalaMinApiVersion);
    try {
      // impala-capable source should default replicate impala metadata to true
      DbService hive = createHiveSvc(CdhReleases.CDH5_2_0);
      DbService hdfs = createHdfsSvc(CdhReleases.CDH5_2_0);

      HiveReplicationHandler repHandler = new HiveReplicationHandler() {
        @Override
        DbService getHdfsService(DbService hiveService) {
          return hdfs;
        }
      };

      // Null means the user made no choice, so createCommandArguments must pick the default from
      // the hive service's release.
      apiSch.getHiveArguments().setReplicateImpalaMetadata(null);
      HiveReplicationCmdArgs cmdArgs = (HiveReplicationCmdArgs) repHandler
          .createCommandArguments(hive, apiSch, null, true);
      assertTrue(cmdArgs.replicateImpalaMetadataUserOption);

      // Convert cmd args back to ApiHiveReplicationArguments
      cmdArgs.replicateImpalaMetadataUserOption = null; // simulate discovered value
      repHandler.createReplicationArguments(hive, cmdArgs, apiSch);
      assertTrue(apiSch.getHiveArguments().getReplicateImpalaMetadata());

      // source without impala support should default replicate impala metadata to false
      DbService hive1 = createHiveSvc(CdhReleases.CDH5_1_0);
      DbService hdfs1 = createHdfsSvc(CdhReleases.CDH5_1_0);

      HiveReplicationHandler repHandler1 = new HiveReplicationHandler() {
        @Override
        DbService getHdfsService(DbService hiveService) {
          return hdfs1;
        }
      };

      apiSch.getHiveArguments().setReplicateImpalaMetadata(null);
      HiveReplicationCmdArgs cmdArgs1 = (HiveReplicationCmdArgs) repHandler1
          .createCommandArguments(hive1, apiSch, null, true);
      // The same null request on a CDH5_1_0 source gives false, which shows that the default
      // depends on the release and not on a fixed value.
      assertFalse(cmdArgs1.replicateImpalaMetadataUserOption);

      // Convert cmd args back to ApiHiveReplicationArguments
      cmdArgs1.replicateImpalaMetadataUserOption = null; // simulate discovered value
      repHandler1.createReplicationArguments(hive1, cmdArgs1, apiSch);
      assertFalse(apiSch.getHiveArguments().getReplicateImpalaMetadata());

      // create impala-enabled schedule with replicate impala metadata = false
      DbService hive2 = createHiveSvc(CdhReleases.CDH5_2_0);
      DbService hdfs2 = createHdfsSvc(CdhReleases.CDH5_2_0);

      HiveReplicationHandler repHandler2 = new HiveReplicationHandler() {
        @Override
        DbService getHdfsService(DbService hiveService) {
          return hdfs2;
        }
      };

      apiSch.getHiveArguments().setReplicateImpalaMetadata(false);
      HiveReplicationCmdArgs cmdArgs2 = (HiveReplicationCmdArgs) repHandler2
          .createCommandArguments(hive2, apiSch, null, true);
      assertFalse(cmdArgs2.replicateImpalaMetadataUserOption);

      // Convert cmd args back to ApiHiveReplicationArguments
      repHandler2.createReplicationArguments(hive2, cmdArgs2, apiSch);
      assertFalse(apiSch.getHiveArguments().getReplicateImpalaMetadata());

      // create impala-enabled schedule with replicate impala metadata = true
      DbService hive3 = createHiveSvc(CdhReleases.CDH5_2_0);
      DbService hdfs3 = createHdfsSvc(CdhReleases.CDH5_2_0);

      HiveReplicationHandler repHandler3 = new HiveReplicationHandler() {
        @Override
        DbService getHdfsService(DbService hiveService) {
          return hdfs3;
        }
      };

      apiSch.getHiveArguments().setReplicateImpalaMetadata(true);
      HiveReplicationCmdArgs cmdArgs3 = (HiveReplicationCmdArgs) repHandler3
          .createCommandArguments(hive3, apiSch, null, true);
      assertTrue(cmdArgs3.replicateImpalaMetadataUserOption);

      // Convert cmd args back to ApiHiveReplicationArguments
      repHandler3.createReplicationArguments(hive3, cmdArgs3, apiSch);
      assertTrue(apiSch.getHiveArguments().getReplicateImpalaMetadata());
      // Try when CM API doesn't support it
      ApiVersionContext.setVersion(impalaMinApiVersion - 1);
      try {
        repHandler3.createReplicationArguments(hive3, cmdArgs3, apiSch);
        assertNull(apiSch.getHiveArguments().getReplicateImpalaMetadata());
      } finally {
        ApiVersionContext.setVersion(impalaMinApiVersion);
      }

      // create bad schedule with replicate impala metadata = true and no
      // impala service
      DbService hive4 = createHiveSvc(CdhReleases.CDH5_1_0);
      DbService hdfs4 = createHdfsSvc(CdhReleases.CDH5_1_0);

      HiveReplicationHandler repHandler4 = new HiveReplicationHandler() {
        @Override
        DbService getHdfsService(DbService hiveService) {
          return hdfs4;
        }
      };

      // Asking for true on a CDH5_1_0 source must throw IllegalArgumentException. fail() catches
      // the case where it is silently accepted.
      apiSch.getHiveArguments().setReplicateImpalaMetadata(true);
      try {
        repHandler4.createCommandArguments(hive4, apiSch, null, true);
        fail("Error expected for invalid impala replication option");
      } catch (IllegalArgumentException e) {
        // expected
      }
    } finally {
      ApiVersionContext.unsetVersion();
    }
    // Don't replicate invalidate metadata
    ApiVersionContext.setVersion(17);
    try {
      DbService hive = createHiveSvc(CdhReleases.CDH5_2_0);
      DbService hdfs = createHdfsSvc(CdhReleases.CDH5_2_0);

      HiveReplicationHandler repHandler = new HiveReplicationHandler() {
        @Override
        DbService getHdfsService(DbService hiveService) {
          return hdfs;
        }
      };
      // create schedule with replicate invalidate metadata set to false
      apiSch.getHiveArguments().setRunInvalidateMetadata(false);
      HiveReplicationCmdArgs cmdArgs = (HiveReplicationCmdArgs) repHandler
          .createCommandArguments(hive, apiSch, null, true);
      assertFalse(cmdArgs.runInvalidateMetadata);

      // Try modifying option to true
      apiSch.getHiveArguments().setRunInvalidateMetadata(true);

      repHandler.createReplicationArguments(hive, cmdArgs, apiSch);
      assertFalse(apiSch.getHiveArguments().getRunInvalidateMetadata());

      // create schedule with replicate invalidate metadata set to true
      apiSch.getHiveArguments().setRunInvalidateMetadata(true);
      HiveReplicationCmdArgs cmdArgs1 = (HiveReplicationCmdArgs) repHandler
          .createCommandArguments(hive, apiSch, null, true);
      assertTrue(cmdArgs1.runInvalidateMetadata);

      // Try modifying option to false
      apiSch.getHiveArguments().setRunInvalidateMetadata(false);

      repHandler.createReplicationArguments(hive, cmdArgs1, apiSch);
      assertTrue(apiSch.getHiveArguments().getRunInvalidateMetadata());

      // Try as though CM doesn't support it
      ApiVersionContext.setVersion(16);
      HiveReplicationCmdArgs cmdArgs2 = (HiveReplicationCmdArgs) repHandler
          .createCommandArguments(hive, apiSch, null, true);
      assertNull(cmdArgs2.runInvalidateMetadata);

      // Replication works though as an empty value is ignored
      repHandler.createReplicationArguments(hive, cmdArgs2, apiSch);
      assertNull(apiSch.getHiveArguments().getRunInvalidateMetadata());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  /**
   * Wraps the version-dependent checks so the version is unset even when an assertion throws
   * partway through.
   */
  @Test
  public void testHiveResult() {
    try {
      testHiveResultVersions();
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  public void testHiveResultVersions() {
    ApiVersionContext.setVersion(14);
    DbCommand cmd = CommandUtils.createCommand("foo");
    cmd.setActive(true);
    ApiReplicationCommand apiCmd = new ApiReplicationCommand();
    HiveReplicationHandler repHandler = new HiveReplicationHandler();

    // Test EXPORT result
    String result = String.format("{ \"%s\" : %s }", Type.EXPORT.name(),
        EXPORT_RESULT);
    cmd.setResultData(result.getBytes());
    HiveReplicationCmdArgs hiveArgs = new HiveReplicationCmdArgs();
    hiveArgs.dryRun = false;
    // The handler reads the dryRun flag and other settings from the command's serialized
    // arguments, not from the phase JSON.
    cmd.setArguments(JsonUtil2.valueAsString(hiveArgs));
    // With null limits nothing is truncated. Later steps show this with 101 tables and 102 errors.
    repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, null);
    ApiHiveReplicationResult res = apiCmd.getHiveResult();
    assertNotNull(res);
    assertNotNull(res.getTables());
    assertEquals(2, res.getTableCount().intValue());
    assertEquals(2, res.getTables().size());
    assertEquals(new ApiHiveTable("db1", "table1"), res.getTables().get(0));
    assertEquals(new ApiHiveTable("db1", "table2"), res.getTables().get(1));

    assertEquals(2, res.getImpalaUDFCount().intValue());
    assertEquals(2, res.getImpalaUDFs().size());
    assertEquals(new ApiImpalaUDF("db1", "func1(STRING)"),
        res.getImpalaUDFs().get(0));
    assertEquals(new ApiImpalaUDF("db1", "func2(INT)"),
        res.getImpalaUDFs().get(1));
    // The export JSON has no errors key, so the errors list is null, not empty.
    assertNull(res.getErrors());
    assertFalse(res.isDryRun());
    assertEquals(Type.EXPORT.name(), res.getPhase());
    // The arguments have no HDFS proxy user, so runAsUser stays null. See testHiveResultUserName
    // for the filled case.
    assertEquals(null, res.getRunAsUser());

    // Test DATA result
    result = String.format("{ \"%s\" : %s, \"%s\" : %s }", Type.EXPORT.name(),
        EXPORT_RESULT, Type.DATA.name(), DATA_RESULT);
    cmd.setResultData(result.getBytes());
    repHandler
        .createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
    assertEquals(Type.DATA.name(), apiCmd.getHiveResult().getPhase());
    assertFalse(res.isStatsAvailable());

    // Test IMPORT result
    result = String.format("{ \"%s\" : %s, \"%s\" : %s, \"%s\" : %s }",
        Type.EXPORT.name(), EXPORT_RESULT, Type.DATA.name(), DATA_RESULT,
        Type.IMPORT.name(), IMPORT_RESULT);
    cmd.setResultData(result.getBytes());
    repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, null);
    res = apiCmd.getHiveResult();
    assertNotNull(res);
    assertNotNull(res.getTables());
    assertEquals(101, res.getTables().size());
    assertEquals(new ApiHiveTable("db1", "table1"), res.getTables().get(0));
    assertEquals(new ApiHiveTable("db1", "table2"), res.getTables().get(1));

    assertEquals(1, res.getImpalaUDFCount().intValue());
    assertEquals(1, res.getImpalaUDFs().size());
    assertEquals(new ApiImpalaUDF("db1", "func1(STRING)"),
        res.getImpalaUDFs().get(0));

    assertNotNull(res.getErrors());
    assertEquals(102, res.getErrors().size());
    assertEquals(102, res.getErrorCount().intValue());
    // Errors keep their JSON order. The table error uses the three-argument constructor. The
    // function error uses four arguments with a null table. The hiveFunction error uses five
    // arguments with a null table and a null UDF.
    assertEquals(new ApiHiveReplicationError("db2", "table3", "message"),
        res.getErrors().get(0));
    assertEquals(new ApiHiveReplicationError("db2", null, "func2(INT)",
        "message"), res.getErrors().get(1));
    assertEquals(new ApiHiveReplicationError("db2", null, null, "func3(STRING)",
        "message"), res.getErrors().get(2));

    assertFalse(res.isDryRun());
    assertEquals(Type.IMPORT.name(), res.getPhase());
    assertNotNull(res.getDataReplicationResult());
    assertEquals(42, res.getDataReplicationResult().getProgress().intValue());
    assertTrue(res.getDataReplicationResult().isDryRun());

    assertTrue(res.isStatsAvailable());

    // Expected values come from totalCounter and processed values from currentCounter. Only
    // Partition differs: 566255 against 70407.
    assertEquals(17, res.getDbExpected().longValue());
    assertEquals(9544, res.getTableExpected().longValue());
    assertEquals(566255, res.getPartitionExpected().longValue());
    assertEquals(2, res.getFunctionExpected().longValue());
    assertEquals(0, res.getIndexExpected().longValue());
    assertEquals(0, res.getStatsExpected().longValue());

    assertEquals(17, res.getDbProcessed().longValue());
    assertEquals(9544, res.getTableProcessed().longValue());
    assertEquals(70407, res.getPartitionProcessed().longValue());
    assertEquals(2, res.getFunctionProcessed().longValue());
    assertEquals(0, res.getIndexProcessed().longValue());
    assertEquals(0, res.getStatsProcessed().longValue());

    //Test data limiters
    repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, LIMITS);
    res = apiCmd.getHiveResult();
    assertEquals(MAX_TABLES_PER_RESULT, res.getTables().size());
    assertEquals(MAX_ERRORS_PER_RESULT, res.getErrors().size());

    // Test old versions
    // 6 doesn't report tables
    ApiVersionContext.setVersion(6);
    // This step combines version 6, an inactive command and the SUMMARY view. The result carries
    // no phase, tables, UDFs or errors.
    cmd.setActive(false);
    repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
    assertNull(apiCmd.getHiveResult().getPhase());
    assertNull(apiCmd.getHiveResult().getTables());
    assertNull(apiCmd.getHiveResult().getImpalaUDFs());
    assertNull(apiCmd.getHiveResult().getErrors());

    // Test v3 result
    cmd.setActive(true);
    // The command is active again. At version 3 the lists of tables and errors are present but
    // their counts and the phase are null.
    ApiVersionContext.setVersion(3);
    repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
    assertNull(apiCmd.getHiveResult().getPhase());
    assertNull(apiCmd.getHiveResult().getTableCount());
    assertNotNull(apiCmd.getHiveResult().getTables());
    assertNull(apiCmd.getHiveResult().getErrorCount());
    assertNotNull(apiCmd.getHiveResult().getErrors());

    // 5 doesn't define udfCount.
    ApiVersionContext.setVersion(5);
    // At version 5 with the FULL view the UDF count and list are null. The errors stay, but the
    // function error at index 1 loses its UDF field.
    repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, null);
    res = apiCmd.getHiveResult();
    assertNull(res.getImpalaUDFCount());

    // 5 doesn't define udfs.
    assertNull(res.getImpalaUDFs());

    // 5 does not have functions in errors.
    assertNull(res.getErrors().get(1).getImpalaUDF());
  }

  /**
   * The source reference has no peer and the same service name, source, as the target hive
   * service. The call is expected to throw IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testSelfReplication() {
    DbService hive = new DbService("source", "HIVE");

    ApiHiveReplicationArguments apiArgs = new ApiHiveReplicationArguments();
    apiArgs.setSourceService(new ApiServiceRef(null, "c1", "source"));

    HiveReplicationHandler repHandler = new HiveReplicationHandler();
    ApiReplicationSchedule apiSch = new ApiReplicationSchedule();
    apiSch.setHiveArguments(apiArgs);

    repHandler.createCommandArguments(hive, apiSch, null, true);
  }

  @Test
  public void testHiveResultsFromFile() throws Exception {
    // Test hive result from file
    File tmp = File.createTempFile("hiveresult", ".json");
    try {
      // Writes the same three-phase JSON as above to a temporary file. The handler must read it
      // through the command's result data path instead of inline bytes.
      FileUtils.write(tmp,
          String.format("{ \"%s\" : %s, \"%s\" : %s, \"%s\" : %s }",
            Type.EXPORT.name(), EXPORT_RESULT, Type.DATA.name(), DATA_RESULT,
            Type.IMPORT.name(), IMPORT_RESULT));
      // Version 6 with an active command and the FULL view still reports tables, unlike the
      // inactive SUMMARY case in testHiveResultVersions.
      ApiVersionContext.setVersion(6);
      DbCommand cmd = CommandUtils.createCommand("foo");
      cmd.setResultDataPath(tmp.getAbsolutePath());
      cmd.setActive(true);
      HiveReplicationCmdArgs hiveArgs = new HiveReplicationCmdArgs();
      hiveArgs.dryRun = false;
      cmd.setArguments(JsonUtil2.valueAsString(hiveArgs));

      ApiReplicationCommand apiCmd = new ApiReplicationCommand();
      HiveReplicationHandler repHandler = new HiveReplicationHandler();
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, null);
      ApiHiveReplicationResult res = apiCmd.getHiveResult();
      assertNotNull(res);
      assertEquals(101, res.getTableCount().intValue());
      assertNotNull(res.getTables());
      assertEquals(101, res.getTables().size());
      assertEquals(new ApiHiveTable("db1", "table1"), res.getTables().get(0));
      assertEquals(new ApiHiveTable("db1", "table2"), res.getTables().get(1));
      assertEquals(1, res.getImpalaUDFCount().intValue());
      assertEquals(1, res.getImpalaUDFs().size());
      assertEquals(new ApiImpalaUDF("db1", "func1(STRING)"),
          res.getImpalaUDFs().get(0));
      assertFalse(res.isDryRun());
      assertEquals(Type.IMPORT.name(), res.getPhase());
      //Test data limiters
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, LIMITS);
      res = apiCmd.getHiveResult();
      assertEquals(MAX_TABLES_PER_RESULT, res.getTables().size());
    } finally {
      ApiVersionContext.unsetVersion();
      // Deleted in finally together with unsetting the version, so a failed assertion leaves
      // neither the file nor the version behind.
      tmp.delete();
    }
  }

  /**
   * Each call makes a new cluster with the given release. That release is what the Impala tests
   * vary to change the default.
   */
  private DbService createHiveSvc(Release cdhRelease) {
    DbCluster cluster = new DbCluster("test-cluster", cdhRelease);
    return new DbService(cluster, "test-hive", "HIVE");
  }

  private DbService createHdfsSvc(Release cdhRelease) {
    DbCluster cluster = new DbCluster("test-cluster", cdhRelease);
    return new DbService(cluster, "test-hdfs", "HDFS");
  }

  private DbCommand createTestCmd(String mrSvcName, String proxyUser) {
    DbCommand cmd = CommandUtils.createCommand("fake");
    cmd.setStartInstant(new Instant(1L));
    cmd.setEndInstant(new Instant(2L));
    cmd.setActive(false);

    DbCommandSchedule sch = new DbCommandSchedule("fake");

    String FAKE_ARGS = String.format("{ " +
            " \"@class\" : \"%s\"," +
            "  \"hdfsArguments\": {" +
            "     \"@class\" : \"%s\"," +
            "    \"mapreduceServiceName\" : \"%s\"," +
            "    \"proxyUser\" : \"%s\"" +
            "  }" +
            "}",
        HiveReplicationCmdArgs.class.getName(),
        DistCpCommandArgs.class.getName(),
        mrSvcName,
        proxyUser);

    cmd.setArguments(FAKE_ARGS);
    cmd.setSchedule(sch);

    return cmd;
  }

  @Test
  public void testHiveResultUserName() {
    CmfEntityManager mockEm = mock(CmfEntityManager.class);

    DbService mrService = new DbService("mr1", "MAPREDUCE");
    mrService.setId(1L);

    when(mockEm.findServiceByName(eq(mrService.getName()))).thenReturn(mrService);

    ApiVersionContext.setVersion(11);
    try {
      DbCommand cmd = createTestCmd("mr1", "systest");
      // createTestCmd leaves the command inactive, so it is switched on before building the
      // result.
      cmd.setActive(true);

      ApiReplicationCommand apiCmd = new ApiReplicationCommand();
      HiveReplicationHandler repHandler = new HiveReplicationHandler();

      // Test EXPORT result
      String result = String.format("{ \"%s\" : %s}", Type.EXPORT.name(),
          EXPORT_RESULT);
      cmd.setResultData(result.getBytes());
      // At version 11 runAsUser is expected to equal the proxyUser stored in the nested HDFS
      // arguments, here systest.
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, null);
      ApiHiveReplicationResult res = apiCmd.getHiveResult();
      assertEquals("systest", res.getRunAsUser());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testMapreduceJobInfo() {
    DbService hdfs = createHdfsSvc(CdhReleases.CDH5_2_0);
    HiveReplicationHandler repHandler = new HiveReplicationHandler() {
      @Override
      DbService getHdfsService(DbService hiveService) {
        return hdfs;
      }
    };

    // Builds a command whose arguments hold the MapReduce service name and whose DATA phase result
    // holds a job ID. getMapreduceJobInfo must combine the two.
    DbCommand cmd = CommandUtils.createCommand("foo");

    HiveReplicationCmdArgs hiveArgs = new HiveReplicationCmdArgs();
    hiveArgs.sourcePeer = "foo";
    DistCpCommand.DistCpCommandArgs hdfsArgs = new DistCpCommand.DistCpCommandArgs();
    hiveArgs.hdfsArguments= hdfsArgs;
    hdfsArgs.mapreduceServiceName = "f1";

    // The result data maps a phase name to a map of strings, the same shape as the JSON strings
    // above, serialized as bytes.
    Map<String, String> hdfsData = new HashMap<String, String>();
    hdfsData.put("jobId", "job-1");

    Map<String, Map<String, String>> hiveData = new HashMap<String, Map<String, String>>();
    hiveData.put(Type.DATA.name(), hdfsData);

    cmd.setArguments(JsonUtil2.valueAsString(hiveArgs));
    cmd.setResultData(JsonUtil2.valueAsBytes(hiveData));

    ReplicationHandler.JobInfo ji = repHandler.getMapreduceJobInfo(cmd);

    assertEquals(ji.getJobId(), hdfsData.get("jobId"));
    assertEquals(ji.getMapreduceServiceName(), hdfsArgs.mapreduceServiceName);
  }

  @Test
  public void testValidateSchedule() throws Exception {
    CmfEntityManager mockEm = mock(CmfEntityManager.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);

    // The first run is one day from now and the end is four days after that, with a one-day
    // interval.
    Date firstRunTime = new Instant(
        new Date()).plus(Duration.standardDays(1L)).toDate();
    ApiReplicationSchedule schedule = new ApiReplicationSchedule(1L, firstRunTime,
        new Instant(firstRunTime).plus(Duration.standardDays(4L)).toDate(), 1L,
        ApiScheduleInterval.DAY, false);

    HiveReplicationHandler handler = new HiveReplicationHandler();

    // both arguments are null
    try {
      // A new schedule has neither HDFS nor Hive arguments, so validation must fail with the
      // HIVE_ARGS_UNSPECIFIED message.
      handler.validateSchedule(sdp, mockEm, schedule);
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains(
          I18n.t(DistCpCommand.I18nKeys.HIVE_ARGS_UNSPECIFIED)));
    }

    // both arguments are set up
    ApiHdfsReplicationArguments args =
        new ApiHdfsReplicationArguments(new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME), "/a",
            "/b", MR_SERVICE_NAME, 1, null);
    schedule.setHdfsArguments(args);

    ApiHiveReplicationArguments hiveArgs = new ApiHiveReplicationArguments();
    schedule.setHiveArguments(hiveArgs);
    try {
      // With both argument kinds set, the message must name both, joined as
      // hdfsArguments,hiveArguments.
      handler.validateSchedule(sdp, mockEm, schedule);
      fail();
    } catch (IllegalArgumentException e) {
      List<String> argsErr = ImmutableList.of("hdfsArguments", "hiveArguments");
      assertTrue(e.getMessage().contains(
          I18n.t(DistCpCommand.I18nKeys.MORE_THAN_ONE_ARG_SPECIFIED,
          Joiner.on(",").join(argsErr))));
    }

    // source service null
    schedule.setHdfsArguments(null);
    // With the HDFS arguments cleared and a null Hive source service, the failure is
    // HIVE_SERVICE_NOT_SPECIFIED.
    hiveArgs.setSourceService(null);
    try {
      handler.validateSchedule(sdp, mockEm, schedule);
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains(
          I18n.t(DistCpCommand.I18nKeys.HIVE_SERVICE_NOT_SPECIFIED)));
    }

    // peer or cluster not set
    schedule.setHdfsArguments(null);
    // A source reference built from only two values is expected to fail with the INVALID_PEER_INFO
    // message.
    hiveArgs.setSourceService(new ApiServiceRef(CLUSTER_NAME, "<service>"));
    schedule.setHiveArguments(hiveArgs);
    try {
      handler.validateSchedule(sdp, mockEm, schedule);
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains(
          I18n.t(DistCpCommand.I18nKeys.INVALID_PEER_INFO)));
    }
  }
}
