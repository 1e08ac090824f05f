/*
 * Exercises HdfsReplicationHandler as it converts HDFS replication schedules between API argument
 * objects and stored DistCp command arguments, builds API replication results from a finished
 * command's JSON result data, and validates schedules. Most tests set a version on
 * ApiVersionContext first and unset or restore it in a finally block, because the expected output
 * and the ApiFeature checks depend on that version. A shared handler subclass is built once in
 * setup and swaps in a mocked log fetcher and a static mocked entity manager. Stubs that one test
 * adds to that entity manager stay in place for the tests that run after it. The conversion tests
 * compare a forward conversion against hand-built expected arguments, then convert back and
 * compare again.
 */
package com.wellerix.api.dao.impl.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHdfsCloudReplicationArguments;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHdfsReplicationArguments.ReplicationStrategy;
import com.wellerix.api.model.ApiHdfsReplicationResult;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtilsTest;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DistCpCloudCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommand.DistCpCommandArgs;
import com.wellerix.cmf.service.hdfs.DistCpCommand.I18nKeys;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.distcp.avro.CopyStatus;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
 * Unit tests for {@link HdfsReplicationHandler}
 */
public class HdfsReplicationHandlerTest {

  /**
   * JSON result document that the command result tests parse: progress 42, a dry-run flag, one
   * counter group keyed by the copy mapper's counter class name with ten named counters, a job id
   * and two snapshotted directories. checkResult expects the failure totals to be sums of these
   * counters: files failed is 31 FAIL + 7 SKIPONERR = 38, and bytes failed is 310 + 75 = 385. The
   * copied, skipped, deleted and expected values pass through unchanged.
   */
  private static final String JSON_RESULT =
      String.format("{ \"progress\" : 42, \"dryRun\" : true, " +
          "\"counters\" : { " +
          "  \"%s\" : { " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d, " +
          "    \"%s\" : %d " +
        "  }" +
          "}, \"jobId\" : \"job42\", \"snapshottedDirs\" : [ \"/user/a\", \"/user/b\" ]" +
          "}",
          "com.wellerix.enterprise.distcp.mapred.CopyMapper$Counter",
          Counter.COPY.name(), 10,
          Counter.BYTESCOPIED.name(), 100,
          Counter.SKIP.name(), 20,
          Counter.BYTESSKIPPED.name(), 200,
          Counter.FILESDELETED.name(), 25,
          Counter.FAIL.name(), 31,
          Counter.BYTESFAILED.name(), 310,
          Counter.SKIPONERR.name(), 7,
          Counter.BYTESSKIPPEDONERR.name(), 75,
          Counter.FILESEXPECTED.name(), 42
          );

  /**
   * Static and shared by every test in the class; the anonymous handler returns it from getEm, and
   * the stubs added by verifyJobInfo and testValidateSchedule stay active for any test that runs
   * later.
   */
  private final static CmfEntityManager mockEm = mock(CmfEntityManager.class);
  /**
   * Returned by the anonymous handler in place of a real fetcher; its only stub answers
   * readStatus(0, 1000).
   */
  private static DistCpLogFetcher mockFetcher = mock(DistCpLogFetcher.class);
  /**
   * Built once in setup and used by the result tests; the other tests create plain handlers that
   * use neither mock.
   */
  private static HdfsReplicationHandler repHandler;

  // These are arbitrary IDs just to make the unit tests happy.
  private static final String CLUSTER_NAME = "a";
  private static final String HDFS_SERVICE_NAME = "b";
  private static final String YARN_SERVICE_NAME = "d";
  /**
   * These names are the keys testValidateSchedule stubs on mockEm, so the MR and YARN names must
   * differ from the HDFS name for the wrong-type check to resolve to the HDFS service.
   */
  private static final String MR_SERVICE_NAME = "e";

  @BeforeClass
  public static void setup() throws IOException {
    try {
      // Two per-file statuses, filled through Avro positional puts in the field order path,
      // status, message. testHdfsCommandResult expects only the ERROR entry, path1, back as a
      // failed file, so the SKIPPED entry must be left out.
      List<FileCopyStatus> statusList = Lists.newLinkedList();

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

      // The stub matches only the arguments 0 and 1000; a call with any other arguments falls to
      // Mockito's default answer.
      when(mockFetcher.readStatus(0, 1000)).thenReturn(statusList);
    } catch (IOException e) {
      throw e;
    }
    // Anonymous subclass that overrides the two package-visible hooks, so result building reads
    // the mocks instead of real services.
    repHandler = new HdfsReplicationHandler() {
      /**
       * Overrides getDistCpLogFetcher in order to return a mocked
       * version.
       */
      @Override
      DistCpLogFetcher getDistCpLogFetcher(ServiceDataProvider sdp, DbCommand command) {
        return mockFetcher;
      }

      /**
       * Returns the mocked entity manager.
       */
      @Override
      CmfEntityManager getEm() {
        return mockEm;
      }
    };
  }

