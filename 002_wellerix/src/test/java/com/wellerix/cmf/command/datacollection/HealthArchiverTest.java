/*
 * Checks that HealthArchiver writes service, role and host health files, built from what a mocked
 * BulkHealthRequest provides, into a temporary archive directory. The mock hands back three health
 * subjects and one report per subject. The files written by archive() are compared as whole
 * strings with stored fixtures read through Utils. Any change in the archiver's output layout or
 * wording therefore needs the matching fixture files updated. The temporary directory is removed
 * in a finally block whether or not the assertions pass.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HealthArchiverTest {
  @Test
  public void testHealthArchiver() throws Exception {
    MgmtServiceLocator mgmtServiceLocator = Mockito.mock(MgmtServiceLocator.class);
    BulkHealthRequest healthRequest = Mockito.mock(BulkHealthRequest.class);

    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    // The service and role subjects carry a CDH release version while the host subject carries the
    // management release; for each subject, the context key and config key are equal.
    AvroHealthSubject serviceSubject = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.HDFS_SUBJECT_TYPE.toString())
        .setSubjectVersion(CdhReleases.CDH3_0_0.toString())
        .setContextKey("hdfs1")
        .setConfigKey("hdfs1")
        .build();
    AvroHealthSubject roleSubject = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.DATANODE_SUBJECT_TYPE.toString())
        .setSubjectVersion(CdhReleases.CDH3_0_0.toString())
        .setContextKey("hdfs1-dn1")
        .setConfigKey("hdfs1-dn1")
        .build();
    AvroHealthSubject hostSubject = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.HOST_SUBJECT_TYPE.toString())
        .setSubjectVersion(CmReleases.MGMT.toString())
        .setContextKey("host1")
        .setConfigKey("host1")
        .build();

    AvroHealthReport serviceReport = AvroHealthReport.newBuilder()
        .setSummary(1)
        .setTestResults(
            Lists.newArrayList(
                createTestResult("oompa loompa check", 1, "oompa loompa levels normal"),
                createTestResult("crawl under racks", 1, "no foreign objects found")))
        .build();
    // The role report has no test results, so the role fixture also covers a report with an empty
    // results list.
    AvroHealthReport roleReport = AvroHealthReport.newBuilder()
        .setSummary(1)
        .setTestResults(Lists.<AvroHealthTestResult>newArrayList())
        .build();
    AvroHealthReport hostReport = AvroHealthReport.newBuilder()
        .setSummary(1)
        .setTestResults(
            Lists.newArrayList(
                createTestResult("check for parasites", 1, "none found")))
        .build();

    Mockito.when(healthRequest.getServiceAndRoleSubjects())
        .thenReturn(Lists.newArrayList(serviceSubject, roleSubject));
    // Reports are listed in the same order as the subjects above: service first, role second. The
    // stub matches only this exact locator instance; any other argument would get Mockito's
    // default empty list for a List return type.
    Mockito.when(healthRequest.makeServiceAndRoleRequest(mgmtServiceLocator))
        .thenReturn(Lists.newArrayList(serviceReport, roleReport));

    Mockito.when(healthRequest.getHostSubjects())
        .thenReturn(Lists.newArrayList(hostSubject));
    Mockito.when(healthRequest.makeHostRequest(mgmtServiceLocator))
        .thenReturn(Lists.newArrayList(hostReport));

    File archiveDir = null;
    try {
      archiveDir = Files.createTempDir();
      HealthArchiver archiver = new HealthArchiver(archiveDir, sdp, healthRequest, mgmtServiceLocator);
      // archive() is the only call under test, and all of its inputs come from the stubs above.
      archiver.archive();

      // readFixtureAtPath and readFileInArchive take the same relative path constant, so the
      // fixture layout and the archive layout must mirror each other.
      String expectedServiceHealth =
          Utils.readFixtureAtPath(DataCollectionConstants.SERVICES_HEALTH_FILE);
      String actualServiceHealth =
          Utils.readFileInArchive(archiveDir, DataCollectionConstants.SERVICES_HEALTH_FILE);
      Assert.assertEquals(expectedServiceHealth, actualServiceHealth);

      String expectedRoleHealth =
          Utils.readFixtureAtPath(DataCollectionConstants.ROLES_HEALTH_FILE);
      String actualRoleHealth =
          Utils.readFileInArchive(archiveDir, DataCollectionConstants.ROLES_HEALTH_FILE);
      Assert.assertEquals(expectedRoleHealth, actualRoleHealth);

      String expectedHostHealth =
          Utils.readFixtureAtPath(DataCollectionConstants.HOSTS_HEALTH_FILE);
      String actualHostHealth =
          Utils.readFileInArchive(archiveDir, DataCollectionConstants.HOSTS_HEALTH_FILE);
      Assert.assertEquals(expectedHostHealth, actualHostHealth);

    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  /**
   * Builds an unsuppressed test result; the boxed Integer summary is 1 in every call in this test.
   */
  private AvroHealthTestResult createTestResult(String testName, Integer summary, String explanation) {
    AvroHealthTestResult result = AvroHealthTestResult.newBuilder()
        .setTestName(testName)
        .setSummary(summary)
        .setExplanation(explanation)
        .setSuppressed(false)
        .build();
    return result;
  }
}
