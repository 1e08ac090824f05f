/*
 * Unit tests for LogController, run under Mockito's JUnit runner on top of BaseTest, which
 * provides the emf, sdp and cp fixtures and renderToString. The controller is a real object
 * wrapped in a spy, with mocked fetchers and factories injected into it. Tests stub the
 * controller's own helpers (createCmfEntityManager, validateRole, validateHostAndAgentInfo,
 * addLogContextToResponse, readAgentUrl) and then verify the exact calls that pass between them. A
 * one-time setup defines an HDFS service on two hosts, and each test rebuilds the spied entity
 * manager and the response before re-initializing the controller. Coverage spans request
 * validation, host-name filtering, the log-context pages and API for agent versus role logs, agent
 * URL construction, search delegation and pagination.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyMap;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.log.AgentLogFetcher;
import com.wellerix.server.cmf.log.LogSearchEvents;
import com.wellerix.server.cmf.log.LogSearchEventsCollectorWriteable;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.cmf.log.ServerLogFetcher;
import com.wellerix.server.cmf.log.components.LogSearchEventsCollectorImpl;
import com.wellerix.server.cmf.log.components.ServerLogSearchResponse;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;

/**
 * Tests LogController, in particular validateRole(), getHostNamesForRoleWithPrefix(),
 * and processLogs.
 */
@RunWith(MockitoJUnitRunner.class)
public class LogControllerTest extends BaseTest {

  /**
   * Epoch-millisecond string used as the search start and as the page start time that
   * searchLogsAPI must pass on to paginateCollectorResults.
   */
  private static final String START_PARAM = "1304262000000";

  /**
   * Search end, 2,200,000 ms (36 min 40 s) after START_PARAM.
   */
  private static final String END_PARAM = "1304264200000";

  /**
   * Request time, 7,800,000 ms before START_PARAM; it must reach paginateCollectorResults and the
   * response factory unchanged.
   */
  private static final String REQUEST_TIME_PARAM = "1304254200000";

  private static final String LEVEL_PARAM = "WARN";

  /**
   * Page size for searchLogsAPI; the searchLogsAPI test expects it to reach
   * paginateCollectorResults unchanged.
   */
  private static final Integer NUM_PARAM = 10;

  private static final String QUERY_PARAM = "checkpoint";

  /**
   * Offset zero means the first page of results.
   */
  private static final Integer OFFSET_PARAM = 0;

  /**
   * Kept as a string because searchLogsAPI takes it as a string parameter.
   */
  private static final String TIMEOUT = "20";


  /**
   * Reassigned before every test; it is a spy so finder methods such as findRole can be stubbed
   * with doReturn while unstubbed methods run for real.
   */
  CmfEntityManager cmfEM;

  /**
   * Replaced before every test, and again inside a test that makes several calls, so each status
   * check reads only one call's result.
   */
  MockHttpServletResponse mockResponse;

  @Mock
  DbHost dbHost;

  @Mock
  DbRole dbRole;

  @Mock
  private ServerLogFetcher serverLogFetcher;

  @Mock
  private AgentLogFetcher agentLogFetcher;

  /**
   * The name lets Mockito inject the two PrototypeFactory mocks, which share an erased type, into
   * the matching controller fields.
   */
  @Mock(name = "logEventsFactory")
  private PrototypeFactory<LogSearchEventsCollectorWriteable> logEventsFactory;

  @Mock(name = "slsrFactory")
  private PrototypeFactory<ServerLogSearchResponse> serverLogFactory;

  /**
   * Mockito builds a real LogController, injects the mocks above and wraps it in a spy. Spied
   * methods must be stubbed with doReturn(...).when(...), because when(spy.method()) would run the
   * real method while the stub is being set up.
   */
  @InjectMocks
  @Spy
  private LogController logController;

  /**
   * The value -1 marks an agent log: the agent-path tests expect validateRole never to be called
   * for it.
   */
  Long agentRoleId = -1L;

  /**
   * A positive id treated as a role log, so the controller is expected to look the role up.
   */
  Long nonAgentRoleId = 20L;

  /**
   * Passed to addLogContextToResponse as Long 1; the expected URLs put Integer 1, so a match
   * depends on both rendering as the same text.
   */
  Long timestamp = 1L;

  Long offset = 10L;

  Long numEvents = 4L;

  String direction = "dir";

  String path = "This is a path";

  String hostName = "myHost";
  /**
   * Creates a spied entity manager and a fresh response, and initializes
   * the controller before each test.
   */
  @Before
  public void setupTest()
    throws IOException, MgmtServiceLocatorException {
    // Wraps a real entity manager over the inherited fixture so tests can override single lookups
    // and leave the rest real.
    cmfEM = spy(new CmfEntityManager(emf));
    mockResponse = new MockHttpServletResponse();
    // Must run after the fields above are set, so that each test starts from a freshly initialized
    // controller.
    logController.initializeWithGatekeeper(emf, sdp, cp);
  }