  @Test
  public void testHdfsArgsConversionWithOldVersion() {
    // Version 9 is below both thresholds in testHdfsArgsConversion, 10 for xattrs and 11 for
    // exclusion filters, so those steps are skipped.
    testHdfsArgsConversion(9);
  }

  @Test
  public void testHdfsArgsConversion() {
    // Version 43 passes both thresholds, so every step in testHdfsArgsConversion runs.
    testHdfsArgsConversion(43);
  }

  @Test
  public void testHdfsAclArgsConversion() {
    // The cluster release is CDH 5.2.0; the ACL flag comes only from the stubbed service config
    // map below.
    DbService hdfs = createHdfsSvc(CdhReleases.CDH5_2_0);

    ApiVersionContext.setVersion(10);
    // Spy whose getServiceConfigsMap returns the live map below, so each put changes what the next
    // conversion sees without any re-stubbing.
    DbService mockHdfs = spy(hdfs);
    Map<String, String> svcConfigsMap = Maps.newHashMap();
    doReturn(svcConfigsMap).when(mockHdfs).getServiceConfigsMap();
    try {
      ApiHdfsReplicationArguments apiArgs = getApiArgsWithoutPreservPermissions();
      DistCpCommandArgs cmdArgs = getDistCpArgsWithoutPreservePermissions();

      // Baseline on the unspied service with no preserve flags set, so the expected preserve value
      // stays null.
      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      svcConfigsMap.put(SecurityParams.DFS_NAMENODE_ACLS_ENABLE.getTemplateName(), "true");

      // ACLs are enabled but permissions are not preserved, and preserve must still be null, so
      // the ACL letter is added only together with permission preservation.
      validateHdfsArgsConversion(apiArgs, cmdArgs, mockHdfs);

      svcConfigsMap.put(SecurityParams.DFS_NAMENODE_ACLS_ENABLE.getTemplateName(), "false");
      apiArgs.setPreservePermissions(true);
      cmdArgs.preserve = "ugp";

      // Permissions are preserved with ACLs off, so preserve is "ugp".
      validateHdfsArgsConversion(apiArgs, cmdArgs, mockHdfs);

      svcConfigsMap.put(SecurityParams.DFS_NAMENODE_ACLS_ENABLE.getTemplateName(), "true");
      cmdArgs.preserve = cmdArgs.preserve + "a";

      // With ACLs on again, preserve becomes "ugpa".
      validateHdfsArgsConversion(apiArgs, cmdArgs, mockHdfs);
    } finally {
      // Clears the version so that later tests don't inherit 10.
      ApiVersionContext.unsetVersion();
    }
  }

  /**
   * Applies each API flag to both the API arguments and the expected DistCp arguments, and checks
   * the conversion after each step. The changes accumulate, so each check includes every flag set
   * before it.
   */
  private void testHdfsArgsConversion(int apiVersion) {
    DbService hdfs = createHdfsSvc(CdhReleases.CDH5_2_0);

    ApiVersionContext.setVersion(apiVersion);
    try {
      ApiHdfsReplicationArguments apiArgs = getApiArgsWithoutPreservPermissions();
      DistCpCommandArgs cmdArgs = getDistCpArgsWithoutPreservePermissions();

      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      apiArgs.setAbortOnError(true);
      cmdArgs.ignoreFailures = false;
      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      apiArgs.setRemoveMissingFiles(true);
      cmdArgs.delete = true;
      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      apiArgs.setPreserveReplicationCount(true);
      // Preserve letters build up in a fixed order: "r", then "rb", then "rbugp", and at version
      // 10 or above "rbugpx". The expected string must keep that order for equals to match.
      cmdArgs.preserve = "r";
      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      apiArgs.setPreserveBlockSize(true);
      cmdArgs.preserve = cmdArgs.preserve + "b";
      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      apiArgs.setPreservePermissions(true);
      cmdArgs.preserve = cmdArgs.preserve + "ugp";
      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      if (apiVersion >= 10) {
        apiArgs.setPreserveXAttrs(true);
        cmdArgs.preserve = cmdArgs.preserve + "x";
        validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);
      }

      // Runs only when ApiFeature reports skip-listing-checksum as available.
      if (ApiFeature.SKIP_CHECKSUM_LISTING.isAvailable()) {
        apiArgs.setSkipChecksumChecks(true);
        apiArgs.setSkipListingChecksumChecks(true);
        cmdArgs.skipCrcCheck = true;
        cmdArgs.skipListingCrcCheck = true;
        validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);
      }

