/*
 * Unit tests for CmfPath, the helper that builds relative web-console URLs for services, roles,
 * hosts, clusters, log search, events, audits and config dialogs. Each test either builds real
 * model objects with fixed ids or stubs Mockito mocks, then compares the produced URL string with
 * an expected literal. Mocked services have no stubbed id, so Mockito's default of 0 shows up as
 * "/cmf/services/0/" in the nameservice, quota, watched-dir, browse and report paths. The log-URL
 * tests stub the role, host, heartbeat and host status step by step to reach each null-returning
 * branch before the success case.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.server.cmf.log.LogSearcher.LogFileType;
import com.wellerix.server.web.cmf.CmfPath.HDFS;
import com.wellerix.server.web.cmf.CmfPath.Help;
import com.wellerix.server.web.cmf.CmfPath.Nameservice;
import com.wellerix.server.web.cmf.CmfPath.Quota;
import com.wellerix.server.web.cmf.CmfPath.Report;
import com.wellerix.server.web.cmf.CmfPath.Resource;
import com.wellerix.server.web.cmf.CmfPath.Service;
import com.wellerix.server.web.cmf.CmfPath.Type;
import com.wellerix.server.web.cmf.CmfPath.WatchedDir;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class CmfPathTest extends LicenseBaseTest {
  private static final String SERVICE_NAME = "tmp";
  private static final String SERVICE_TYPE = "tmpType";
  @Mock private DbRole role;
  @Mock private RoleHandler rh;
  @Mock private DbHost host;
  @Mock private DbHostHeartbeat hb;
  @Mock private DbService service;
  /**
   * Rebuilt in setup for every test, because tests mutate it with setAgentUrl and setAgentToken.
   */
  private HostStatus status;

  /**
   * Shared context helper whose before and after calls bracket every test in this class.
   */
  private AppContextTestUtil util = new AppContextTestUtil();

  @Before
  public void setup() {
    // Must run before addParamSpecBeans and be matched by util.after in the @After method.
    util.before();
    util.addParamSpecBeans();
    status = new HostStatus();
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void testServiceStatusUrl() {
    // A real DbService with id 13 is used rather than a mock, so the expected path carries the
    // concrete id.
    DbService service = new DbService(SERVICE_NAME, SERVICE_TYPE);
    service.setId(13L);

    assertEquals("/cmf/services/13/status",
        CmfPath.to(CmfPath.Type.STATUS, service));
  }

  @Test
  public void testServiceConfigUrl() {
    DbService service = new DbService(SERVICE_NAME, SERVICE_TYPE);
    service.setId(13L);

    assertEquals("/cmf/services/13/config",
        CmfPath.to(CmfPath.Type.CONFIG, service));
  }

  @Test
  public void testRoleConfigUrl() {
    DbService service = new DbService(SERVICE_NAME, SERVICE_TYPE);
    service.setId(13L);

    DbHost h = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    // The role is created under service 13 and given id 14, so its config URL nests the instance
    // under the service path.
    DbRole role = DbTestUtils.createRole("myservice4Role", h, "LOLNODE", service);

    role.setId(14L);

    assertEquals("/cmf/services/13/instances/14/config",
        CmfPath.to(CmfPath.Type.CONFIG, role));
  }

  @Test
  public void testPlaces() {
    // With Type.DEFAULT, the hardware resource resolves to its hosts page rather than to a bare
    // "/cmf/hardware".
    assertEquals("/cmf/hardware/hosts",
        CmfPath.to(Type.DEFAULT, Resource.HARDWARE));
  }

  @Test
  public void testMappedUrlsForService() {
    DbService service = new DbService(SERVICE_NAME, SERVICE_TYPE);
    service.setId(13L);

    // mapTo must give the same string for a type as calling to with that type directly; only
    // CONFIG is checked here.
    assertEquals("must get a map of all the available paths indexed by CmfPath.Type",
        CmfPath.to(CmfPath.Type.CONFIG, service),
        CmfPath.mapTo(service).get(CmfPath.Type.CONFIG));
  }

  @Test
  public void testBuildGetUrl() {
    // Parameters keep the map's insertion order, and non-string values such as the integer 3 are
    // rendered with their string form.
    assertEquals("/foo?bar=baz&bam=3",
            CmfPath.buildGetUrl("/foo", ImmutableMap.of("bar", "baz", "bam", 3)));
    // Spaces are form-encoded as '+', so three spaces become "+++".
    assertEquals("/foo?spaces=+++&bam=3",
            CmfPath.buildGetUrl("/foo", ImmutableMap.of("spaces", "   ", "bam", 3)));
    // An empty map adds no '?' at all and the base path comes back unchanged.
    assertEquals("/foo",
            CmfPath.buildGetUrl("/foo", ImmutableMap.of()));
    // A literal ampersand in a value is escaped to %26 so it cannot split the query.
    assertEquals("/foo?amps=%26",
            CmfPath.buildGetUrl("/foo", ImmutableMap.of("amps", "&")));
    // If the base already has a query string, new pairs are joined with '&' instead of a second
    // '?'.
    assertEquals("/foo?foo=F&bar=B",
            CmfPath.buildGetUrl("/foo?foo=F", ImmutableMap.of("bar", "B")));
  }

  @Test
  public void testBuildQuerystring() {
    assertEquals("bar=baz&bam=3",
            CmfPath.buildQueryString(ImmutableMap.of("bar", "baz", "bam", 3)));
    assertEquals("spaces=+++&bam=3",
            CmfPath.buildQueryString(ImmutableMap.of("spaces", "   ", "bam", 3)));
    // Both an empty map and a null map give an empty string rather than failing.
    assertEquals("", CmfPath.buildQueryString(ImmutableMap.of()));
    assertEquals("", CmfPath.buildQueryString(null));
    assertEquals("amps=%26",
            CmfPath.buildQueryString(ImmutableMap.of("amps", "&")));
  }

  @Test
  public void testGetActivityUri() {
    DbService mr1 = new DbService("mr1", "MAPREDUCE");
    mr1.setId(42L);
    // MAPREDUCE activities are addressed by path segment with a trailing slash, and the time range
    // goes in the query string.
    assertEquals("/cmf/services/42/activities/job1/?startTime=1&endTime=10",
        Service.getActivityUri(mr1, "job1", 1L, 10L));

    DbService yarn = new DbService("yarn1", "YARN");
    yarn.setId(42L);
    // For YARN the same call targets the applications page and passes the job id as a fragment
    // filter on application_id instead.
    assertEquals("/cmf/services/42/applications?startTime=1&endTime=10#filters=application_id=job1",
        Service.getActivityUri(yarn, "job1", 1L, 10L));
  }

  @Test
  public void testTaskLogUrl() {
    // Local mocks shadow the class fields here, so this test's stubbing is independent of the
    // shared mocks.
    DbRole role = mock(DbRole.class);
    RoleHandler rh = mock(RoleHandler.class);
    DbHost host = mock(DbHost.class);
    DbHostHeartbeat hb = mock(DbHostHeartbeat.class);
    HostStatus status = new HostStatus();

    when(role.getHost()).thenReturn(host);
    when(role.getId()).thenReturn(1L);
    when(host.getName()).thenReturn("agent");

    // With no heartbeat there is no agent URL to read, and the method is expected to return null.
    when(host.getHeartbeat()).thenReturn(null);
    assertNull(CmfPath.LogSearch.taskLogUrl(role, rh, "job1", "attempt1m1",
        "syslog", LogFileType.LOG4J));

    when(host.getHeartbeat()).thenReturn(hb);
    when(hb.getHostStatus()).thenReturn(status);
    // The port "1234abc" is not numeric, and this agent URL is expected to yield null.
    status.setAgentUrl("http://agent:1234abc/");
    assertNull(CmfPath.LogSearch.taskLogUrl(role, rh, "job1", "attempt1m1",
        "syslog", LogFileType.LOG4J));

    status.setAgentUrl("http://agent:1234/");
    when(rh.getLogDirectory(role)).thenReturn("/var/log/hadoop");
    // A '/' inside the job id is expected to yield null, and the next call checks the same for a
    // '/' inside the attempt id.
    assertNull(CmfPath.LogSearch.taskLogUrl(role, rh, "job/1", "attempt1m1",
        "syslog", LogFileType.LOG4J));
    assertNull(CmfPath.LogSearch.taskLogUrl(role, rh, "job1", "attempt1/m1",
        "syslog", LogFileType.LOG4J));

    // On success the path is the log directory plus userlogs, job, attempt and file name, fully
    // percent-encoded, followed by roleId and host.
    String url = CmfPath.LogSearch.taskLogUrl(role, rh, "job1", "attempt1m1",
        "syslog", LogFileType.LOG4J);
    assertEquals("/cmf/jobs/all/attempts/all/logs?path=%2Fvar%2Flog%2Fhadoop%2F"
        + "userlogs%2Fjob1%2Fattempt1m1%2Fsyslog&roleId=1&host=agent", url);

    // A TEXT file type switches the endpoint to the plaintext variant while keeping the same path
    // layout.
    url = CmfPath.LogSearch.taskLogUrl(role, rh, "job1", "attempt1m1",
        "stderr", LogFileType.TEXT);
    assertEquals("/cmf/jobs/all/attempts/all/logs/plaintext?path=%2Fvar"
        + "%2Flog%2Fhadoop%2Fuserlogs%2Fjob1%2Fattempt1m1%2Fstderr&roleId=1&host=agent",
        url);

    // HUE is not handled for task logs and is expected to give null.
    assertNull(CmfPath.LogSearch.taskLogUrl(role, rh, "job1", "attempt1",
        "stderr", LogFileType.HUE));
  }

  @Test
  public void taskLogUrlShouldLookLikeLogTailUrl() {
    // Unlike the tests below, this one builds its own HostStatus while using the shared mocks.
    HostStatus status = new HostStatus();

    when(role.getHost()).thenReturn(host);
    when(host.getHeartbeat()).thenReturn(hb);
    when(hb.getHostStatus()).thenReturn(status);
    status.setAgentUrl("http://agent:1234/");

    when(role.getId()).thenReturn(1L);
    when(host.getName()).thenReturn("agent");
    when(hb.getAgentProtocolVersion()).thenReturn(3L);
    // The agent token is set here so the log tail URL can also be built from the same status.
    status.setAgentToken(ByteBuffer.wrap("aToken".getBytes()));

    when(rh.getLogDirectory(role)).thenReturn("/var/log/hadoop");
    when(hb.getAgentProtocolVersion()).thenReturn(3L);
    String taskLogUrl = CmfPath.LogSearch.taskLogUrl(role, rh, "job1", "attempt1m1",
        "syslog", LogFileType.LOG4J);
    when(rh.getLogFileName(role)).thenReturn("role");
    when(rh.getLogFileType()).thenReturn(LogFileType.LOG4J);
    // Only parameter names are compared with the task log URL, not their values, since the two
    // URLs point at different files.
    String logTailUrl = CmfPath.LogSearch.logTailUrl(role, rh);

    assertNotNull(taskLogUrl);
    assertNotNull(logTailUrl);
    assertTrue(taskLogUrl.contains("path") && logTailUrl.contains("path"));
    assertTrue(taskLogUrl.contains("roleId") && logTailUrl.contains("roleId"));
    assertTrue(taskLogUrl.contains("host") && logTailUrl.contains("host"));
  }

  @Test
  public void testNameservice() {
    // The mocked service has id 0; a non-null nameservice inserts "nameservices/foo" before the
    // sub-path, which is appended as given, trailing slash included.
    String actual = Nameservice.buildGetUrl(service, "foo", "bar/", null);
    assertEquals("/cmf/services/0/nameservices/foo/bar/", actual);
  }

  @Test
  public void testNameserviceWithNullNS() {
    // A null nameservice drops the nameservices segment entirely, and the sub-path follows the
    // service id directly.
    String actual = Nameservice.buildGetUrl(service, null, "bar/", null);
    assertEquals("/cmf/services/0/bar/", actual);
  }

  @Test
  public void testQuotaUrl() {
    // Quota, and WatchedDir below, follow the same layout, with their own segment placed after the
    // optional nameservice part.
    String actual = Quota.buildGetUrl(service, "foo", "bar/", null);
    assertEquals("/cmf/services/0/nameservices/foo/quota/bar/", actual);
  }

  @Test
  public void testQuotaWithNullNS() {
    String actual = Quota.buildGetUrl(service, null, "bar/", null);
    assertEquals("/cmf/services/0/quota/bar/", actual);
  }

  @Test
  public void testWatchUrl(){
    String actual = WatchedDir.buildGetUrl(service, "foo", "bar/", null);
    assertEquals("/cmf/services/0/nameservices/foo/watcheddir/bar/", actual);
  }

  @Test
  public void testWatchUrlWithNullNS(){
    String actual = WatchedDir.buildGetUrl(service, null, "bar/", null);
    assertEquals("/cmf/services/0/watcheddir/bar/", actual);
  }

  @Test
  @Ignore
  public void testBrowseUrl(){
    String actual = HDFS.getBrowsePageUrl(service, "foo", "/bar");
    assertEquals("/cmf/services/0/browse?path=%2Fbar", actual);
  }

  @Test
  public void testBrowseWithNullNS(){
    // The path parameter "/bar" is percent-encoded to %2Fbar in the query string.
    String actual = HDFS.getBrowsePageUrl(service, null, "/bar");
    assertEquals("/cmf/services/0/browse?path=%2Fbar", actual);
  }

  @Test
  public void testReportUrl(){
    // Report takes the nameservice segment name as an extra argument, and passing null for both it
    // and the nameservice yields the plain reports path.
    String actual = Report.buildGetUrl(service, "nameservices", "foo", "bar/", null);
    assertEquals("/cmf/services/0/nameservices/foo/reports/bar/", actual);
  }

  @Test
  public void testReportWithNullNS(){
    String actual = Report.buildGetUrl(service, null, null, "bar/", null);
    assertEquals("/cmf/services/0/reports/bar/", actual);
  }

  @Test
  public void testLicensedHelpLink(){
    // Passing true asks for the licensed form of the user guide link; only a fixed host prefix is
    // checked.
    String userGuideUrl = Help.getUserGuideURL(true);
    assertTrue(userGuideUrl.contains("http://tiny.wellerix.com"));
  }

  @Test
  public void testGetEventSearchUrlNoFilters() {
    String queryUrl = CmfPath.Events.getEventSearchUrl(0L, 1L);
    // The time range is carried after '#' as a fragment, not as a query string, so the URL is
    // split on '#' to check each side.
    String[] urlParts = queryUrl.split("#");
    assertEquals("/cmf/events", urlParts[0]);
    assertEquals("startTime=0&endTime=1", urlParts[1]);

    queryUrl = CmfPath.Events.getEventSearchUrl(0L, 1L, null);
    // A null filter list gives the same fragment as the overload without filters.
    assertTrue(queryUrl.endsWith("#startTime=0&endTime=1"));

    List<Filter> filters = Lists.newArrayList();
    queryUrl = CmfPath.Events.getEventSearchUrl(0L, 1L, filters);
  }

  @Test
  public void testGetEventSearchUrlWithFilters() throws UnsupportedEncodingException {
    List<Filter> filters = Lists.newArrayList();
    filters.add(new Filter("propertyName1", CompareType.EQ, "catpants"));
    filters.add(new Filter("propertyName2", CompareType.LIKE, "doggiehat"));
    String queryUrl = CmfPath.Events.getEventSearchUrl(0L, 1L, filters);

    String[] urlParts = queryUrl.split("#");
    assertEquals("/cmf/events", urlParts[0]);

    // Filters are serialized as a JSON array with the keys compareType, propertyName and values,
    // in that order, and then URL-encoded as the filters value.
    StringBuilder builder = new StringBuilder();
    builder.append("startTime=0&endTime=1&filters=");
    builder.append(
      URLEncoder.encode("[{\"compareType\":\"EQ\",\"propertyName\":\"propertyName1\"," +
        "\"values\":[\"catpants\"]},{\"compareType\":\"LIKE\",\"propertyName\":\"propertyName2\"," +
        "\"values\":[\"doggiehat\"]}]", "UTF-8"));

    assertEquals(builder.toString(), urlParts[1]);

  }

  @Test
  public void testRoleLogTailUrl() {
    Long roleId = 1L;
    String hostname = "myhost";
    String directory = "/foo/bar";
    String file = "bar.log";

    // Stubs the role's id and host and the host's heartbeat; the status and role handler answers
    // are stubbed separately below.
    setupRoleForHost(roleId, hostname);
    doReturn(status).when(hb).getHostStatus();
    doReturn(directory).when(rh).getLogDirectory(role);
    doReturn(file).when(rh).getLogFileName(role);
    when(rh.supportsLogSearch()).thenReturn(true);

    // The expected URL is built through the same buildGetUrl, so the test checks only the
    // parameters and their order, not the encoding.
    Map<String, Object> parameters = ImmutableMap.<String, Object>builder()
        .put("path", "/foo/bar/bar.log")
        .put("roleId", roleId)
        .put("host", hostname)
        .put("onlyTail", true)
        .put("asRaw", true)
        .build();

    // The expected endpoint is the download endpoint with the onlyTail and asRaw flags set, not
    // the log search page.
    String eUrl = CmfPath.buildGetUrl("/cmf/process/all/logs/download", parameters);
    String aUrl = CmfPath.LogSearch.roleLogTailUrl(role, rh);

    assertEquals(eUrl, aUrl);
  }

  @Test
  public void testRoleLogTRailUrlWhenBadHB() {
    doReturn(host).when(role).getHost();
    doReturn(null).when(host).getHeartbeat();
    // A host without a heartbeat is expected to give null.
    assertNull(CmfPath.LogSearch.roleLogTailUrl(role, rh));
  }

  @Test
  public void testRoleLogTRailUrlWhenBadStatus() {
    doReturn(host).when(role).getHost();
    doReturn(hb).when(host).getHeartbeat();
    doReturn(null).when(hb).getHostStatus();
    // A heartbeat without a host status is also expected to give null.
    assertNull(CmfPath.LogSearch.roleLogTailUrl(role, rh));
  }

  @Test
  public void testRoleLogTailUrlWithNull() {
    // A null role and a null handler give null rather than an exception.
    assertNull(CmfPath.LogSearch.roleLogTailUrl(null, null));
  }

  /**
   * Uses doReturn instead of when so the stubs are set without calling the mocked getters first.
   */
  private void setupRoleForHost(long roleId, String hostname) {
    doReturn(host).when(role).getHost();
    doReturn(roleId).when(role).getId();
    doReturn(hostname).when(host).getName();
    doReturn(hb).when(host).getHeartbeat();
  }

  @Test
  public void testBuildGetUrlTemplate() {
    String testString = "testing";
    String result = CmfPath.Command.buildGetUrlTemplate(testString);
    // The command id is left as the literal placeholder {commandId}, and the given suffix is
    // appended after it.
    assertEquals(result, "/cmf/command/{commandId}/" + testString);
  }

  @Test
  public void testBuildFilterDefinitionUrl() throws UnsupportedEncodingException{
    String base = "/cmf/history/filters";

    // With both arguments null, no query string is added to the filters base path.
    assertEquals(CmfPath.Audits.buildGetFilterDefinitionUrl(null, null), base);
    assertEquals(CmfPath.Audits.buildGetFilterDefinitionUrl("thisIsATest", null),
        base + "?entityType=thisIsATest");
    // serviceType is placed before entityType, whatever order the arguments are given in.
    assertEquals(CmfPath.Audits.buildGetFilterDefinitionUrl("thisIsATest", "andThisToo"),
        base + "?serviceType=andThisToo&entityType=thisIsATest");
    // Spaces in either value are form-encoded as '+'.
    assertEquals(CmfPath.Audits.buildGetFilterDefinitionUrl("this IsATest", "and ThisToo"),
        base + "?serviceType=and+ThisToo&entityType=this+IsATest");
   }
  
  @Test
  public void testLongLogSearchUrl() {
    // Builds a log search URL from an event whose message is 208 letters long, to check that the
    // query text is cut down.
    String url = CmfPath.LogSearch.buildLogSearchUrlFromEvent(
        Long.toString(System.currentTimeMillis()), 
        "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz",
        "foo",
        "WARN",
        "JOBTRACKER",
        "MAPREDUCE-1");
    String query = url.split("\\?")[1];
    String[] params = query.split("&");
    boolean queryProperlyShortened = false;
    for (String param : params) {
      // Splitting on '=' assumes encoded values contain no raw '=', because only parts[1] is read.
      String[] parts = param.split("=");
      String key = parts[0];
      String value = parts[1];
      // The query parameter must be exactly 108 characters after encoding; other parameters are
      // ignored.
      if ("query".equals(key) && value.length() == 108) {
        queryProperlyShortened = true;
      }
    }
    assertTrue("Query content not properly shortened", queryProperlyShortened);
  }

  @Test
  public void testConfigUrl() {
    DbCluster cluster = mock(DbCluster.class);
    when(cluster.getId()).thenReturn(1L);
    
    // The inner metadata URL, including its "?q=" search term, is percent-encoded as a whole into
    // the metadataUrl parameter of the dialog endpoint.
    String url1 =
        CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(cluster, HdfsParams.DATANODE_LOG_DIR);
    assertEquals(url1, "/cmf/config2/dialog?metadataUrl=%2Fcmf%2Fclusters%2F1%2FsearchConfig%2Fmetadata.json%3Fq%3Ddatanode_log_dir");

    // The all-hosts variant needs no entity and searches the hosts config2 metadata.
    String url2 =
        CmfPath.GenericConfig.buildUrlForAllHostsDialogWithParamSpec(ResourceManagementParams.ENABLED);
    assertEquals(url2, "/cmf/config2/dialog?metadataUrl=%2Fcmf%2Fhardware%2Fhosts%2Fconfig2%2FsearchConfig%2Fmetadata.json%3Fq%3Drm_enabled");

    // The settings variant searches the settings2 metadata for the given parameter name.
    String url3 =
        CmfPath.GenericConfig.buildUrlForSettingsDialogWithParamSpec(ScmParams.AGENT_PORT);
    assertEquals(url3, "/cmf/config2/dialog?metadataUrl=%2Fcmf%2Fsettings2%2FsearchConfig%2Fmetadata.json%3Fq%3Dagent_port");
  }

  @Test
  public void testClusterCommandUrl() {
    DbCluster cluster = mock(DbCluster.class);
    when(cluster.getId()).thenReturn(1L);
    // UpgradeCluster and EnableKerberos map to dedicated pages, while any other command name, such
    // as Restart, falls through to the generic "do?command=" endpoint.
    assertEquals("/cmf/clusters/1/upgradePopup",
        CmfPath.Cluster.getCommandUrl(cluster, "UpgradeCluster"));
    assertEquals("/cmf/clusters/1/kerberos/wizardRedirect",
        CmfPath.Cluster.getCommandUrl(cluster, "EnableKerberos"));
    assertEquals("/cmf/clusters/1/do?command=Restart",
        CmfPath.Cluster.getCommandUrl(cluster, "Restart"));
  }
}