  /**
   * Runs once per class (hence static) and defines service hdfs1 with hosts host1 and host2, a
   * namenode and a datanode on host1, and a second datanode on host2.
   */
  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      TestUtils.createServiceString("hdfs1", "HDFS"),
      TestUtils.createHostString("host1", "host1", "127.0.0.1"),
      TestUtils.createHostString("host2", "host2", "127.0.0.2"),
      TestUtils.createRoleString("namenode1", "hdfs1", "host1",
        HdfsServiceHandler.RoleNames.NAMENODE.name()),
        TestUtils.createRoleString("datanode1", "hdfs1", "host1",
          HdfsServiceHandler.RoleNames.DATANODE.name()),
          TestUtils.createRoleString("datanode2", "hdfs1", "host2",
            HdfsServiceHandler.RoleNames.DATANODE.name())
    ));
  }

  @Test
  public void testValidateRole() throws IOException {
    // A null role must fail with 400. A non-null role must pass without touching the response;
    // verifyNoMoreInteractions checks this after the one expected sendError has been verified.
    HttpServletResponse response = mock(HttpServletResponse.class);
    DbRole role = null;
    assertFalse(logController.validateRole(response, role));
    verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST);
    role = mock(DbRole.class);
    assertTrue(logController.validateRole(response, role));
    verifyNoMoreInteractions(response);
  }

  @Test
  public void testValidateContextLogAccess() throws IOException {
    // One response mock is shared by every case below, so each rejected case raises the expected
    // sendError(400) count by one (times(2), times(3) and so on).
    HttpServletResponse response = mock(HttpServletResponse.class);
    DbRole role = mock(DbRole.class);
    RoleHandler rh = mock(RoleHandler.class);
    File file = mock(File.class);

    // Test that it forbids if the type of the log isn't supported.
    when(rh.supportsLogSearch()).thenReturn(false);
    assertFalse(logController.validateContextLogAccess(response, role, rh, file));
    verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST);

    // Test it forbids when the log file does not fit the type
    when(rh.supportsLogSearch()).thenReturn(true);
    when(rh.getLogFileName(role)).thenReturn("scm-log-1");
    when(file.getName()).thenReturn("asdf");
    // file.getName() runs on the already stubbed mock, so this stub is keyed on "asdf".
    when(rh.isLogFileBelongsToRole(role, file.getName())).thenReturn(false);
    assertFalse(logController.validateContextLogAccess(response, role, rh, file));
    verify(response, times(2)).sendError(HttpServletResponse.SC_BAD_REQUEST);

    // Test it forbids if the role is associated with the role handler, and
    // the name of the file matches the base, but the dir is not consistent
    when(file.getName()).thenReturn("scm-log-1.11-1-2011");
    // The parent "/var" differs from the role's log directory "/var/log/hadoop", so the check
    // rejects the file even though the name belongs to the role.
    when(file.getParent()).thenReturn("/var");
    when(rh.getLogDirectory(role)).thenReturn("/var/log/hadoop");
    when(rh.isLogFileBelongsToRole(role, file.getName())).thenReturn(true);
    assertFalse(logController.validateContextLogAccess(response, role, rh, file));
    verify(response, times(3)).sendError(HttpServletResponse.SC_BAD_REQUEST);

    // Test it forbids if the role is associated with the role handler, and
    // the name of the file matches the base, and the dir is the user log
    // directory.
    when(file.getParent()).thenReturn("/var/log/hadoop/userlogs");
    // A userlogs subdirectory under the role's log directory is still rejected.
    when(rh.isLogFileBelongsToRole(role, file.getName())).thenReturn(true);
    assertFalse(logController.validateContextLogAccess(response, role, rh, file));
    verify(response, times(4)).sendError(HttpServletResponse.SC_BAD_REQUEST);

    // Test allow if the role is associated with the role handler, and
    // the name of the file matches the base, and the dir is the subdir.
    when(file.getParent()).thenReturn("/var/log/hadoop");
    // Only a parent equal to the role's log directory is accepted, and the response stays
    // untouched.
    when(rh.isLogFileBelongsToRole(role, file.getName())).thenReturn(true);
    assertTrue(logController.validateContextLogAccess(response, role, rh, file));
    verifyNoMoreInteractions(response);
  }

  @Test
  public void testValidateHostAndAgentInfo() throws IOException {
    // Walks the chain host, heartbeat, host status, agent URL, agent token. Removing any one link
    // must yield 502, and the cumulative times(n) count grows by one per case.
    HttpServletResponse response = mock(HttpServletResponse.class);
    DbHostHeartbeat hb = mock(DbHostHeartbeat.class);
    HostStatus status = new HostStatus();

    DbHost host = null;
    assertFalse(logController.validateHostAndAgentInfo(response, host));
    verify(response).sendError(HttpServletResponse.SC_BAD_GATEWAY);

    host = mock(DbHost.class);
    when(host.getHeartbeat()).thenReturn(null);
    assertFalse(logController.validateHostAndAgentInfo(response, host));
    verify(response, times(2)).sendError(HttpServletResponse.SC_BAD_GATEWAY);

    when(host.getHeartbeat()).thenReturn(hb);
    when(hb.getHostStatus()).thenReturn(null);
    assertFalse(logController.validateHostAndAgentInfo(response, host));
    verify(response, times(3)).sendError(HttpServletResponse.SC_BAD_GATEWAY);

    when(hb.getHostStatus()).thenReturn(status);
    status.setAgentUrl(null);
    assertFalse(logController.validateHostAndAgentInfo(response, host));
    verify(response, times(4)).sendError(HttpServletResponse.SC_BAD_GATEWAY);

    status.setAgentUrl("http://localhost:9000");
    status.setAgentToken(null);
    assertFalse(logController.validateHostAndAgentInfo(response, host));
    verify(response, times(5)).sendError(HttpServletResponse.SC_BAD_GATEWAY);

    // Any non-null token buffer satisfies the check; a one-byte buffer is enough to reach the
    // success case.
    status.setAgentToken(ByteBuffer.allocate(1));
    assertTrue(logController.validateHostAndAgentInfo(response, host));
    verifyNoMoreInteractions(response);
  }

  @Test
  public void testExtractJobId() {
    // The expected result is the job directory name, which sits between userlogs and the attempt
    // directory, two levels above the syslog file.
    File file = new File("/var/log/hadoop/userlogs/job_201204031336_0001/" +
        "attempt_201204031336_0001_m_000003_0/syslog");
    String e = logController.extractJobId(file);
    assertEquals("job_201204031336_0001", e);
  }

  /**
   * Only getHost and getHost().getName() are stubbed, which is all the host-name and filtering
   * code here reads from a role.
   */
  private DbRole makeMockRole(String hostName) {
    DbRole role = mock(DbRole.class);
    DbHost host = mock(DbHost.class);
    when(role.getHost()).thenReturn(host);
    when(host.getName()).thenReturn(hostName);
    return role;
  }

  @Test
  public void testGetHostNamesForRoleWithPrefix() {
    // The controller is expected to find peer roles through the role's service using the role's
    // type, then keep those whose host name starts with the prefix.
    DbService service = mock(DbService.class);
    when(dbRole.getService()).thenReturn(service);
    DbRole otherRole1 = makeMockRole("catpants");
    DbRole otherRole2 = makeMockRole("doghat");
    DbRole otherRole3 = makeMockRole("cowscarf");
    when(dbRole.getRoleType()).thenReturn("ROLE_TYPE");

    Set<DbRole> otherRoles = Sets.newHashSet();
    otherRoles.add(otherRole1);
    otherRoles.add(otherRole2);
    otherRoles.add(otherRole3);
    // The peers come back in a HashSet with no defined order, so the asserted order (catpants
    // before cowscarf, doghat dropped) means the result must be ordered independently of the set,
    // consistent with alphabetical sorting.
    when(service.getRolesWithType("ROLE_TYPE")).thenReturn(otherRoles);

    List<String> hostNames = logController.getHostNamesForRoleWithPrefix(dbRole, "c");
    assertEquals(2, hostNames.size());
    assertEquals("catpants", hostNames.get(0));
    assertEquals("cowscarf", hostNames.get(1));
  }

  @Test
  public void testLogContextViewPickOtherRole() {
    // Despite its name, this test covers filterSearchableRoles. role2's handler does not support
    // log search, so the result keeps role1 and role3 in their input order.
    DbRole role1 = makeMockRole("host1");
    DbRole role2 = makeMockRole("host2");
    DbRole role3 = makeMockRole("host3");
    RoleHandler mockRoleHandler1 = mock(RoleHandler.class);
    RoleHandler mockRoleHandler2 = mock(RoleHandler.class);
    RoleHandler mockRoleHandler3 = mock(RoleHandler.class);

    List<DbRole> roles = Arrays.asList(role1, role2, role3);
    // doReturn keeps the spied getRoleHandler from running its real lookup on these mock roles.
    doReturn(mockRoleHandler1).when(logController).getRoleHandler(role1);
    doReturn(mockRoleHandler2).when(logController).getRoleHandler(role2);
    doReturn(mockRoleHandler3).when(logController).getRoleHandler(role3);
    when(mockRoleHandler1.supportsLogSearch()).thenReturn(true);
    when(mockRoleHandler2.supportsLogSearch()).thenReturn(false);
    when(mockRoleHandler3.supportsLogSearch()).thenReturn(true);

    List<DbRole> filteredRoles = logController.filterSearchableRoles(roles);
    assertEquals(2, filteredRoles.size());
    assertEquals(role1, filteredRoles.get(0));
    assertEquals(role3, filteredRoles.get(1));
  }

  /**
   * Makes sure that processLogs rejects bad log filenames and accepts good ones.
   * Note that it doesn't actually confirm that the processLogs can
   * actually transfer logs.
   */
  @Test
  public void testProcessLogsFileNameWhitelisting() throws IOException {
    // A file that doesn't fit the naming convention should fail with a 403.
    logController.processLogs(1L, "../../../../../../etc/shadow", mockResponse);
    // A name with ".." components does not fit the log naming rules, so processLogs must answer
    // 403 before any transfer.
    assertEquals(mockResponse.getStatus(), 403);
    // A fresh response so the next status reflects only the next call.
    mockResponse = new MockHttpServletResponse();

    // All standard log file types should be allowed on the agent
    logController.processLogs(1L, "stdout.log", mockResponse);
    // Only the absence of 403 is checked; the outcome of the transfer to the agent is not
    // asserted.
    assertTrue(mockResponse.getStatus() != 403);
    mockResponse = new MockHttpServletResponse();
    logController.processLogs(1L, "stderr.log", mockResponse);
    assertTrue(mockResponse.getStatus() != 403);
  }

  /**
   * Tests viewing of log content when not an agent type log
   */
  @Test
  public void testLogContextViewNonAgentLog() throws IOException {
    // The view code reads the role type, so it is stubbed on the role that validateRole returns.
    doReturn("roleType").when(dbRole).getRoleType();
    // Routes the controller to the spied entity manager, so the validateRole stub below matches on
    // the same instance.
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    doReturn(dbRole).when(logController).validateRole(cmfEM, nonAgentRoleId);
    // A positive role id must go through validateRole and still render the "Log Details" page.
    ModelAndView aview =  logController.logContextView(path, nonAgentRoleId,  hostName);
    verify(logController).validateRole(cmfEM, nonAgentRoleId);
    String output = renderToString(aview);
    Assert.assertTrue(output.contains("Log Details"));
  }

  /**
   * Tests viewing of log content when an agent type log
   */
  @Test
  public void testLogContextViewAgentLog() throws IOException {
    // With the agent id the controller must render the page without validating any role, which the
    // never() check confirms.
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    ModelAndView aView =  logController.logContextView(path, agentRoleId, hostName);
    verify(logController, never()).validateRole(any(CmfEntityManager.class), anyLong());
    String output = renderToString(aView);
    Assert.assertTrue(output.contains("Log Details"));
  }

  /**
   * Tests the logContextViewAPI method for AGENT types of logs
   */
  @Test
  public void testLogContextViewAPIForAgentLog() throws IOException {
    // Agent logs use the "agent_log_with_context" action and an empty parameter map. The verify
    // compares by equality, so the controller must add no extra parameters for agent logs.
    String agentAction = "agent_log_with_context";
    Map<String, Object>  addtionalParams = Maps.newHashMap();
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    // For agent logs the host is resolved by host name, not through a role.
    doReturn(dbHost).when(cmfEM).findHostByHostName(hostName);
    // Stubbed with these exact arguments, so the verified call happens only if the controller
    // passes the same response and host.
    doReturn(true).when(logController).validateHostAndAgentInfo(mockResponse, dbHost);
    doNothing().when(logController).addLogContextToResponse(mockResponse, dbHost, agentAction,
        direction, offset, timestamp, numEvents, addtionalParams);
    logController.logContextViewAPI(offset,  timestamp,  numEvents, direction, path, agentRoleId, hostName,
        mockResponse);
    verify(logController).addLogContextToResponse(mockResponse, dbHost, agentAction,
        direction, offset, timestamp, numEvents, addtionalParams);
  }

  /**
   * Tests the logContextViewAPI method for a role type log.
   */
  @Test
  public void testLogContextViewAPIRoleType() throws IOException {
    // Role logs use the "log_with_context" action, and the expected parameters carry the handler's
    // log type name and the requested path.
    String agentAction = "log_with_context";
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    RoleHandler rh = mock(RoleHandler.class);
    LogSearcher.LogFileType logType = LogSearcher.LogFileType.HUE;
    Map<String, Object>  addtionalParams = Maps.newHashMap();
    addtionalParams.put("log_type", logType.name());
    addtionalParams.put("path", path);
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    doReturn(dbRole).when(cmfEM).findRole(nonAgentRoleId);
    doReturn(shr).when(logController).getServiceHandlerRegistry();
    doReturn(rh).when(shr).getRoleHandler(dbRole);
    doReturn(logType).when(rh).getLogFileType();
    // A new File(path) matches the controller's own File because File.equals compares pathnames.
    doReturn(true).when(logController).validateContextLogAccess(mockResponse, dbRole, rh, new File(path));
    // For role logs the host comes from the role itself, not from the hostName argument.
    doReturn(dbHost).when(dbRole).getHost();
    doReturn(true).when(logController).validateHostAndAgentInfo(mockResponse, dbHost);
    doNothing().when(logController).addLogContextToResponse(mockResponse, dbHost, agentAction,
        direction, offset, timestamp, numEvents, addtionalParams);

    logController.logContextViewAPI(offset, timestamp, numEvents,
        direction, path, nonAgentRoleId, hostName, mockResponse);

    verify(logController).addLogContextToResponse(mockResponse, dbHost, agentAction,
        direction, offset, timestamp, numEvents, addtionalParams);
  }

  /**
   * Tests that the logContextViewAPI method stops for an unwhitelisted log
   */
  @Test
  public void testLogContextViewAPIRoleTypeNotWhitelisted() throws IOException {
    // When validateContextLogAccess returns false, the controller must stop before validating the
    // host or contacting the agent.
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    RoleHandler rh = mock(RoleHandler.class);
    LogSearcher.LogFileType logType = LogSearcher.LogFileType.HUE;
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    doReturn(dbRole).when(cmfEM).findRole(nonAgentRoleId);
    doReturn(shr).when(logController).getServiceHandlerRegistry();
    doReturn(rh).when(shr).getRoleHandler(dbRole);
    doReturn(logType).when(rh).getLogFileType();
    doReturn(false).when(logController).validateContextLogAccess(mockResponse, dbRole, rh, new File(path));
    logController.logContextViewAPI(offset, timestamp, numEvents,
        direction, path, nonAgentRoleId, hostName, mockResponse);

    // Once any matcher is used, every argument needs one, so the response is wrapped in eq.
    verify(logController, never()).addLogContextToResponse(eq(mockResponse),
        any(DbHost.class), anyString(),
        anyString(), anyLong(), anyLong(),
        anyLong(), anyMap());

    verify(logController, never()).validateHostAndAgentInfo(eq(mockResponse),
        any(DbHost.class));
  }

  /**
   * Tests the logContextViewAPI method for a role type log but the role is not found
   */
  @Test
  public void testLogContextViewAPIForRoleTypeLogNotValid() throws IOException {
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    // An unknown role id must end with 400 and no further processing.
    doReturn(null).when(cmfEM).findRole(nonAgentRoleId);
    logController.logContextViewAPI(offset, timestamp,  numEvents,
        direction, path, nonAgentRoleId, hostName, mockResponse);
    Assert.assertEquals(mockResponse.getStatus(), HttpServletResponse.SC_BAD_REQUEST);
  }

  /**
   * Test the addLogContextToResponse
   */
  @Test
  public void testAddLogContextToResponse() throws IOException {
    // Agent protocol version 4 gets the full parameter set: the caller's parameters plus
    // timestamp, num_events, direction and offset.
    String agentAction = "my_action";
    Map<String, Object> params = ImmutableMap.<String, Object>of("log_type", "ALOGTYPE",  "path", path);
    DbHostHeartbeat hb = createHostHeatbeat("Url/",  4L);

    doReturn(hb).when(dbHost).getHeartbeat();

    Map<String, Object> e_totalParams = Maps.newHashMap(params);
    e_totalParams.put("timestamp", 1);
    e_totalParams.put("num_events", numEvents);
    e_totalParams.put("direction", direction);
    e_totalParams.put("offset", offset);
    // The URL is the agent URL "Url/" with the action appended, so "Url/my_action" plus the
    // encoded query.
    String e_url = CmfPath.buildGetUrl("Url/my_action",  e_totalParams);
    ConnectionUtils.AgentResponse agentResponse = mock(ConnectionUtils.AgentResponse.class);
    // readAgentUrl is stubbed only for this exact URL, so the verify below fails if the controller
    // builds any other string.
    doReturn(agentResponse).when(logController).readAgentUrl(e_url, false, dbHost);
    doNothing().when(logController).processAgentResponse(agentResponse, mockResponse);

    logController.addLogContextToResponse(mockResponse, dbHost, agentAction,
        direction, offset, timestamp, numEvents, params);

    verify(logController).readAgentUrl(e_url, false, dbHost);
    verify(logController).processAgentResponse(agentResponse, mockResponse);
  }

  /**
   * Test the addLogContextToResponse when the agent protocol version is old
   */
  @Test
  public void testAddLogContextToResponseOldAgentVersion() throws IOException {
    // With agent protocol version 1, the expected URL carries only offset and timestamp beyond the
    // caller's parameters, with no num_events or direction. The controller is therefore expected
    // to choose parameters from the heartbeat's protocol version.
    String agentAction = "my_action";
    Map<String, Object> params = ImmutableMap.<String, Object>of("log_type", "ALOGTYPE",  "path", path);
    DbHostHeartbeat hb = createHostHeatbeat("Url/",  1L);
    doReturn(hb).when(dbHost).getHeartbeat();

    Map<String, Object> e_totalParams = Maps.newHashMap(params);
    e_totalParams.put("offset", offset);
    e_totalParams.put("timestamp", 1);
    String e_url = CmfPath.buildGetUrl("Url/my_action",  e_totalParams);
    ConnectionUtils.AgentResponse agentResponse = mock(ConnectionUtils.AgentResponse.class);
    doReturn(agentResponse).when(logController).readAgentUrl(e_url, false, dbHost);
    doNothing().when(logController).processAgentResponse(agentResponse, mockResponse);

    logController.addLogContextToResponse(mockResponse, dbHost, agentAction,
        direction, offset, timestamp, numEvents, params);

    verify(logController).readAgentUrl(e_url, false, dbHost);
    verify(logController).processAgentResponse(agentResponse, mockResponse);
  }

  /**
   * Test logContextViewPickOtherHostInService when an agent type log
   */
  @Test
  public void testLogContextViewPickOtherHostInServiceAgentLog() throws IOException {
    // For the agent id the chooser page renders without any role lookup.
    ModelAndView view = logController.logContextViewPickOtherHostInService(agentRoleId, path, mockResponse);
    Assert.assertNotNull(view);
    Assert.assertTrue(renderToString(view).toLowerCase().contains("choose another host"));
    verify(logController, never()).validateRole(any(CmfEntityManager.class), anyLong());
  }

  /**
   * Test logContextViewPickOtherHostInService when it is a non agent type log
   */
  @Test
  public void testLogContextViewPickOtherHostInServiceNonAgentLog() throws IOException {
    // For a role id the chooser page is expected to validate the role through the stubbed entity
    // manager first.
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    doReturn(dbRole).when(logController).validateRole(cmfEM, nonAgentRoleId);
    ModelAndView view = logController.logContextViewPickOtherHostInService(nonAgentRoleId, path,
        mockResponse);
    Assert.assertNotNull(view);
    Assert.assertTrue(renderToString(view).toLowerCase().contains("choose another host"));
    verify(logController).validateRole(cmfEM, nonAgentRoleId);
  }

  /**
   * Test logContextViewOtherHostAutocomplete when not a role type log
   */
  @Test
  public void testLogContextViewOtherHostAutocompleteForAgent() throws IOException {
    // For agent logs the candidates come from all hosts. Only the two hosts whose second
    // constructor argument starts with "ab" are asserted present; the absence of the others is not
    // checked.
    String prefix = "ab";
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    doReturn(listOfHosts()).when(cmfEM).findAllHosts();

    String json = logController.logContextViewOtherHostAutocomplete(agentRoleId, prefix, mockResponse).toString();
    Assert.assertTrue(json.contains("abHost1"));
    Assert.assertTrue(json.contains("abHost2"));
  }

  /**
   * Test logContextViewOtherHostAutocomplete for role type logs
   */
  @Test
  public void testLogContextViewOtherHostAutocompleteNonAgent() throws IOException {
    // For role logs the controller is expected to delegate to getHostNamesForRoleWithPrefix,
    // stubbed here.
    String prefix = "ab";
    doReturn(cmfEM).when(logController).createCmfEntityManager();
    doReturn(dbRole).when(logController).validateRole(cmfEM, nonAgentRoleId);
    doReturn(ImmutableList.<String>of("abHost1", "abHost2")).when(logController).
        getHostNamesForRoleWithPrefix(dbRole, prefix);

    String json = logController.logContextViewOtherHostAutocomplete(nonAgentRoleId, prefix, mockResponse).toString();
    Assert.assertTrue(json.contains("abHost1"));
    Assert.assertTrue(json.contains("abHost2"));
  }

  /**
   * Test logContextViewGetHostPath for AGENT type logs
   */
  @Test
  public void testLogContextViewGetHostPathForAgent() throws IOException {
    // The agent-log path answer needs no entity manager stubbing; the JSON must echo status OK,
    // the encoded path, the role id and the host name.
    String json = logController.logContextViewGetHostPath(agentRoleId, hostName,
        path, mockResponse).toString();
    Assert.assertTrue(json.contains("OK"));
    // URLEncoder turns the spaces in the path into '+', so the raw path is not what is looked for.
    Assert.assertTrue(json.contains(URLEncoder.encode(path, "UTF-8")));
    Assert.assertTrue(json.contains(String.valueOf(agentRoleId)));
    Assert.assertTrue(json.contains(hostName));
  }

  /**
   * Test that IllegalArgumentException exceptions get rethrown as MessageExceptions.
   */
  @Test(expected=MessageException.class)
  public void testSearchLogsAPIRethrowIllegalArgument() throws Exception {
    // An IllegalArgumentException from the agent fetcher must surface from searchLogsAPI as a
    // MessageException, which the expected attribute checks.
    doThrow(new IllegalArgumentException()).when(agentLogFetcher).
      searchAgentLogs(any(LogSearchFilters.class), any(LogSearchEventsCollectorImpl.class));
    logController.searchLogsAPI(START_PARAM, END_PARAM,
      LEVEL_PARAM, NUM_PARAM, QUERY_PARAM, "roleType", "1", "2", hostName, "123", OFFSET_PARAM, TIMEOUT);

  }

  /**
   * Test that searchLogAPI is calling through correctly (API params -> LogSearchFilters)
   * and pagination is called correctly.
   */
  @Test
  public void searchLogsAPI() throws Exception {
    // Sets up agent and server mocks, asserts they're called appropriately with the
    // API params, and the response returned by paginateCollectorResults is returned.
    LogSearchEventsCollectorWriteable collector = mock(LogSearchEventsCollectorWriteable.class);
    // The controller obtains one collector from the factory by class, and both fetchers must fill
    // that same instance.
    doReturn(collector).when(logEventsFactory).create(LogSearchEventsCollectorWriteable.class);
    ServerLogSearchResponse sr = mock(ServerLogSearchResponse.class);
    // Pagination is stubbed so this test checks only the argument plumbing and that its result is
    // returned unchanged.
    doReturn(sr).when(logController).
      paginateCollectorResults(collector, REQUEST_TIME_PARAM, START_PARAM, NUM_PARAM, OFFSET_PARAM);

    ServerLogSearchResponse aSr = logController.searchLogsAPI(
      START_PARAM, END_PARAM, LEVEL_PARAM, NUM_PARAM, QUERY_PARAM,
      "roleType", "1", "2", hostName, REQUEST_TIME_PARAM, OFFSET_PARAM, TIMEOUT);

    assertEquals(sr, aSr);
    // any(LogSearchFilters) leaves the filter contents unchecked; only the collector identity is
    // verified for both fetchers.
    verify(agentLogFetcher).searchAgentLogs(any(LogSearchFilters.class), eq(collector));
    verify(serverLogFetcher).searchServerLogs(any(LogSearchFilters.class), eq(collector));
    verify(logController).paginateCollectorResults(
      collector, REQUEST_TIME_PARAM, START_PARAM, NUM_PARAM, OFFSET_PARAM);

  }

  /**
   * Test that paginateCollectorResults just returns the full results when they're smaller
   * than the page size.
   */
  @Test
  public void testPaginateResultsSmallerThanPageSize() {
    // Ten results against a page size of 20 from offset 0 fit on one page, so the next-page start
    // time and offset must stay null.
    int pageSize = 20;
    int offset = 0;
    int resultSize = 10;
    LogSearchEventsCollectorImpl collector = new LogSearchEventsCollectorImpl();
    collector.addLogEvents(createLogEvents(resultSize), hostName);


    // A real response comes back from the mocked factory, so the assertions read the state that
    // paginateCollectorResults writes into it.
    ServerLogSearchResponse sr = new ServerLogSearchResponse("123", START_PARAM, collector);
    when(serverLogFactory.create(
        ServerLogSearchResponse.class,
        REQUEST_TIME_PARAM,
        START_PARAM,
        collector))
      .thenReturn(sr);

    // Now, paginate the results
    ServerLogSearchResponse aSr =
      logController.paginateCollectorResults(collector, REQUEST_TIME_PARAM, START_PARAM, pageSize, offset);
    assertEquals(sr, aSr);
    assertEquals(resultSize, sr.getResults().size());
    assertEquals(Integer.valueOf(0), sr.getCurrentPageOffset());
    // The title is only checked to be set, not compared to any text.
    assertNotNull(sr.getLocalizedTitle());
    assertNull(sr.getNextPageStartTime());
    assertNull(sr.getNextPageOffset());
  }

  /**
   * Test that with a non-zero offset the next page starts at the entry after the current page
   * (index pageSize + offset), not at index pageSize.
   */
  @Test
  public void testPaginateResultsNextPageWithOffset() {
    // Times t1,t1,t2,t3,t4 with page size 2 from offset 1: this page holds the second t1 and t2,
    // so the next page starts at t3 and skips nothing.
    int pageSize = 2;
    // Indexes 0 to 4 hold minutes 0,0,1,2,3. Offset 1 with size 2 covers indexes 1 and 2, so index
    // 3 (t1 + 2 minutes) starts the next page, with offset 0 because it is the first event at that
    // time.
    int offset = 1;
    DateTime t1 = new DateTime(Long.parseLong(START_PARAM));
    LogSearchEvents events = createLogEvents(5);
    int[] minutes = {0, 0, 1, 2, 3};
    for (int i = 0; i < minutes.length; i++) {
      // Overwrites the creation-time stamps with controlled times so the page boundary can be
      // predicted.
      events.events.get(i).time = t1.plusMinutes(minutes[i]);
    }
    LogSearchEventsCollectorImpl collector = new LogSearchEventsCollectorImpl();
    collector.addLogEvents(events, hostName);
    ServerLogSearchResponse sr = new ServerLogSearchResponse("123", START_PARAM, collector);
    when(serverLogFactory.create(
        ServerLogSearchResponse.class, REQUEST_TIME_PARAM, START_PARAM, collector))
      .thenReturn(sr);

    logController.paginateCollectorResults(collector, REQUEST_TIME_PARAM, START_PARAM, pageSize, offset);
    assertEquals(t1.plusMinutes(2), sr.getNextPageStartTime());
    assertEquals(Integer.valueOf(0), sr.getNextPageOffset());
  }

  /**
   * Builds a successful result of size events stamped with the current time, with hosts host0,
   * host1 and so on and identical message, level and source.
   */
  private LogSearchEvents createLogEvents(int size) {
    LogSearchEvents events = new LogSearchEvents();
    events.success = true;
    events.events = Lists.newArrayList();

    for (int i = 0; i < size; i++) {
      LogSearchEvents.LogEvent event = new LogSearchEvents.LogEvent();
      event.time = new DateTime();
      event.host = "host" + i;
      event.message = "message1";
      event.loglevel = "logLevel1";
      event.source = "source1";
      events.events.add(event);
    }
    return events;
  }

  /**
   * Four hosts, of which the second and third have a second argument starting with "ab".
   */
  private List<DbHost> listOfHosts() {
    return ImmutableList.of(
        new DbHost("myhost1.com", "aaHost1", "203.0.113.2", "/1"),
        new DbHost("myhost2.com", "abHost1", "203.0.113.3", "/2"),
        new DbHost("myHost3.com", "abHost2", "203.0.113.4", "/3"),
        new DbHost("myHost4.com", "adHost1", "203.0.113.5", "/4"));
  }

  /**
   * Sets only the agent URL and protocol version; the tests that use it stub readAgentUrl, so no
   * token is needed.
   */
  private DbHostHeartbeat createHostHeatbeat(String url,  long version) {
    DbHostHeartbeat heartbeat = new DbHostHeartbeat();
    HostStatus status = new HostStatus();
    status.setAgentUrl(url);
    heartbeat.setHostStatus(status);
    heartbeat.setAgentProtocolVersion(version);
    return heartbeat;
  }

  /**
   * Test that downloadLog delegates to downloadLog2 with the expected arguments.
   */
  @Test
  public void testDownloadLog() throws Exception {
    Long roleId = 1L;
    // downloadLog2 is not stubbed, so it runs for real on the spy.
    logController.downloadLog(path, hostName, roleId, true, true, mockResponse);
    // downloadLog must reorder its arguments and insert false as the third argument of
    // downloadLog2.
    verify(logController).downloadLog2(path, roleId, false, hostName, true, true, mockResponse);
  }
  
  /**
   * Tests that the search url with parameters are prepared as expected.
   */
  @Test
  public void testSearchLogsURL(){
    // Chains host, heartbeat, status and agent URL mocks, since logSearchUrl reads the agent URL
    // through that path.
    DbHost hostMock = mock(DbHost.class);
    DbHostHeartbeat heartbeatMock = mock(DbHostHeartbeat.class);
    doReturn(heartbeatMock).when(hostMock).getHeartbeat();
    HostStatus statusMock = mock(HostStatus.class);
    doReturn(statusMock).when(heartbeatMock).getHostStatus();
    doReturn("http://localhost:9000").when(statusMock).getAgentUrl();
    
    // Both instants appear in the URL as epoch milliseconds via getMillis.
    Instant start = Instant.parse("2019-01-01T00:00:00+0000");
    Instant startPlusOneHour = Instant.parse("2019-01-01T01:00:00+0000");

    String hdfsNameNodeLogPath = "/var/log/hadoop-hdfs/hadoop-cmf-HDFS-1-NAMENODE-testhost-1.example.log.out";

    // The three 1 arguments before the boolean all expect 1, so their order among search_timeout,
    // role_result_limit and total_byte_limit is not distinguished.
    String logSearchURL = LogController.logSearchUrl(hostMock, start, startPlusOneHour, "LOG4J", hdfsNameNodeLogPath, 1L, "INFO", 1, 1, 1, true);    
    
    // The expected text appends search_logs directly to the agent URL and URL-encodes the log
    // path, slashes included as %2F.
    String agentLogSearchUrlWithParameters = "http://localhost:9000" + "search_logs" + "?start_time=" + start.getMillis() + "&end_time=" + startPlusOneHour.getMillis() + "&log_types=LOG4J&log_paths=%2Fvar%2Flog%2Fhadoop-hdfs%2Fhadoop-cmf-HDFS-1-NAMENODE-testhost-1.example.log.out&role_ids=1&log_level=INFO&search_timeout=1&role_result_limit=1&total_byte_limit=1&plaintext=true";
    assertEquals("log search URL mismatch", agentLogSearchUrlWithParameters, logSearchURL);
  }
  
}
