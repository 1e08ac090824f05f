/*
 * Exercises HealthReportHelper against mocked monitoring nozzles, checking that hosts are answered
 * by the host monitoring nozzle and roles and services by the service monitoring nozzle. A
 * class-level setup creates one host, one HDFS service and one NameNode role through the CLI.
 * Every test looks these entities up inside an entity manager that it closes in a finally block.
 * Each test first calls initNozzle so the shared locator mock hands out fresh nozzle mocks, then
 * stubs the nozzle replies. getHealthReport is expected to return null when its nozzle call fails,
 * while the callable from getHealthReportsCallable is expected to let the failure escape from
 * call().
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Instant;
import org.junit.BeforeClass;
import org.junit.Test;

public class HealthReportHelperTest extends BaseTest {

  /**
   * Static, so one instance is shared by every test; the tests steer the helper's nozzle calls by
   * stubbing this mock rather than by touching the helper.
   */
  private static MgmtServiceLocator mgmtServiceLocator = 
      mock(MgmtServiceLocator.class);
  private static HealthReportHelper reportHelper = 
      new HealthReportHelper(mgmtServiceLocator, shr);
  
  /**
   * Replaced in initNozzle before use; each wrapper below wraps the nozzle mock declared beside
   * it, so stubs placed on hmonNozzle and smonNozzle are what reaches the helper through the
   * wrappers.
   */
  private NozzleIPC hmonNozzle = mock(NozzleIPC.class);
  private NozzleIPC smonNozzle = mock(NozzleIPC.class);
  private NozzleIPCWrapper hmonWrapper = 
      NozzleIPCWrapper.wrapForTesting(hmonNozzle);
  private NozzleIPCWrapper smonWrapper = 
      NozzleIPCWrapper.wrapForTesting(smonNozzle);
  
  @BeforeClass
  public static void setupTest() {
    // The names created here are the ones the tests later fetch with findHostByHostId,
    // findServiceByName and findRoleByName: host-1, hdfs-1, and nn-1 with the NAMENODE role on
    // host-1. Renaming one means changing those lookups too.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host-1 host-1 1.1.1.1 /default",
        "createservice hdfs-1 HDFS",
        "createrole nn-1 hdfs-1 host-1 NAMENODE"));
    // Replaces the mock and helper built by the field initializers, so reportHelper is paired with
    // exactly the locator instance that initNozzle stubs.
    mgmtServiceLocator = mock(MgmtServiceLocator.class);
    reportHelper = 
        new HealthReportHelper(mgmtServiceLocator, shr);
  }

  /**
   * Must run at the start of each test. The locator mock is static and keeps the stubs of earlier
   * tests, so this points both nozzle types at new mocks that have no replies stubbed yet and
   * reports every nozzle server as existing.
   */
  private void initNozzle() {
    hmonNozzle = mock(NozzleIPC.class);
    smonNozzle = mock(NozzleIPC.class);
    hmonWrapper = NozzleIPCWrapper.wrapForTesting(hmonNozzle);
    smonWrapper = NozzleIPCWrapper.wrapForTesting(smonNozzle);
    when(mgmtServiceLocator.nozzleServerExists(any(NozzleType.class)))
        .thenReturn(true);
    when(mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.HOST_MONITORING))
        .thenReturn(hmonWrapper);
    when(mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.SERVICE_MONITORING))
        .thenReturn(smonWrapper);
  }

  @Test
  public void testGetHostHealthReport() throws AvroRemoteException {
    initNozzle();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbHost host = cmfEM.findHostByHostId("host-1");

      AvroHealthReports healthReports = new AvroHealthReports();
      AvroHealthReport hostReport = getTestHealthReport(
          ImmutableMap.of("host-test", false));
      List<AvroHealthReport> healthReportList = Lists.newArrayList();
      healthReportList.add(hostReport);
      healthReports.setHealthReports(healthReportList);
      // The host monitoring nozzle answers while the service monitoring nozzle fails, so a
      // non-null result shows the host request does not depend on service monitoring.
      when(hmonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenReturn(healthReports);
      when(smonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenThrow(IOException.class);

      hostReport = 
        reportHelper.getHealthReport(host, new Instant(), true);
      assertNotNull(hostReport);
      assertEquals(1, hostReport.getTestResults().size());
      AvroHealthTestResult healthTestResult = hostReport.getTestResults().get(0);
      assertEquals("host-test", healthTestResult.getTestName());
      assertEquals("explanation", healthTestResult.getExplanation());
      
      // Stubbing again replaces the earlier reply; once the host nozzle fails, the helper is
      // expected to return null rather than throw.
      when(hmonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenThrow(IOException.class);
      hostReport = 
        reportHelper.getHealthReport(host, new Instant(), true);
      assertNull(hostReport);
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetRoleHealthReport() throws AvroRemoteException {
    initNozzle();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbRole role = cmfEM.findRoleByName("nn-1");

      AvroHealthReports healthReports = new AvroHealthReports();
      AvroHealthReport roleReport = getTestHealthReport(
          ImmutableMap.of("role-test", false));
      List<AvroHealthReport> healthReportList = Lists.newArrayList();
      healthReportList.add(roleReport);
      healthReports.setHealthReports(healthReportList);
      // Mirror of the host test: host monitoring fails and service monitoring answers, so the
      // role's report must come from the service nozzle.
      when(hmonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenThrow(IOException.class);
      when(smonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenReturn(healthReports);

      roleReport = 
        reportHelper.getHealthReport(role, new Instant(), true);
      assertNotNull(roleReport);
      assertEquals(1, roleReport.getTestResults().size());
      AvroHealthTestResult healthTestResult = roleReport.getTestResults().get(0);
      assertEquals("role-test", healthTestResult.getTestName());
      assertEquals("explanation", healthTestResult.getExplanation());
      
      // With the service nozzle failing as well, the role lookup must now yield null.
      when(smonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenThrow(IOException.class);
      roleReport = 
        reportHelper.getHealthReport(role, new Instant(), true);
      assertNull(roleReport);
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetServiceHealthReport() throws AvroRemoteException {
    initNozzle();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbService service = cmfEM.findServiceByName("hdfs-1");

      AvroHealthReports healthReports = new AvroHealthReports();
      AvroHealthReport serviceReport = getTestHealthReport(
          ImmutableMap.of("service-test", false));
      List<AvroHealthReport> healthReportList = Lists.newArrayList();
      healthReportList.add(serviceReport);
      healthReports.setHealthReports(healthReportList);
      when(hmonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenThrow(IOException.class);
      when(smonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenReturn(healthReports);

      // The service overload takes a fourth argument, passed as null here; as with roles, only the
      // service monitoring nozzle supplies the report.
      serviceReport = 
        reportHelper.getHealthReport(service, new Instant(), true, null);
      assertNotNull(serviceReport);
      assertEquals(1, serviceReport.getTestResults().size());
      AvroHealthTestResult healthTestResult = serviceReport.getTestResults().get(0);
      assertEquals("service-test", healthTestResult.getTestName());
      assertEquals("explanation", healthTestResult.getExplanation());
      
      when(smonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenThrow(IOException.class);
      serviceReport = 
        reportHelper.getHealthReport(service, new Instant(), true, null);
      assertNull(serviceReport);
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testHealthReportFetcherThrow() throws AvroRemoteException {
    initNozzle();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbHost host = cmfEM.findHostByHostId("host-1");
      DbRole role = cmfEM.findRoleByName("nn-1");
      DbService service = cmfEM.findServiceByName("hdfs-1");
      List<Object> entities1 = Lists.newArrayList();
      List<Object> entities2 = Lists.newArrayList();
      entities1.add(host);
      entities2.add(role);
      entities2.add(service);

      // The host goes to the host monitoring callable, and the role and service go to the service
      // monitoring one, matching the nozzles getHealthReport uses in the tests above.
      HealthReportHelper.GetHealthReportCallable hmonFetcher = reportHelper.getHealthReportsCallable(
          NozzleType.HOST_MONITORING, entities1, null, new Instant(), true);
      HealthReportHelper.GetHealthReportCallable smonFetcher = reportHelper.getHealthReportsCallable(
          NozzleType.SERVICE_MONITORING, entities2, null, new Instant(), true);

      when(hmonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenThrow(IOException.class);
      when(smonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenThrow(IOException.class);

      // Unlike getHealthReport, which turns a nozzle failure into null, the callable must
      // propagate it. fail() throws AssertionError, which is not an Exception, so the catch below
      // cannot hide a call() that returned normally.
      try {
        hmonFetcher.call();
        fail();
      } catch (Exception e) {
        // Expected
      }
      
      try {
        smonFetcher.call();
        fail();
      } catch (Exception e) {
        // Expected
      }
      
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetHealthReportCallable() throws IOException {
    initNozzle();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbHost host = cmfEM.findHostByHostId("host-1");
      DbRole role = cmfEM.findRoleByName("nn-1");
      DbService service = cmfEM.findServiceByName("hdfs-1");
      // A NameService wrapper around the same HDFS service; the returned map must hold it as a key
      // separate from the plain service entry.
      StatusProvider.NameService nsWrapper = new StatusProvider.NameService(service, "nameservice-test");
      List<Object> entities1 = Lists.newArrayList();
      List<Object> entities2 = Lists.newArrayList();
      entities1.add(host);
      entities2.add(role);
      entities2.add(service);
      entities2.add(nsWrapper);

      HealthReportHelper.GetHealthReportCallable hmonFetcher = reportHelper.getHealthReportsCallable(
          NozzleType.HOST_MONITORING, entities1, null, new Instant(), true);
      HealthReportHelper.GetHealthReportCallable smonFetcher = reportHelper.getHealthReportsCallable(
          NozzleType.SERVICE_MONITORING, entities2, null, new Instant(), true);

      AvroHealthReports healthReports1 = new AvroHealthReports();
      AvroHealthReport hostReport = getTestHealthReport(
          ImmutableMap.of("host-test", false));
      List<AvroHealthReport> reportList1 = Lists.newArrayList();
      reportList1.add(hostReport);
      healthReports1.setHealthReports(reportList1);

      AvroHealthReports healthReports2 = new AvroHealthReports();
      AvroHealthReport roleReport = getTestHealthReport(
          ImmutableMap.of("role-test", false));
      AvroHealthReport serviceReport = getTestHealthReport(
          ImmutableMap.of("service-test", false));
      AvroHealthReport nameserviceReport = getTestHealthReport(
          ImmutableMap.of("nameservice-test", false));
      // The list order matches entities2 (role, then service, then name service), and the
      // assertions below expect each entity to receive the report carrying its own test name.
      List<AvroHealthReport> reportList2 = Lists.newArrayList();
      reportList2.add(roleReport);
      reportList2.add(serviceReport);
      reportList2.add(nameserviceReport);
      healthReports2.setHealthReports(reportList2);

      when(hmonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenReturn(healthReports1);
      when(smonNozzle.getAvroHealthReports(any(AvroHealthReportsRequest.class)))
          .thenReturn(healthReports2);

      // Each fetcher is called twice; the results of the second call are checked.
      hmonFetcher.call();
      smonFetcher.call();
      Map<Object, AvroHealthReport> reports1 = hmonFetcher.call();
      Map<Object, AvroHealthReport> reports2 = smonFetcher.call();

      assertNotNull(reports1);
      assertNotNull(reports2);
      // Sizes 1 and 3 show each callable returns one entry per entity it was given, keyed by the
      // entity object itself.
      assertTrue(reports1.size() == 1);
      assertTrue(reports2.size() == 3);

      assertTrue(reports1.containsKey(host));
      assertTrue(reports2.containsKey(role));
      assertTrue(reports2.containsKey(service));
      assertTrue(reports2.containsKey(nsWrapper));

      hostReport = reports1.get(host);
      roleReport = reports2.get(role);
      serviceReport = reports2.get(service);
      nameserviceReport = reports2.get(nsWrapper);

      assertTrue(hostReport.getTestResults().size() == 1);
      assertTrue(roleReport.getTestResults().size() == 1);
      assertTrue(serviceReport.getTestResults().size() == 1);
      assertTrue(nameserviceReport.getTestResults().size() == 1);

      AvroHealthTestResult hostResult = hostReport.getTestResults().get(0);
      AvroHealthTestResult roleResult = roleReport.getTestResults().get(0);
      AvroHealthTestResult serviceResult =serviceReport.getTestResults().get(0);
      AvroHealthTestResult nameserviceResult = nameserviceReport.getTestResults().get(0);

      assertEquals("host-test", hostResult.getTestName());
      assertEquals("explanation", hostResult.getExplanation());
      assertEquals("role-test", roleResult.getTestName());
      assertEquals("explanation", roleResult.getExplanation());
      assertEquals("service-test", serviceResult.getTestName());
      assertEquals("explanation", serviceResult.getExplanation());
      assertEquals("nameservice-test", nameserviceResult.getTestName());
      assertEquals("explanation", nameserviceResult.getExplanation());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds a report with one test result per map entry, in the map's iteration order, which
   * ImmutableMap keeps as insertion order. The key becomes the test name and the value the
   * suppressed flag, and every result gets the fixed explanation "explanation" that the tests
   * assert. An empty map gives a report with an empty result list, not null.
   */
  public static AvroHealthReport getTestHealthReport(
      Map<String, Boolean> tests) {
    AvroHealthReport report = new AvroHealthReport();
    List<AvroHealthTestResult> healthResults = Lists.newArrayList();
    // The list is attached before it is filled; the results added in the loop show up in the
    // report because the record keeps this same list object.
    report.setTestResults(healthResults);
    for (Map.Entry<String, Boolean> test : tests.entrySet()) {
      AvroHealthTestResult healthResult = new AvroHealthTestResult();
      healthResult.setTestName(test.getKey());
      healthResult.setExplanation("explanation");
      healthResult.setSuppressed(test.getValue());
      healthResults.add(healthResult);
    }
    return report;
  }
}
