/*
 * Drives NavigatorDashboardArchiver through its failure paths and checks that each one records the
 * matching error message in navigator-dashboard/error.txt under a temporary archive directory.
 * Each test builds its scenario with a setup helper. The helper mocks the entity manager's lookup
 * of navigator metaserver roles, wraps a real archiver in a Mockito spy through getArchiver, and
 * then stubs one of the spy's URL or HTTP methods to fail. internalArchive then runs against the
 * mocked entity manager, and checkErrorFile inspects the result. Each helper must call createHost
 * before getArchiver, because getArchiver attaches the current host field to the role mock.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the failure cases of the NavigatorDashboardArchiver.
 */
public class NavigatorDashboardArchiverTest {

  /**
   * Shared by all tests; built once in setupClass from MockUtil with a null argument and never
   * reset between tests.
   */
  private static ServiceDataProvider sdp;
  private File archiveDir;
  private CmfEntityManager em;
  /**
   * Role mock returned by both role lookups; recreated before each test with id 1 so that findRole
   * can be stubbed on that id.
   */
  private DbRole navMetaRole;
  /**
   * Set by createHost and attached to navMetaRole in getArchiver, so its value is whichever host
   * the most recent createHost call made.
   */
  private DbHost host;

  @BeforeClass
  public static void setupClass() throws IOException {
    sdp = MockUtil.mockSdpWith(null);
  }

  @Before
  public void setup() {
    // A fresh directory per test keeps one test's error.txt from satisfying another test's
    // assertion; cleanup deletes it afterwards.
    archiveDir = Files.createTempDir();
    em = mock(CmfEntityManager.class);
    navMetaRole = mock(DbRole.class);
    // The id must be stubbed here, before getArchiver stubs em.findRole with it; an unstubbed mock
    // would return 0 instead.
    when(navMetaRole.getId()).thenReturn(1l);
  }