      apiArgs.setDryRun(true);
      cmdArgs.dryRun = true;
      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      apiArgs.setSkipTrash(true);
      cmdArgs.skipTrash = true;
      validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);

      // Local handler that shadows the static one; the string overload needs no mocks.
      HdfsReplicationHandler repHandler = new HdfsReplicationHandler();

      // Converting stored arguments with the flag set must yield a dry run,
      // even if the stored arguments are not a dry run.
      cmdArgs.dryRun = false;
      SvcCmdArgs forced = repHandler.createCommandArguments(
          JsonUtil2.valueAsString(cmdArgs), true);
      // Sets the flag back so the expected value matches the forced dry run, and the
      // exclusion-filter step below still expects a dry run.
      cmdArgs.dryRun = true;
      assertEquals(cmdArgs, forced);

      if (apiVersion >= 11) {
        // The same list instance is set on both sides, so the two lists match.
        List<String> exclusionFilters = Lists.newArrayList("/a", "/b/.*");
        apiArgs.setExclusionFilters(exclusionFilters);
        cmdArgs.exclusionFilters = exclusionFilters;
        validateHdfsArgsConversion(apiArgs, cmdArgs, hdfs);
      }
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

   @Test
  public void testHdfsCloudDataConversion() {
    HdfsReplicationHandler repHandler = new HdfsReplicationHandler();
    String  dbArgs =  "{\"@class\":\"com.wellerix.cmf.service.hdfs.DistCpCloudCommand$DistCpCloudCommandArgs\",\"alertConfig\":{\"alertOnAbort\":false,\"alertOnFail\":false,\"alertOnStart\":false,\"alertOnSuccess\":false},\"args\":[],\"atomic\":false,\"bandwidth\":null,\"sourceAccount\":\"someTestCloudAccount\",\"delete\":false,\"destinationPath\":\"s3a://bdr-replication/repltestscale/\",\"dryRun\":false,\"exclusionFilters\":null,\"ignoreFailures\":true,\"log\":null,\"mapreduceServiceName\":\"YARN-1\",\"numConcurrentMaps\":22,\"overwrite\":false,\"poolName\":null,\"preserve\":\"rbugp\",\"proxyUser\":null,\"rebase\":false,\"scheduleId\":null,\"scheduledTime\":null,\"skipCrcCheck\":false,\"skipTrash\":false,\"sourceCluster\":\"Cluster 1\",\"sourcePaths\":[\"/user/repl/dir1mfiles/dir0\"],\"sourcePeer\":null,\"sourceService\":\"HDFS-1\",\"strategy\":\"DYNAMIC\",\"targetRoleIds\":[],\"update\":true}";
    // The stored JSON's @class names the cloud subtype, and the parsed arguments must come back as
    // that subtype rather than as plain DistCp arguments.
    SvcCmdArgs args = repHandler.createCommandArguments(dbArgs, true);
    assertTrue(args instanceof DistCpCloudCommand.DistCpCloudCommandArgs);
  }

  /**
   * API arguments from peer p1, cluster c1 and service s1, copying /a to /b with MR service mr1,
   * 101 maps and user u1. getDistCpArgsWithoutPreservePermissions builds their expected DistCp
   * counterpart field by field.
   */
  private ApiHdfsReplicationArguments getApiArgsWithoutPreservPermissions() {
     ApiHdfsReplicationArguments apiArgs = new ApiHdfsReplicationArguments(
          new ApiServiceRef("p1", "c1", "s1"),
          "/a", "/b", "mr1", 101, "u1");
      apiArgs.setBandwidthPerMap(203);
      apiArgs.setLogPath("/log1");

      apiArgs.setSkipTrash(false);

      if (ApiFeature.SKIP_CHECKSUM_LISTING.isAvailable()) {
        apiArgs.setSkipListingChecksumChecks(false);
      }

      apiArgs.setReplicationStrategy(ReplicationStrategy.STATIC);

      apiArgs.setPreserveXAttrs(false);
      apiArgs.setPreservePermissions(false);
      return apiArgs;
  }

  /**
   * Expected DistCp form of the API arguments above. The service reference splits into sourcePeer,
   * sourceCluster and sourceService, the single source path becomes a one-item list,
   * bandwidthPerMap 203 becomes bandwidth, and logPath becomes log. update and ignoreFailures
   * start as true, which matches API arguments with abort-on-error and remove-missing-files unset.
   */
  private DistCpCommandArgs getDistCpArgsWithoutPreservePermissions() {
    DistCpCommandArgs cmdArgs = new DistCpCommandArgs();

      cmdArgs.update = true;
      cmdArgs.ignoreFailures = true;
      cmdArgs.sourcePeer = "p1";
      cmdArgs.sourceCluster = "c1";
      cmdArgs.sourceService = "s1";
      cmdArgs.sourcePaths = Lists.newArrayList("/a");
      cmdArgs.destinationPath = "/b";
      cmdArgs.mapreduceServiceName = "mr1";
      cmdArgs.numConcurrentMaps = 101;
      cmdArgs.proxyUser = "u1";
      cmdArgs.bandwidth = 203;
      cmdArgs.log = "/log1";
      // An empty alert config must be present for equals to match the converted arguments.
      cmdArgs.setAlertConfig(new CmdAlertConfig());

      if(ApiFeature.SKIP_CHECKSUM_LISTING.isAvailable()) {
        cmdArgs.skipListingCrcCheck = false;
      }

      cmdArgs.skipTrash = false;
      cmdArgs.strategy = ReplicationStrategy.STATIC;

      // With no preserve flag set, the conversion yields null rather than an empty string.
      cmdArgs.preserve = null;
      return cmdArgs;
  }

  @Test
  public void testReplicationStrategyOption() {
    ApiHdfsReplicationArguments apiArgs = new ApiHdfsReplicationArguments(new ApiServiceRef(
        "p1", "c1", "s1"), "/a", "/b", "mr1", 101, "user1");
    ApiReplicationSchedule apiSch = new ApiReplicationSchedule();
    apiSch.setHdfsArguments(apiArgs);
    DbService hdfs = new DbService("source", "HDFS");
    HdfsReplicationHandler repHandler = new HdfsReplicationHandler();
    // The strategy field is tested at the lowest version that supports it, and at one version
    // below that.
    int minApiRequired = ApiFeature.HDFS_REPLICATION_STRATEGY.getMinVersion();
    ApiVersionContext.setVersion(minApiRequired);
    try {
      // Make sure passing a null-replication strategy doesn't set it into the DB.
      apiSch.getHdfsArguments().setReplicationStrategy(null);
      DistCpCommandArgs cmdArgs = (DistCpCommandArgs) repHandler.createCommandArguments(
          hdfs, apiSch, null, true);
      assertNull(cmdArgs.strategy);

      // Also make sure that if the cmd args have a null strategy, the API data has the default
      // strategy.
      cmdArgs.strategy = null;
      repHandler.createReplicationArguments(hdfs, cmdArgs, apiSch);
      assertEquals(ReplicationStrategy.STATIC, apiSch.getHdfsArguments().getReplicationStrategy());

      // Each enum value must round-trip from API to command arguments and back again.
      for (ReplicationStrategy strategy : ReplicationStrategy.values()) {
        apiSch.getHdfsArguments().setReplicationStrategy(strategy);
        DistCpCommandArgs cmdArgs1 = (DistCpCommandArgs) repHandler.createCommandArguments(
            hdfs, apiSch, null, true);
        assertEquals(strategy, cmdArgs1.strategy);

        // Make sure it translates back correctly.
        cmdArgs1.strategy = strategy;
        repHandler.createReplicationArguments(hdfs, cmdArgs1, apiSch);
        assertEquals(strategy, apiSch.getHdfsArguments().getReplicationStrategy());

        // verify the result is not listed on older version
        ApiVersionContext.setVersion(minApiRequired - 1);
        // One version below the minimum, the reverse conversion must leave the strategy null; the
        // finally restores the minimum so the next loop pass starts there.
        try {
          repHandler.createReplicationArguments(hdfs, cmdArgs1, apiSch);
          assertNull(apiSch.getHdfsArguments().getReplicationStrategy());
        } finally {
          ApiVersionContext.setVersion(minApiRequired);
        }
      }
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  /**
   * Checks both directions: API to DistCp arguments must equal cmdArgs, and DistCp back to API
   * must equal apiArgs. The feature checks null out the apiArgs fields that the reverse conversion
   * doesn't fill at the current version. This changes the caller's object, so later steps in the
   * same test keep those nulls.
   */
  private void validateHdfsArgsConversion(
      ApiHdfsReplicationArguments apiArgs,
      DistCpCommandArgs cmdArgs,
      DbService hdfs) {
    HdfsReplicationHandler repHandler = new HdfsReplicationHandler();
    ApiReplicationSchedule apiSch = new ApiReplicationSchedule();
    apiSch.setHdfsArguments(apiArgs);

    SvcCmdArgs converted = repHandler.createCommandArguments(hdfs, apiSch, null, true);
    assertEquals(cmdArgs, converted);

    apiSch = new ApiReplicationSchedule();
    repHandler.createReplicationArguments(hdfs, cmdArgs, apiSch);

    // Since we're testing backwards compatibility, if the feature isn't available, adjust the
    // argument to reflect what really gets saved to the database.
    if (!ApiFeature.DISTCP_SKIPTRASH.isAvailable()) {
      apiArgs.setSkipTrash(null);
    }
    if (!ApiFeature.SKIP_CHECKSUM_LISTING.isAvailable()) {
      apiArgs.setSkipListingChecksumChecks(null);
    }
    if (!ApiFeature.DISTCP_KEEPACLXATTR.isAvailable()) {
      apiArgs.setPreserveXAttrs(null);
    }
    repHandler.createReplicationArguments(hdfs, cmdArgs, apiSch);
    assertEquals(apiArgs, apiSch.getHdfsArguments());
  }

  /**
   * Expects the JSON_RESULT values as shown at API version 3, the only version it is called under.
   * The job id is absent at that version, while verifyJobInfo shows it from version 4 on.
   */
  private void checkResult(ApiHdfsReplicationResult res) {
    assertNotNull(res);
    assertEquals(42, res.getProgress().intValue());
    assertTrue(res.isDryRun());

    assertEquals(10, res.getNumFilesCopied().longValue());
    assertEquals(100, res.getNumBytesCopied().longValue());
    assertEquals(20, res.getNumFilesSkipped().longValue());
    assertEquals(200, res.getNumBytesSkipped().longValue());
    assertEquals(25, res.getNumFilesDeleted().longValue());
    // 31 FAIL plus 7 SKIPONERR.
    assertEquals(38, res.getNumFilesCopyFailed().longValue());
    // 310 BYTESFAILED plus 75 BYTESSKIPPEDONERR.
    assertEquals(385, res.getNumBytesCopyFailed().longValue());
    assertEquals(42, res.getNumFilesExpected().longValue());
    assertNull(res.getJobId());
  }

  @Test
  public void testHdfsCommandResult() {
    // Command whose stored arguments name mr1 and proxy user hdfs; no service named mr1 is stubbed
    // on mockEm.
    DbCommand cmd = createTestCmd("mr1");

    ApiReplicationCommand apiCmd = new ApiReplicationCommand();

    // Steps the API version up from 3 and checks, after each step, which result fields appear. The
    // same command and API object are reused, and each call replaces the previous result.
    ApiVersionContext.setVersion(3);
    try {
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      checkResult(apiCmd.getHdfsResult());

      // Make sure the filesExpected value is actually read from the results if present.
      @SuppressWarnings("unchecked") HashMap<String, Object> resultObj =
          (HashMap<String, Object>) JsonUtil2.valueFromString(HashMap.class, JSON_RESULT);

      // JSON_RESULT has no top-level filesExpected, so checkResult saw the counter's 42; once the
      // key is added, 1234 must take its place.
      resultObj.put("filesExpected", 1234);
      cmd.setResultData(JsonUtil2.valueAsString(resultObj).getBytes());
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      ApiHdfsReplicationResult res = apiCmd.getHdfsResult();
      assertEquals(1234, res.getNumFilesExpected().longValue());

      assertNotNull(res.getCounters());

      // From version 4, verifyJobInfo with an MR1 service checks the job id and the job details
      // link.
      ApiVersionContext.setVersion(4);
      verifyJobInfo(true);

      // From this API version on, counters are only returned in the full view.
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      assertNull(apiCmd.getHdfsResult().getCounters());

      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, null);
      assertNotNull(apiCmd.getHdfsResult().getCounters());

      // Snapshotted directories are hidden at version 5 and shown from version 6.
      ApiVersionContext.setVersion(5);
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      res = apiCmd.getHdfsResult();
      assertNull(res.getSnapshottedDirs());

      ApiVersionContext.setVersion(6);
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      res = apiCmd.getHdfsResult();
      assertEquals(Arrays.asList("/user/a", "/user/b"), res.getSnapshottedDirs());

      // The same job info check, this time for a YARN service.
      verifyJobInfo(false);

      // Failed files are absent at version 10. At version 11 they appear in the summary view with
      // only path1, the ERROR entry from the mocked fetcher.
      ApiVersionContext.setVersion(10);
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      res = apiCmd.getHdfsResult();
      assertNull(res.getFailedFiles());

      ApiVersionContext.setVersion(11);
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      res = apiCmd.getHdfsResult();
      assertEquals(1, res.getFailedFiles().size());
      assertEquals("path1", res.getFailedFiles().get(0));
      // From version 19 the failed file list appears only in the full view.
      ApiVersionContext.setVersion(19);
      
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      res = apiCmd.getHdfsResult();
      assertNull(res.getFailedFiles());
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.FULL, null);
      res = apiCmd.getHdfsResult();
      assertEquals(1, res.getFailedFiles().size());
      assertEquals("path1", res.getFailedFiles().get(0));

      // runAsUser comes from the proxyUser in the command's stored arguments: "hdfs" by default
      // from createTestCmd, and "systest" below.
      assertEquals("hdfs", res.getRunAsUser());
      cmd = createTestCmd("mr1", "systest");
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      res = apiCmd.getHdfsResult();
      assertEquals("systest", res.getRunAsUser());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testHdfsCommandResultFile() throws Exception {
    // Here the result data lives in a temp file named by setResultDataPath instead of inline
    // bytes; the file is deleted in finally.
    File tmp = File.createTempFile("hdfstest", ".json");
    try {
      FileUtils.write(tmp, JSON_RESULT, Charsets.UTF_8);

      // Created without stored arguments, so there is no proxy user and runAsUser must be null.
      DbCommand cmd = CommandUtils.createCommand("foo");
      cmd.setActive(false);
      cmd.setResultDataPath(tmp.getAbsolutePath());

      ApiReplicationCommand apiCmd = new ApiReplicationCommand();

      ApiVersionContext.setVersion(3);
      repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
      checkResult(apiCmd.getHdfsResult());
      assertEquals(null, apiCmd.getHdfsResult().getRunAsUser());
    } finally {
      ApiVersionContext.unsetVersion();
      tmp.delete();
    }
  }

  /**
   * Stubs mockEm to resolve the service by name, then checks the job id. It also checks that the
   * details link is built from the service, job42 and the command's start and end instants, which
   * createTestCmd sets to 1 and 2.
   */
  private void verifyJobInfo(boolean testMR1) {
    DbService mrService = new DbService("mrService1",
        testMR1 ? "MAPREDUCE" : "YARN");
    mrService.setId(1L);
    when(mockEm.findServiceByName(
        eq(mrService.getName()))).thenReturn(mrService);
    DbCommand cmd = createTestCmd(mrService.getName());
    ApiReplicationCommand apiCmd = new ApiReplicationCommand();
    repHandler.createReplicationResult(null, cmd, apiCmd, DataView.SUMMARY, null);
    ApiHdfsReplicationResult res = apiCmd.getHdfsResult();
    assertEquals("job42", res.getJobId());
    assertEquals(CmfPath.Service.getActivityUri(mrService, "job42", 1L, 2L),
        res.getJobDetailsUri());
  }

  private DbCommand createTestCmd(String mrSvcName) {
    return createTestCmd(mrSvcName, "hdfs");
  }

  private DbCommand createTestCmd(String mrSvcName, String proxyUser) {
    DbCommand cmd = CommandUtils.createCommand("fake");
    cmd.setStartInstant(new Instant(1));
    cmd.setEndInstant(new Instant(2));
    cmd.setResultData(JSON_RESULT.getBytes());
    cmd.setActive(false);

    DbCommandSchedule sch = new DbCommandSchedule("fake");

    final String FAKE_ARGS =
        String.format("{ \"@class\" : \"%s\", "
            + "\"mapreduceServiceName\" : \"%s\", \"proxyUser\" : \"%s\"}",
            DistCpCommandArgs.class.getName(), mrSvcName, proxyUser);
    cmd.setArguments(FAKE_ARGS);
    cmd.setSchedule(sch);
    return cmd;
  }

  /**
   * Used only through name(), to fill the counter keys of JSON_RESULT; ten of the constants appear
   * there.
   */
  private enum Counter {
    FILESEXPECTED, BYTESEXPECTED,
    SKIP, BYTESSKIPPED,
    FAIL, BYTESFAILED,
    COPY, BYTESCOPIED,
    SKIPONERR, BYTESSKIPPEDONERR,
    DIRSCREATED, DIRSFAIL,
    FILESDELETED,
    FILESUPDATED, BYTESUPDATED,
    FILESNEW, BYTESNEW,
    FILESDRYRUN, BYTESDRYRUN,
    FAILEDDRYRUN
  };

  /**
   * HDFS service inside a cluster at the given release, for the conversion tests that read the
   * cluster version.
   */
  private DbService createHdfsSvc(Release cdhRelease) {
    DbCluster cluster = new DbCluster("test-cluster", cdhRelease);
    return new DbService(cluster, "test-hdfs", "HDFS");
  }

  @Test
  public void testValidateSchedule() throws Exception {
      // Schedule that starts one day ahead, ends four days after that, and repeats every 1 DAY.
      // The first check fails because no HDFS arguments are set.
      final Date firstRunTime = new Instant(new Date())
          .plus(Duration.standardDays(1)).toDate();
      ApiReplicationSchedule schedule = new ApiReplicationSchedule(1L,
          firstRunTime,
          new Instant(firstRunTime).plus(Duration.standardDays(4)).toDate(),
          1L, ApiScheduleInterval.DAY, false);
      HdfsReplicationHandler handler = new HdfsReplicationHandler();

      ServiceDataProvider sdp = mock(ServiceDataProvider.class);

      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(
            I18n.t(I18nKeys.HDFS_ARGS_UNSPECIFIED)));
      }

      // A source service with either an MR or a YARN service name passes
      // validation, while a missing source service does not.
      ApiHdfsReplicationArguments args = new ApiHdfsReplicationArguments(
          new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME),
          "/a", "/b", MR_SERVICE_NAME, 1, null);
      schedule.setHdfsArguments(args);
      handler.validateSchedule(sdp, mockEm, schedule);
      args = new ApiHdfsReplicationArguments(
          new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME),
          "/a", "/b", YARN_SERVICE_NAME, 1, null);
      schedule.setHdfsArguments(args);
      handler.validateSchedule(sdp, mockEm, schedule);
      args.setSourceService(null);
      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(
            I18n.t(I18nKeys.HDFS_SERVICE_NOT_SPECIFIED)));
      }

      // MR/YARN service currently not set to non-null, so none of those
      // checks are hit
      args.setSourceService(new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME));
      args.setMapreduceServiceName("foobar");
      handler.validateSchedule(sdp, mockEm, schedule);
      // From here on, the registry and mockEm resolve the three service names, and the MR handler
      // reports that credentials are required, which makes a proxy user mandatory.
      DbService hdfsService = new DbService(HDFS_SERVICE_NAME, "HDFS");
      hdfsService = spy(hdfsService);
      DbService yarnService = new DbService(YARN_SERVICE_NAME, "YARN");
      DbService mrService = new DbService(MR_SERVICE_NAME, "MAPREDUCE");
      mrService = spy(mrService);

      ServiceHandlerRegistry registry = mock(ServiceHandlerRegistry.class);
      MapReduceServiceHandler mrHandler = mock(MapReduceServiceHandler.class);
      HdfsServiceHandler hdfsHandler = mock(HdfsServiceHandler.class);

      when(sdp.getServiceHandlerRegistry()).thenReturn(registry);
      when(registry.get(mrService)).thenReturn(mrHandler);
      when(registry.get(hdfsService)).thenReturn(hdfsHandler);
      when(hdfsHandler.getServiceType()).thenReturn("HDFS");
      when(mrHandler.getServiceType()).thenReturn("MAPREDUCE");

      when(mockEm.findServiceByName(YARN_SERVICE_NAME)).thenReturn(yarnService);
      when(mockEm.findServiceByName(MR_SERVICE_NAME)).thenReturn(mrService);
      when(mockEm.findServiceByName(HDFS_SERVICE_NAME)).thenReturn(hdfsService);
      when(mrHandler.requiresCredentials(mockEm, mrService)).thenReturn(true);
      // Ensure that the MR service configured is, in fact, an MR service.
      args.setMapreduceServiceName(HDFS_SERVICE_NAME);

      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        // The message must name the configured service, here the HDFS service name, as being of
        // the wrong type.
        assertTrue(e.getMessage().contains(I18n.t(
            I18nKeys.MR_SERVICE_WRONG_TYPE, HDFS_SERVICE_NAME)));
      }

      // Restore the proper MR service name and ensure that a userName is
      // required when needed.
      args.setMapreduceServiceName(MR_SERVICE_NAME);

      // userName is still null from the constructor and requiresCredentials is stubbed true, so
      // validation must ask for a proxy user.
      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(I18n.t(
            I18nKeys.MISSING_PROXY_USER)));
      }

      // And applying an empty userName also fails
      args.setUserName("");
      // An empty string counts as missing, the same as null.
      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(I18n.t(
            I18nKeys.MISSING_PROXY_USER)));
      }

      // Ensure that invalid characters in the source cluster name are
      // rejected
      args = new ApiHdfsReplicationArguments(
          new ApiServiceRef("cluster <script>a</script>", HDFS_SERVICE_NAME),
          "/a", "/b", YARN_SERVICE_NAME, 1, null);
      schedule.setHdfsArguments(args);
      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(I18n.t(
            I18nKeys.INVALID_PEER_INFO)));
      }

      // Do the same thing for a peer
      args.setSourceService(new ApiServiceRef("<peer>", CLUSTER_NAME,
          HDFS_SERVICE_NAME));
      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(I18n.t(
            I18nKeys.INVALID_PEER_INFO)));
      }
  }

  @Test
  public void testValidateCloudSchedule() throws Exception {
    // Saves the current version and restores it in finally instead of unsetting it.
    int version = ApiVersionContext.getVersion();
    try {
      ApiVersionContext.setVersion(ApiFeature.HDFS_CLOUD_REPLICATION.getMinVersion());

      final Date firstRunTime = new Instant(new Date())
          .plus(Duration.standardDays(1)).toDate();
      ApiReplicationSchedule schedule = new ApiReplicationSchedule(1L,
          firstRunTime,
          new Instant(firstRunTime).plus(Duration.standardDays(4)).toDate(),
          1L, ApiScheduleInterval.DAY, false);
      HdfsReplicationHandler handler = spy(new HdfsReplicationHandler());

      ServiceDataProvider sdp = mock(ServiceDataProvider.class);
      ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
      when(sdp.getServiceHandlerRegistry()).thenReturn(shr);


      // Local mock that shadows the static field, so these account and service stubs don't leak
      // into other tests.
      CmfEntityManager mockEm = mock(CmfEntityManager.class);
      when(mockEm.findExternalAccountByName("someTestCloudAccount")).thenReturn(ReplicationUtilsTest.createAccount(null, "someTestCloudAccount", "someTestCloudAccount", DbExternalAccountType.AWS_ACCESS_KEY_AUTH, "accessKey1", "secretKey1"));
      when(mockEm.findExternalAccountByName("accountName2")).thenReturn(ReplicationUtilsTest.createAccount(null, "accountName2", "accountName2", DbExternalAccountType.AWS_ACCESS_KEY_AUTH, "accessKey2", "secretKey2"));

      DbService mrService = mock(DbService.class);
      when(mockEm.findServiceByName(MR_SERVICE_NAME)).thenReturn(mrService);
      MapReduceServiceHandler mrHandler = mock(MapReduceServiceHandler.class);
      when(shr.get(mrService)).thenReturn(mrHandler);
      when(mrHandler.getServiceType()).thenReturn("MAPREDUCE");
      // The MR service reports CDH 5.3.0; the final check lowers this to 5.2.0 to trigger
      // CLOUD_NOT_SUPPORTED.
      when(mrService.getServiceVersion()).thenReturn(Release.of("CDH", 5L, 3L, 0L));

      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(I18n.t(
            I18nKeys.HDFS_ARGS_UNSPECIFIED)));
      }

      ApiHdfsReplicationArguments hdfsArgs = new ApiHdfsReplicationArguments(
          new ApiServiceRef(CLUSTER_NAME, HDFS_SERVICE_NAME),
          "/a", "/b", MR_SERVICE_NAME, 1, null);
      schedule.setHdfsArguments(hdfsArgs);
      ApiHdfsCloudReplicationArguments cloudArgs = new ApiHdfsCloudReplicationArguments(
          null, "s3a://bucket/path", "/tmp", MR_SERVICE_NAME, 5, "", "", null);

      // Setting both HDFS and cloud arguments must fail, and the message lists both property names
      // joined by a comma, "hdfsArguments,hdfsCloudArguments".
      schedule.setHdfsCloudArguments(cloudArgs);

      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        List<String> args = ImmutableList.of("hdfsArguments", "hdfsCloudArguments");
        assertTrue(e.getMessage().contains(I18n.t(I18nKeys.MORE_THAN_ONE_ARG_SPECIFIED,
            Joiner.on(",").join(args))));
      }

      // Copying from a local path to the cloud requires a source service.
      cloudArgs = new ApiHdfsCloudReplicationArguments(
          null, "/a", "s3a://bucket/b", MR_SERVICE_NAME, 4, "", null, "someTestCloudAccount");
      schedule.setHdfsArguments(null);
      schedule.setHdfsCloudArguments(cloudArgs);
      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(I18n.t(I18nKeys.CLOUD_SOURCE_SERVICE_NOT_SPECIFIED)));
      }

      // Make sure a bad cloud account name is invalid
      schedule.setHdfsArguments(null);
      // "non_exist" has no stub on the local entity manager, so its lookup returns Mockito's
      // default null and the name is reported as invalid.
      cloudArgs = new ApiHdfsCloudReplicationArguments(
          null, "s3a://bucket/path", "/tmp", MR_SERVICE_NAME, 5, "", "non_exist", null);

      schedule.setHdfsCloudArguments(cloudArgs);

      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(I18n.t(I18nKeys.CLOUD_ACCOUNT_NAME_INVALID,"non_exist")));
      }

      // Subsequent test using a valid cloud account
      cloudArgs = new ApiHdfsCloudReplicationArguments(
          null, "s3a://bucket/path", "/tmp", MR_SERVICE_NAME, 5, "", "someTestCloudAccount", null);
      schedule.setHdfsCloudArguments(cloudArgs);
      // With a stubbed account and the MR service at 5.3.0, this schedule passes validation.
      handler.validateSchedule(sdp, mockEm, schedule);


      // verify that cloud replication is only supported from CDH version 5.3.0 on
      when(mrService.getServiceVersion()).thenReturn(Release.of("CDH", 5L, 2L, 0L));
      try {
        handler.validateSchedule(sdp, mockEm, schedule);
        fail();
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains(I18n.t(I18nKeys.CLOUD_NOT_SUPPORTED)));
      }
    } finally {
      // Puts back the version saved at the start, so the next test sees what this one found.
      ApiVersionContext.setVersion(version);
    }
  }
}
