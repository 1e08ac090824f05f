/*
 * Tests StatusProvider, which builds per-host, per-role, per-service and per-nameservice status
 * objects and health reports from two monitoring nozzles, one for host monitoring and one for
 * service monitoring. Each test mocks an MgmtServiceLocator with setupMgmtServiceLocator and then
 * uses setupMockNozzle to make each nozzle return canned Avro responses or throw IOException. The
 * tests then call getStatus, getHostStatus or getHostsStatus on the entities that setupTest
 * creates once. The assertions check which of the hmon and smon failure flags get set, that
 * subjects without usable data still get an entry with a NOT_AVAIL or HISTORY_NOT_AVAIL summary,
 * and that decoded summaries and health reports come through. setupMockNozzle stubs the mock that
 * setupMgmtServiceLocator returns, so the locator has to be built first.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.protocol.firehose.nozzle.TimeoutNozzleIPC;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusRequest;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResponse;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Instant;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatusProviderTest extends BaseTest {
  /**
   * A null status response, passed only where the status stub throws or where the nozzle is never
   * expected to return one.
   */
  private static final SubjectStatusResponse EMPTY_STATUS_RESPONSE =
      null;
  /**
   * A null reports response. Where the reports stub does not throw, the mock hands back null, so
   * any test using it must not rely on reports being returned.
   */
  private static final AvroHealthReports EMPTY_REPORTS_RESPONSE = null;
  /**
   * Both flags are true, so call sites pass them as named arguments or as their negation
   * (!THROW_...) to say which nozzle call should fail.
   */
  private static final boolean THROW_FOR_STATUS_REQUEST = true;
  private static final boolean THROW_FOR_REPORTS_REQUEST = true;

  /**
   * Stubs nozzleServerExists to give the same answer for every NozzleType. true lets getStatus go
   * on to the nozzle stubs, and false in testNoNozzle models a setup with no monitoring server. No
   * nozzle lookups are stubbed here, so they return Mockito's null default until setupMockNozzle
   * is called.
   */
  private static MgmtServiceLocator setupMgmtServiceLocator(boolean nozzlesExist) {
    MgmtServiceLocator mgmtServiceLocator = mock(MgmtServiceLocator.class);
    // The cast gives the generic any() matcher the parameter type of nozzleServerExists.
    when(mgmtServiceLocator.nozzleServerExists((NozzleType) any())).thenReturn(nozzlesExist);
    return mgmtServiceLocator;
  }

  /**
   * Creates a fresh mock nozzle for one NozzleType and stubs the subject-status call and the
   * health-reports call independently, so a test can fail one and not the other. Calling this
   * again for the same type, as testGetHostStatus does, restubs the locator so that later lookups
   * return the new mock.
   */
  private static void setupMockNozzle(MgmtServiceLocator mockMgmtServiceLocator,
                                      NozzleType nozzleType,
                                      SubjectStatusResponse expectedStatusResponse,
                                      AvroHealthReports expectedHealthReports,
                                      boolean throwForStatus,
                                      boolean throwForHealthReports)
      throws AvroRemoteException {
    TimeoutNozzleIPC mockNozzle = mock(TimeoutNozzleIPC.class);
    NozzleIPCWrapper mockNozzleWrapper = NozzleIPCWrapper.wrapForTesting(mockNozzle);
    // Both the raw IPC lookup (with true as its second argument) and the wrapper lookup lead to
    // the same mock, so the stubs below apply whichever one StatusProvider uses.
    when(mockMgmtServiceLocator.getNozzleIPC(nozzleType, true)).thenReturn(mockNozzle);
    when(mockMgmtServiceLocator.getNozzleIPCWrapper(nozzleType)).thenReturn(mockNozzleWrapper);
    // IOException is what a failing nozzle call produces here. The tests expect getStatus to catch
    // it and report it through isHmonFailed or isSmonFailed rather than let it propagate.
    if (throwForStatus) {
      // any() and anyBoolean() match every request, so the same response or exception is used
      // whatever subjects are asked for.
      when(mockNozzle.getSubjectStatus((SubjectStatusRequest) any(),
          anyBoolean())).thenThrow(IOException.class);
    } else {
      when(mockNozzle.getSubjectStatus((SubjectStatusRequest) any(),
          anyBoolean())).thenReturn(expectedStatusResponse);
    }
    if (throwForHealthReports) {
      when(mockNozzle.getAvroHealthReports((AvroHealthReportsRequest) any()))
          .thenThrow(IOException.class);
    } else {
      when(mockNozzle.getAvroHealthReports((AvroHealthReportsRequest) any()))
          .thenReturn(expectedHealthReports);
    }
  }

  /**
   * Some basic data for use by the tests that want it.
   */
  @BeforeClass
  public static void setupTest() {
    // Runs once for the class. It creates two hosts at the same address, an HDFS service and a
    // NAMENODE role nn-1 on host-1, and the tests look these up by those names. The NAMENODE role
    // type is what makes testRecordMissingFromResponse expect a NameNodeStatus.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host-1 host-1 1.1.1.1 /default",
        "createhost host-2 host-2 1.1.1.1 /default",
        "createservice hdfs-1 HDFS",
        "createrole nn-1 hdfs-1 host-1 NAMENODE"));
  }

  /**
   * Both nozzles throw on subject status, and health reports are never requested. The test checks
   * that each failure flag follows the nozzle that was actually asked, and that requested hosts
   * and roles still get a NOT_AVAIL entry instead of being dropped.
   */
  @Test
  public void testNozzleThrowingForSubjectStatus() throws Exception {
    // Each test reads the setupTest rows inside its own transaction, opened by
    // beginForRollbackAndReadonly and closed in the finally block.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = cmfEM.findHostByHostId("host-1");
      DbRole role = cmfEM.findRoleByName("nn-1");
      DbService service = cmfEM.findServiceByName("hdfs-1");

      MgmtServiceLocator mgmtServiceLocator = setupMgmtServiceLocator(true);
      // Reports are stubbed to return null, not to throw. This test never sets
      // setIncludeHealthReports, so the report maps are expected to stay empty.
      setupMockNozzle(mgmtServiceLocator, NozzleType.HOST_MONITORING, EMPTY_STATUS_RESPONSE, EMPTY_REPORTS_RESPONSE, THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);
      setupMockNozzle(mgmtServiceLocator, NozzleType.SERVICE_MONITORING, EMPTY_STATUS_RESPONSE, EMPTY_REPORTS_RESPONSE, THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);

      //   Empty request
      StatusProvider provider = new StatusProvider(mgmtServiceLocator);
      StatusProvider.Request request = new StatusProvider.Request.Builder().build();
      // shr comes from BaseTest. testNoNozzle shows that the final true gives NOT_AVAIL and false
      // gives HISTORY_NOT_AVAIL, so true asks for current status.
      StatusProvider.Response response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      // With nothing requested, neither flag is set and every map is empty, even though both
      // nozzles would throw if called.
      assertFalse(response.isHmonFailed());
      assertFalse(response.isSmonFailed());
      assertTrue(response.getHosts().isEmpty());
      assertTrue(response.getRoles().isEmpty());
      assertTrue(response.getServices().isEmpty());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      //   Request all the things even though we should get an unknown status instead of a real
      request = new StatusProvider.Request.Builder()
          .addHost(host)
          .addRole(role)
          .addService(service)
          .build();
      // Host, role and service together touch both nozzles, so both flags are expected below.
      response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.getHosts().containsKey(host));
      // The host entry exists but carries NOT_AVAIL, since the throwing nozzle supplied no record.
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getHosts().values()).getHostHealthSummary());
      assertTrue(response.getRoles().containsKey(role));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getRoles().values()).getRoleHealthSummary());
      //   Services should be invisible
      assertTrue(response.isHmonFailed());
      assertTrue(response.isSmonFailed());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      //   Just the host
      request = new StatusProvider.Request.Builder().addHost(host).build();
      // A host-only request sets only the hmon flag, which shows that smon is not consulted when
      // no service-monitored subject is requested.
      response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.getHosts().containsKey(host));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getHosts().values()).getHostHealthSummary());
      //   Role, service should be invisible
      assertTrue(response.isHmonFailed());
      assertFalse(response.isSmonFailed());
      assertTrue(response.getRoles().isEmpty());
      assertTrue(response.getServices().isEmpty());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      //   Just the role
      request = new StatusProvider.Request.Builder().addRole(role).build();
      // The NAMENODE role is served by the service-monitoring nozzle, so a role-only request sets
      // smon and not hmon.
      response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.getRoles().containsKey(role));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getRoles().values()).getRoleHealthSummary());
      //   Host, service should be invisible
      assertTrue(response.isSmonFailed());
      assertFalse(response.isHmonFailed());
      assertTrue(response.getHosts().isEmpty());
      assertTrue(response.getServices().isEmpty());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      // Just the service would suffice, but there's no way to assert anything on its status result.
      // Same deal for health reports; can't assert anything strongly.
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Both nozzles answer subject status with a YELLOW record but throw on health reports. The test
   * checks that reports are fetched only when setIncludeHealthReports is set, and that a report
   * failure sets the flag without losing the status already decoded.
   */
  @Test
  public void testNozzleThrowingForHealthReports() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = cmfEM.findHostByHostId("host-1");
      DbRole role = cmfEM.findRoleByName("nn-1");
      // The host response is keyed by the host ID with HOST_SUBJECT_TYPE, and the role response by
      // the role name with NAMENODE_SUBJECT_TYPE. Each nozzle gets the one that matches the
      // subjects it serves.
      SubjectStatusResponse hostSubjectResponse = getTestSubjectStatusResponse(host);
      SubjectStatusResponse roleSubjectResponse = getTestNameNodeStatusResponse(role);

      MgmtServiceLocator mgmtServiceLocator = setupMgmtServiceLocator(true);
      setupMockNozzle(mgmtServiceLocator, NozzleType.HOST_MONITORING, hostSubjectResponse, EMPTY_REPORTS_RESPONSE, !THROW_FOR_STATUS_REQUEST, THROW_FOR_REPORTS_REQUEST);
      setupMockNozzle(mgmtServiceLocator, NozzleType.SERVICE_MONITORING, roleSubjectResponse, EMPTY_REPORTS_RESPONSE, !THROW_FOR_STATUS_REQUEST, THROW_FOR_REPORTS_REQUEST);

      StatusProvider provider = new StatusProvider(mgmtServiceLocator);

      // Request subject status but not health reports.
      StatusProvider.Request request = new StatusProvider.Request.Builder()
          .addHost(host)
          .build();
      // Reports are not requested here, so the throwing reports stub is never reached and both
      // flags stay false.
      StatusProvider.Response response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertFalse(response.isHmonFailed());
      assertFalse(response.isSmonFailed());
      assertTrue(response.getHosts().containsKey(host));
      assertEquals(Summary.YELLOW,
          response.getHosts().get(host).getHostHealthSummary());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      // Request subject status and also health reports.
      request = new StatusProvider.Request.Builder()
          .addHost(host)
          .setIncludeHealthReports(true)
          .build();
      // With reports requested, the hmon reports call throws. The flag is set, yet the host
      // summary is still YELLOW and the report maps are empty.
      response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.isHmonFailed());
      assertFalse(response.isSmonFailed());
      assertTrue(response.getHosts().containsKey(host));
      assertEquals(Summary.YELLOW,
          Iterables.getOnlyElement(response.getHosts().values()).getHostHealthSummary());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      // Retry with service monitoring.
      request = new StatusProvider.Request.Builder()
          .addRole(role)
          .setIncludeHealthReports(true)
          .build();
      // The same case on the service-monitoring side: the role keeps its YELLOW summary while smon
      // is flagged.
      response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.isSmonFailed());
      assertFalse(response.isHmonFailed());
      assertTrue(response.getRoles().containsKey(role));
      assertEquals(Summary.YELLOW,
          Iterables.getOnlyElement(response.getRoles().values()).getRoleHealthSummary());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Test that we handle unknown schema versions as NOT_AVAIL.
   */
  @Test
  public void testUnknownSchemaVersion() throws AvroRemoteException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = cmfEM.findHostByHostId("host-1");
      DbRole role = cmfEM.findRoleByName("nn-1");

      // The empty subjects map makes the schema version the only thing that differs from the
      // working responses in other tests.
      SubjectStatusResponse wrongSchemaVersionResponse = new SubjectStatusResponse();
      wrongSchemaVersionResponse.setSubjectRecordSchemaVersion(-1L);
      wrongSchemaVersionResponse.setSubjectsStatus(Maps.<String, SubjectStatusResult>newHashMap());
      MgmtServiceLocator mgmtServiceLocator = setupMgmtServiceLocator(true);
      setupMockNozzle(mgmtServiceLocator, NozzleType.HOST_MONITORING, wrongSchemaVersionResponse, EMPTY_REPORTS_RESPONSE, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);
      setupMockNozzle(mgmtServiceLocator, NozzleType.SERVICE_MONITORING, wrongSchemaVersionResponse, EMPTY_REPORTS_RESPONSE, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);

      //   Request all the things even though we should get an unknown status instead of a real
      StatusProvider provider = new StatusProvider(mgmtServiceLocator);
      StatusProvider.Request request = new StatusProvider.Request.Builder()
          .addHost(host)
          .addRole(role)
          .build();
      // Both nozzles return the bad-version response, so both flags are expected below.
      StatusProvider.Response response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.getHosts().containsKey(host));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getHosts().values()).getHostHealthSummary());
      assertTrue(response.getRoles().containsKey(role));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getRoles().values()).getRoleHealthSummary());
      //     Services should be invisible
      assertTrue(response.isHmonFailed());
      assertTrue(response.isSmonFailed());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      //   Just the host
      request = new StatusProvider.Request.Builder()
          .addHost(host)
          .build();
      // A host alone reaches only the hmon nozzle, so only hmon is flagged.
      response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.getHosts().containsKey(host));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getHosts().values()).getHostHealthSummary());
      //     Role, service should be invisible
      assertTrue(response.isHmonFailed());
      assertFalse(response.isSmonFailed());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      //    Just the role
      request = new StatusProvider.Request.Builder()
          .addRole(role)
          .build();
      // A role alone reaches only the smon nozzle, so only smon is flagged.
      response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.getRoles().containsKey(role));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getRoles().values()).getRoleHealthSummary());
      //     Host, service should be invisible
      assertTrue(response.isSmonFailed());
      assertFalse(response.isHmonFailed());
      assertTrue(response.getHostReports().isEmpty());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());

      // Just the service would suffice, but there's no way to assert anything on its status result.
      // Same deal for health reports; can't assert anything strongly.
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Makes sure we create the unknown status object if the status is missing for a given role,
   * host, or service.
   */
  @Test
  public void testRecordMissingFromResponse() throws Exception {
    // The response uses schema version 9, the version every passing test uses, but holds no
    // records. A missing record is expected to give an unknown status object of the subject's own
    // kind, with no failure flag set.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbHost host = cmfEM.findHostByHostId("host-1");
      DbRole role = cmfEM.findRoleByName("nn-1");

      // We mock a host and service monitor status response that never contains
      // the requested objects.
      SubjectStatusResponse emptyResponse = SubjectStatusResponse.newBuilder()
          .setSubjectsStatus(Maps.<String, SubjectStatusResult>newHashMap())
          .setSubjectRecordSchemaVersion(9L)
          .build();

      MgmtServiceLocator mgmtServiceLocator = setupMgmtServiceLocator(true);
      setupMockNozzle(mgmtServiceLocator, NozzleType.HOST_MONITORING, emptyResponse, EMPTY_REPORTS_RESPONSE, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);
      setupMockNozzle(mgmtServiceLocator, NozzleType.SERVICE_MONITORING, emptyResponse, EMPTY_REPORTS_RESPONSE, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);

      StatusProvider provider = new StatusProvider(mgmtServiceLocator);
      StatusProvider.Request request =
          new StatusProvider.Request.Builder().addRole(role).build();
      // nn-1 is a NAMENODE role, so its placeholder is expected to be a NameNodeStatus and not a
      // plain RoleStatus.
      StatusProvider.Response response = provider.getStatus(shr, request, new Instant(), true);

      assertNotNull(response);
      assertTrue(response.getRoles().containsKey(role));
      assertTrue(Iterables.getOnlyElement(response.getRoles().values()) instanceof NameNodeStatus);

      request = new StatusProvider.Request.Builder().addHost(host).build();
      response = provider.getStatus(shr, request, new Instant(), true);

      assertNotNull(response);
      assertTrue(response.getHosts().containsKey(host));
      assertTrue(Iterables.getOnlyElement(response.getHosts().values()) instanceof HostStatus);
      // The flags reflect only the last call, the host-only request. A well-formed reply that
      // lacks a record is not treated as a nozzle failure.
      assertFalse(response.isHmonFailed());
      assertFalse(response.isSmonFailed());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testNoNozzle() throws Exception {
    // No nozzle server exists and no nozzle is stubbed. getStatus is expected to report no
    // failure, because a missing server is not a failed call, and to mark the subjects by the last
    // argument: false gives HISTORY_NOT_AVAIL and true gives NOT_AVAIL.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = cmfEM.findHostByHostId("host-1");
      DbRole role = cmfEM.findRoleByName("nn-1");

      // Only nozzleServerExists is stubbed, so any nozzle lookup on this locator would return
      // null.
      MgmtServiceLocator mgmtServiceLocator = setupMgmtServiceLocator(false);

      StatusProvider provider = new StatusProvider(mgmtServiceLocator);

      StatusProvider.Request request =
          new StatusProvider.Request.Builder().addHost(host).addRole(role).build();

      // Request history
      StatusProvider.Response response = provider.getStatus(shr, request, new Instant(), false);
      assertNotNull(response);
      assertFalse(response.isHmonFailed());
      assertFalse(response.isSmonFailed());
      assertTrue(response.getHosts().containsKey(host));
      assertEquals(Summary.HISTORY_NOT_AVAIL,
          Iterables.getOnlyElement(response.getHosts().values()).getHostHealthSummary());
      assertTrue(response.getRoles().containsKey(role));
      assertEquals(Summary.HISTORY_NOT_AVAIL,
          Iterables.getOnlyElement(response.getRoles().values()).getRoleHealthSummary());

      // Request current
      request = new StatusProvider.Request.Builder().addHost(host).addRole(role).build();
      response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertFalse(response.isHmonFailed());
      assertFalse(response.isSmonFailed());
      assertTrue(response.getHosts().containsKey(host));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getHosts().values()).getHostHealthSummary());
      assertTrue(response.getRoles().containsKey(role));
      assertEquals(Summary.NOT_AVAIL,
          Iterables.getOnlyElement(response.getRoles().values()).getRoleHealthSummary());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetHostStatus() throws Exception {
    // Checks that encoded host records are decoded back into HostStatus summaries, both through
    // getHostStatus for one host and through getHostsStatus for two. Each host is matched to its
    // record by the SubjectRecordId string built from its host ID.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host1 = cmfEM.findHostByHostId("host-1");
      DbHost host2 = cmfEM.findHostByHostId("host-2");

      // The record is built from an unknown-status HostStatus with only the summary set to YELLOW,
      // then converted to its Avro record and encoded into the bytes that the provider decodes.
      HostStatus host1Status = HostStatus.createUnknownHostStatus();
      host1Status.setHostHealthSummary(Summary.YELLOW);
      SubjectStatusResult host1Result = SubjectStatusResult.newBuilder()
          .setStatus(
              ByteBuffer.wrap(
                  HostStatus.encode(
                      host1Status.getAvroRecord(AvroHostStatus.class))))
          .setVersion(9L)
          .setWhen(new Instant().getMillis())
          .build();
      Map<String, SubjectStatusResult> results = Maps.newHashMap();
      // The key has to be built the same way the provider builds its lookup key. A different
      // subject type or ID would make the host look missing and give NOT_AVAIL instead of YELLOW.
      results.put(
          SubjectRecordId.createForSubjectType(
              host1.getHostId(), MonitoringTypes.HOST_SUBJECT_TYPE).toString(), host1Result);

      SubjectStatusResponse response = SubjectStatusResponse.newBuilder()
          .setSubjectsStatus(results)
          .setSubjectRecordSchemaVersion(9L)
          .build();

      MgmtServiceLocator mgmtServiceLocator = setupMgmtServiceLocator(true);
      setupMockNozzle(mgmtServiceLocator, NozzleType.HOST_MONITORING, response, EMPTY_REPORTS_RESPONSE, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);

      StatusProvider provider = new StatusProvider(mgmtServiceLocator);

      HostStatus returnedHost1Status = provider.getHostStatus(shr, host1, new Instant(), true);
      assertNotNull(returnedHost1Status);
      assertEquals(Summary.YELLOW, returnedHost1Status.getHostHealthSummary());

      HostStatus host2Status = HostStatus.createUnknownHostStatus();
      host2Status.setHostHealthSummary(Summary.RED);
      SubjectStatusResult host2Result = SubjectStatusResult.newBuilder()
          .setStatus(
              ByteBuffer.wrap(
                  HostStatus.encode(
                      host2Status.getAvroRecord(AvroHostStatus.class))))
          .setVersion(9L)
          .setWhen(new Instant().getMillis())
          .build();
      // host2 is added to the same map, so the second response carries records for both hosts.
      results.put(
          SubjectRecordId.createForSubjectType(
              host2.getHostId(), MonitoringTypes.HOST_SUBJECT_TYPE).toString(), host2Result);

      response = SubjectStatusResponse.newBuilder()
          .setSubjectsStatus(results)
          .setSubjectRecordSchemaVersion(9L)
          .build();
      // This installs a new mock nozzle for HOST_MONITORING on the same locator. The RED assertion
      // for host2 only holds if the existing provider asks the locator again after this restub.
      setupMockNozzle(mgmtServiceLocator, NozzleType.HOST_MONITORING, response, null, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);

      Map<DbHost, HostStatus> hostsStatus =
          provider.getHostsStatus(shr, ImmutableList.of(host1, host2), new Instant(), true);
      // Two entries show that each host in the input list gets its own status, keyed by the
      // DbHost.
      assertEquals(2, hostsStatus.size());
      returnedHost1Status = hostsStatus.get(host1);
      assertEquals(Summary.YELLOW, returnedHost1Status.getHostHealthSummary());
      HostStatus returnedHost2Status = hostsStatus.get(host2);
      assertEquals(Summary.RED, returnedHost2Status.getHostHealthSummary());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetStatusWithHealthReports() throws Exception {
    // A single host with one health report from host monitoring. The test checks that the report
    // reaches getHostReports under the DbHost key with its test name and explanation intact.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try  {
      cmfEM.beginForRollbackAndReadonly();

      DbHost host = cmfEM.findHostByHostId("host-1");

      AvroHealthReports healthReports = new AvroHealthReports();
      // The helper builds a report with one test result per map entry. The expected text
      // "explanation" below is what that helper puts in each result.
      AvroHealthReport healthReport = HealthReportHelperTest.getTestHealthReport(ImmutableMap.of("dummy-test", false));
      List<AvroHealthReport> healthReportList = Lists.newArrayList();
      healthReportList.add(healthReport);
      healthReports.setHealthReports(healthReportList);

      MgmtServiceLocator mgmtServiceLocator = setupMgmtServiceLocator(true);
      setupMockNozzle(mgmtServiceLocator, NozzleType.HOST_MONITORING, getTestSubjectStatusResponse(host), healthReports, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);

      StatusProvider provider = new StatusProvider(mgmtServiceLocator);
      StatusProvider.Request request = new StatusProvider.Request.Builder()
      .addHost(host)
      .setIncludeHealthReports(true)
      .build();
      StatusProvider.Response response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.getHosts().containsKey(host));
      assertEquals(Summary.YELLOW,
          response.getHosts().get(host).getHostHealthSummary());
      // Exactly one report is expected, for the one requested host, and the role and service
      // report maps stay empty.
      assertTrue(response.getHostReports().size() == 1);
      healthReport = response.getHostReports().get(host);
      assertTrue(healthReport.getTestResults().size() == 1);
      AvroHealthTestResult healthResult = healthReport.getTestResults().get(0);
      assertEquals("dummy-test", healthResult.getTestName());
      assertEquals("explanation", healthResult.getExplanation());
      assertTrue(response.getRoleReports().isEmpty());
      assertTrue(response.getServiceReports().isEmpty());
    } finally {
      cmfEM.close();
    }

  }

  @Test
  public void testGetHealthReportsForNameService() throws Exception {
    // Requests a host and an HDFS nameservice together with reports. The host report, named
    // host-test, comes only from the hmon stub and the nameservice report, named nameservice-test,
    // only from smon, so matching names show each report was routed from the right nozzle into the
    // right map.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try  {
      cmfEM.beginForRollbackAndReadonly();

      DbHost host = cmfEM.findHostByHostId("host-1");
      DbService service = cmfEM.findServiceByName("hdfs-1");
      // The wrapper pairs the service with a nameservice name and serves as the key of
      // getNameserviceReports.
      StatusProvider.NameService nsWrapper = new StatusProvider.NameService(service, "test-nameservice");

      AvroHealthReports hmonHealthReports = new AvroHealthReports();
      AvroHealthReports smonHealthReports = new AvroHealthReports();

      AvroHealthReport hostReport = HealthReportHelperTest.getTestHealthReport(ImmutableMap.of("host-test", false));
      AvroHealthReport nameserviceReport = HealthReportHelperTest.getTestHealthReport(ImmutableMap.of("nameservice-test", false));
      List<AvroHealthReport> healthReportList1 = Lists.newArrayList();
      List<AvroHealthReport> healthReportList2 = Lists.newArrayList();
      healthReportList1.add(hostReport);
      healthReportList2.add(nameserviceReport);
      hmonHealthReports.setHealthReports(healthReportList1);
      smonHealthReports.setHealthReports(healthReportList2);

      MgmtServiceLocator mgmtServiceLocator = setupMgmtServiceLocator(true);
      setupMockNozzle(mgmtServiceLocator, NozzleType.HOST_MONITORING, getTestSubjectStatusResponse(host), hmonHealthReports, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);
      // smon is given the host status response as well. Only its reports matter here, since no
      // role is requested.
      setupMockNozzle(mgmtServiceLocator, NozzleType.SERVICE_MONITORING, getTestSubjectStatusResponse(host), smonHealthReports, !THROW_FOR_STATUS_REQUEST, !THROW_FOR_REPORTS_REQUEST);

      StatusProvider provider = new StatusProvider(mgmtServiceLocator);
      StatusProvider.Request request = new StatusProvider.Request.Builder()
      .addHost(host)
      .addNameService(nsWrapper)
      .setIncludeHealthReports(true)
      .build();
      StatusProvider.Response response = provider.getStatus(shr, request, new Instant(), true);
      assertNotNull(response);
      assertTrue(response.getHostReports().containsKey(host));
      assertTrue(response.getNameserviceReports().containsKey(nsWrapper));
      assertTrue(response.getHostReports().size() == 1);
      // No role or service was added to the request, so only the host and nameservice maps have
      // entries.
      assertTrue(response.getRoleReports().size() == 0);
      assertTrue(response.getServiceReports().size() == 0);
      assertTrue(response.getNameserviceReports().size() == 1);

      hostReport = response.getHostReports().get(host);
      nameserviceReport = response.getNameserviceReports().get(nsWrapper);

      assertTrue(hostReport.getTestResults().size() == 1);
      assertTrue(nameserviceReport.getTestResults().size() == 1);

      AvroHealthTestResult healthResult = null;
      healthResult = hostReport.getTestResults().get(0);
      assertEquals("host-test", healthResult.getTestName());
      assertEquals("explanation", healthResult.getExplanation());

      healthResult = nameserviceReport.getTestResults().get(0);
      assertEquals("nameservice-test", healthResult.getTestName());
      assertEquals("explanation", healthResult.getExplanation());
    } finally {
      cmfEM.close();
    }

  }

  /**
   * Builds a version-9 response whose only record is a YELLOW HostStatus for the given host, keyed
   * the same way as in testGetHostStatus.
   */
  private SubjectStatusResponse getTestSubjectStatusResponse(DbHost host) {
    HostStatus host1Status = HostStatus.createUnknownHostStatus();
    host1Status.setHostHealthSummary(Summary.YELLOW);
    SubjectStatusResult hostStatusResult = SubjectStatusResult.newBuilder()
    .setStatus(
        ByteBuffer.wrap(
            HostStatus.encode(
                host1Status.getAvroRecord(AvroHostStatus.class))))
            .setVersion(9L)
            .setWhen(new Instant().getMillis())
            .build();
    Map<String, SubjectStatusResult> results = Maps.newHashMap();
    results.put(
        SubjectRecordId.createForSubjectType(
            host.getHostId(), MonitoringTypes.HOST_SUBJECT_TYPE).toString(), hostStatusResult);
    SubjectStatusResponse subjectResponse = SubjectStatusResponse.newBuilder()
    .setSubjectsStatus(results)
    .setSubjectRecordSchemaVersion(9L)
    .build();
    return subjectResponse;
  }

  /**
   * Builds a version-9 response with one YELLOW NameNodeStatus for the given role, keyed by the
   * role name and NAMENODE_SUBJECT_TYPE. Unlike HostStatus, the status encodes itself through an
   * instance encode().
   */
  private SubjectStatusResponse getTestNameNodeStatusResponse(DbRole role) {
    NameNodeStatus nameNodeStatus = NameNodeStatus.createUnknownNameNodeStatus();
    nameNodeStatus.setRoleHealthSummary(Summary.YELLOW);
    SubjectStatusResult roleResult = SubjectStatusResult.newBuilder()
        .setStatus(ByteBuffer.wrap(nameNodeStatus.encode()))
        .setVersion(9L)
        .setWhen(new Instant().getMillis())
        .build();

    Map<String, SubjectStatusResult> roleResults = Maps.newHashMap();
    roleResults.put(SubjectRecordId.createForSubjectType(
        role.getName(), MonitoringTypes.NAMENODE_SUBJECT_TYPE).toString(), roleResult);
    SubjectStatusResponse subjectResponse = SubjectStatusResponse.newBuilder()
        .setSubjectsStatus(roleResults)
        .setSubjectRecordSchemaVersion(9L)
        .build();
    return subjectResponse;
  }

  /**
   * Each call below checks one expected cluster display status for two services. A RED service
   * that is RUNNING gives BAD_HEALTH even though the other service is STOPPED. Both GREEN with
   * STARTING and RUNNING gives GOOD_HEALTH, while GREEN and YELLOW with STARTING and STOPPED gives
   * STARTING.
   */
  @Test
  public void testComputeDisplayStatusForCluster() {
    // Services have different types (non-dependent).
    testComputeDisplayStatusForCluster("MAPREDUCE", "HDFS",
        Summary.GREEN, Summary.RED,
        ServiceState.STOPPED, ServiceState.RUNNING,
        DisplayStatus.BAD_HEALTH);
    testComputeDisplayStatusForCluster("MAPREDUCE", "HDFS",
        Summary.GREEN, Summary.GREEN,
        ServiceState.STARTING, ServiceState.RUNNING,
        DisplayStatus.GOOD_HEALTH);
    testComputeDisplayStatusForCluster("MAPREDUCE", "HDFS",
        Summary.GREEN, Summary.YELLOW,
        ServiceState.STARTING, ServiceState.STOPPED,
        DisplayStatus.STARTING);

    // Both summaries NOT_AVAIL gives UNKNOWN_HEALTH.
    testComputeDisplayStatusForCluster("MAPREDUCE", "HDFS",
        Summary.NOT_AVAIL, Summary.NOT_AVAIL,
        ServiceState.RUNNING, ServiceState.RUNNING,
        DisplayStatus.UNKNOWN_HEALTH);
    // With one MAPREDUCE service at NOT_AVAIL and another service type at GREEN, the result is
    // UNKNOWN_HEALTH. When the second service is YELLOW, as in the next case, CONCERNING_HEALTH is
    // expected instead.
    testComputeDisplayStatusForCluster("MAPREDUCE", "NOT MONITORED SERVICE",
        Summary.NOT_AVAIL, Summary.GREEN,
        ServiceState.RUNNING, ServiceState.RUNNING,
        DisplayStatus.UNKNOWN_HEALTH);
    testComputeDisplayStatusForCluster("MAPREDUCE", "NOT MONITORED SERVICE",
        Summary.NOT_AVAIL, Summary.YELLOW,
        ServiceState.RUNNING, ServiceState.RUNNING,
        DisplayStatus.CONCERNING_HEALTH);
  }

  /**
   * Builds two mocked services and their mocked statuses, then compares the result of the static
   * computeDisplayStatusForCluster with the expected value. Only the service type, SCM service
   * state and health summary are stubbed, so every other getter returns Mockito's default.
   */
  private void testComputeDisplayStatusForCluster(String service1Type, String service2Type,
      Summary service1Health, Summary service2Health,
      ServiceState service1State, ServiceState service2State,
      DisplayStatus expectedStatus) {
    DbService service1 = mock(DbService.class);
    when(service1.getServiceType()).thenReturn(service1Type);
    DbService service2 = mock(DbService.class);
    when(service2.getServiceType()).thenReturn(service2Type);

    // The map is keyed by the mock services, which use identity equality, so each status can be
    // found only through the very mock it was paired with.
    Map<DbService, ServiceStatus> serviceStatus = Maps.newHashMap();
    ServiceStatus status1 = mock(ServiceStatus.class);
    when(status1.getScmServiceState()).thenReturn(service1State);
    when(status1.getServiceHealthSummary()).thenReturn(service1Health);
    ServiceStatus status2 = mock(ServiceStatus.class);
    when(status2.getScmServiceState()).thenReturn(service2State);
    when(status2.getServiceHealthSummary()).thenReturn(service2Health);

    serviceStatus.put(service1, status1);
    serviceStatus.put(service2, status2);

    assertEquals(expectedStatus,
        StatusProvider.computeDisplayStatusForCluster(ImmutableList.of(service1, service2),
            serviceStatus));
  }
}