  @After
  public void cleanup() throws IOException {
    FileUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testWithNoNavigator()
      throws ParamParseException, IOException {
    // No HTTP methods are stubbed in this scenario; the null role lookup is the only failure the
    // test sets up.
    NavigatorDashboardArchiver archiver = setupWithNoNavigator();
    archiver.internalArchive(em);
    checkErrorFile(NavigatorDashboardArchiver.NO_ROLE_ERROR_MESSAGE);
  }

  @Test
  public void testProblemWithUrl()
      throws IOException {
    // getHttpResponse throws IOException, and the test expects internalArchive to record it as the
    // communication error rather than let it escape.
    NavigatorDashboardArchiver archiver = setupProblemWithUrl();
    archiver.internalArchive(em);
    checkErrorFile(NavigatorDashboardArchiver.COMMUNICATION_ERROR_MESSAGE);
  }

  @Test
  public void testNoContentSent() throws IOException {
    // The stubbed response reports 204 No Content, which must map to the no-content message,
    // distinct from the generic response error that the 400 case expects.
    NavigatorDashboardArchiver archiver = setupEmptyContent();
    archiver.internalArchive(em);
    checkErrorFile(NavigatorDashboardArchiver.NO_CONTENT_ERROR_MESSAGE);
  }

  @Test
  public void testNotOkContentSent() throws IOException {
    NavigatorDashboardArchiver archiver = setupNotOkContentSent();
    archiver.internalArchive(em);
    checkErrorFile(NavigatorDashboardArchiver.RESPONSE_ERROR_MESSAGE);
  }

  @Test
  public void testBadPrefixUrl() throws IOException, ParamParseException {
    // The prefix URL lookup returns null here, and the prefix-retrieval message is expected.
    NavigatorDashboardArchiver archiver = setupBadPrefixUrl();
    archiver.internalArchive(em);
    checkErrorFile(NavigatorDashboardArchiver.PREFIX_RETRIEVAL_ERROR_MESSAGE);
  }

  @Test
  public void testUrlProblems() throws IOException, ParamParseException {
    // Here the same prefix lookup throws IOException instead of returning null, and the expected
    // message changes to the URL error, so the two outcomes must stay distinguishable.
    NavigatorDashboardArchiver archiver = setupUrlProblems();
    archiver.internalArchive(em);
    checkErrorFile(NavigatorDashboardArchiver.URL_ERROR_MESSAGE);
  }

  /**
   * Expects a navigator-dashboard subdirectory of archiveDir holding error.txt; the check uses
   * containment rather than equality, so text around the message is allowed.
   */
  private void checkErrorFile(String content) throws IOException {
    File file = new File(archiveDir, "navigator-dashboard");
    assertTrue(file.exists());
    file = new File(file, "error.txt");
    assertTrue(file.exists());
    assertTrue(readFile(file).contains(content));

  }

  private String readFile(File file) throws IOException {
    // An explicit UTF-8 charset keeps the check independent of the platform default encoding.
    return Files.toString(file, Charsets.UTF_8);
  }

  private NavigatorDashboardArchiver setupWithNoNavigator()
      throws MalformedURLException, ParamParseException {
    createHost("noNavigatorHost");
    // Returning null rather than an empty list models a lookup that finds no navigator metaserver
    // role at all.
    when(em.findRolesByType("MGMT",
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()))
        .thenReturn(null);
    NavigatorDashboardArchiver archiver = getArchiver();
    return archiver;
  }

  private NavigatorDashboardArchiver setupProblemWithUrl()
      throws IOException {
    createHost("problemsWithUrlHost");
    when(em.findRolesByType("MGMT",
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()))
        .thenReturn((ImmutableList.of(navMetaRole)));
    NavigatorDashboardArchiver archiver = getArchiver();
    // doReturn and doThrow are needed because archiver is a spy: when(archiver.getHttpClient(...))
    // would invoke the real method while stubbing it.
    doReturn(mock(HttpClient.class)).when(archiver)
        .getHttpClient(any(URL.class));
    doThrow(IOException.class).when(archiver)
        .getHttpResponse(any(String.class), any(HttpClient.class));
    return archiver;
  }

  private NavigatorDashboardArchiver setupBadPrefixUrl()
      throws IOException, ParamParseException {
    createHost("badPrefixUrl");
    when(em.findRolesByType("MGMT",
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()))
        .thenReturn((ImmutableList.of(navMetaRole)));
    NavigatorDashboardArchiver archiver = getArchiver();
    doReturn(null /*offending behavior*/).when(archiver)
        .getNavigatorDashboardPrefixUrl(any(DbRole.class));
    return archiver;
  }

  private NavigatorDashboardArchiver setupUrlProblems()
      throws IOException, ParamParseException {
    createHost("badPrefixUrl");
    when(em.findRolesByType("MGMT",
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()))
        .thenReturn((ImmutableList.of(navMetaRole)));
    NavigatorDashboardArchiver archiver = getArchiver();
    doThrow(IOException.class).when(archiver)
        .getNavigatorDashboardPrefixUrl(any(DbRole.class));
    return archiver;
  }




  private NavigatorDashboardArchiver setupEmptyContent() throws IOException {
    createHost("emptyContentHost");
    when(em.findRolesByType("MGMT",
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()))
        .thenReturn((ImmutableList.of(navMetaRole)));
    NavigatorDashboardArchiver archiver = getArchiver();
    doReturn(mock(HttpClient.class)).when(archiver)
        .getHttpClient(any(URL.class));
    // The response mock answers only getStatusLine, and its status code comes from the JAX-RS
    // Response.Status enum (204 here).
    HttpResponse response = mock(HttpResponse.class);
    StatusLine status = mock(StatusLine.class);
    when(response.getStatusLine()).thenReturn(status);
    when(status.getStatusCode())
        .thenReturn(Response.Status.NO_CONTENT.getStatusCode());
    doReturn(response).when(archiver)
        .getHttpResponse(any(String.class), any(HttpClient.class));
    return archiver;
  }

  private NavigatorDashboardArchiver setupNotOkContentSent() throws IOException {
    createHost("notOkContentHost");
    when(em.findRolesByType("MGMT",
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()))
        .thenReturn((ImmutableList.of(navMetaRole)));
    NavigatorDashboardArchiver archiver = getArchiver();
    doReturn(mock(HttpClient.class)).when(archiver)
        .getHttpClient(any(URL.class));
    HttpResponse response = mock(HttpResponse.class);
    StatusLine status = mock(StatusLine.class);
    when(response.getStatusLine()).thenReturn(status);
    when(status.getStatusCode())
        .thenReturn(Response.Status.BAD_REQUEST.getStatusCode());
    // The status line's toString is stubbed to "400", so any text the archiver builds from it is
    // predictable.
    when(status.toString()).thenReturn(
        String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()));
    doReturn(response).when(archiver)
        .getHttpResponse(any(String.class), any(HttpClient.class));
    return archiver;
  }

  private void createHost(String hostName) {
    host = mock(DbHost.class);
    when(host.getName()).thenReturn(hostName);
  }

  private NavigatorDashboardArchiver getArchiver() {
    when(navMetaRole.getHost()).thenReturn(host);
    NavigatorDashboardArchiver archiver =
        new NavigatorDashboardArchiver(archiveDir, em, sdp);
    // The spy keeps the real internalArchive while letting each helper override single
    // collaborators such as getHttpClient or getNavigatorDashboardPrefixUrl.
    archiver = spy(archiver);
    // eq(navMetaRole.getId()) evaluates to eq(1L), so findRole(1) returns the same role mock that
    // findRolesByType yields.
    when(em.findRole(eq(navMetaRole.getId()))).thenReturn(navMetaRole);
    return archiver;
  }
}
