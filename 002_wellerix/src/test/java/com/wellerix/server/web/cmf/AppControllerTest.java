/*
 * Exercises AppController against the database that BaseTest provides. Before each test, the
 * controller is a spy whose host permission check is stubbed out, and ten hosts are persisted;
 * after each test the database is wiped. The process-config test stores a zip holding one named
 * file as a NameNode process's configuration. It then requests that file with and without download
 * mode, checks the returned text view and its headers, and checks the 404 for an unknown id. The
 * post-login tests check which redirect URL the controller picks for a given return URL.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.common.NonHtmlTextView;

import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

public class AppControllerTest extends BaseTest {
  /**
   * Answer that does nothing; used to bypass permission checks.
   */
  private static final Answer<Void> NO_OP = new Answer<Void>() {
    @Override public Void answer(InvocationOnMock invocation) throws Throwable {
      return null;
    }
  };

  private AppController appController;
  private List<DbHost> hosts;

  @Before
  public void setupTest() {
    // A spy is needed so that a single method can be replaced while every other controller method
    // still runs its real code.
    appController = spy(new AppController());
    appController.initialize(emf, sdp, cp);
    // The doAnswer form is used instead of when(...) because when(...) would call the real
    // verifyUserAnyAuth on the spy while the stub is being set up.
    doAnswer(NO_OP).when(appController)
        .verifyUserAnyAuth(Mockito.any(DbHost.class), Mockito.any(String[].class));

    setupAndPersistHosts(10);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    // The hosts are read back in their own transaction so the tests can refer to them by their
    // database ids; testProcessConfig uses only the first one.
    hosts = cmfEM.findAllHosts();
    cmfEM.commit();
    cmfEM.close();
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testProcessConfig() throws Exception {
    final String testFileName = "foo.conf";
    final String testFileContent = "test file content";

    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    final DbProcess nnProc;

    try {
      // Transaction begin
      cmfEM.begin();
      // The host is looked up again inside this transaction so that the new role is attached to an
      // instance loaded by this entity manager.
      DbHost host1 = cmfEM.findHost(hosts.get(0).getId());
      DbCluster cluster = new DbCluster("test", 3L);
      cmfEM.persistCluster(cluster);
      DbService service = new DbService(cluster, "myservice", "HDFS");
      cmfEM.persistService(service);
      DbRole nnRole = new DbRole("nn1",  HdfsServiceHandler.RoleNames.NAMENODE.name());
      service.addRole(nnRole);
      host1.addRole(nnRole);
      cmfEM.persistService(service);

      nnProc = DbTestUtils.makeProcess(nnRole);
      // The configuration data is a zip with one entry, and its entry name is the file name that
      // processConfig is asked for later.
      final ZipUtil.ByteBackedZipFile byteBackedZipFile = new ZipUtil.ByteBackedZipFile();
      final ZipOutputStream zos = byteBackedZipFile.getZipOutputStream();
      ZipEntry zipEntry = new ZipEntry(testFileName);
      zos.putNextEntry(zipEntry);
      zos.write(testFileContent.getBytes());
      nnProc.setConfigurationData(byteBackedZipFile.getBytes());
      cmfEM.commit();
    } catch (RuntimeException ex) {
      // A runtime failure rolls back the half-built data before it is rethrown; the finally block
      // closes the manager on both paths.
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }

    // Each call builds its own response mock, so each verify in the helper expects exactly one
    // matching call per mode.
    testProcessConfigWithValidId(nnProc.getId(), testFileName, testFileContent, false);
    testProcessConfigWithValidId(nnProc.getId(), testFileName, testFileContent, true);

    // Test invalid id
    HttpServletResponse badResponse = Mockito.mock(HttpServletResponse.class);
    // The controller must report the missing process through sendError with this exact message and
    // return no view.
    final View nullView = appController.processConfig(-1L, testFileName, false, badResponse);
    verify(badResponse).sendError(HttpServletResponse.SC_NOT_FOUND,
                                         "Trying to access unused process ID: -1");
    assertNull(nullView);
  }

  private void testProcessConfigWithValidId(Long processId, String fileName,
      String fileContent, boolean download) throws Exception {

    HttpServletResponse response = Mockito.mock(HttpServletResponse.class);
    ServletOutputStream out = Mockito.mock(ServletOutputStream.class);
    // The output stream is stubbed so that render below writes to a mock and not to a null stream.
    when(response.getOutputStream()).thenReturn(out);

    final View view = appController.processConfig(processId, fileName, download, response);
    assertTrue(view instanceof NonHtmlTextView);
    final NonHtmlTextView nhView = (NonHtmlTextView) view;

    // Decoding with the platform charset matches the plain getBytes() used when the entry was
    // written.
    final String viewContent = new String(nhView.getData());

    // The status is checked before render, so processConfig itself must set 200.
    verify(response).setStatus(200);
    assertEquals("text/plain", nhView.getContentType());
    assertEquals(fileContent, viewContent);

    // The model and request are null because render is expected to use only the response.
    nhView.render(null, null, response);
    verify(response).addHeader("Content-type", "text/plain");
    // Content-disposition is checked only in download mode; the test does not check that it is
    // absent otherwise.
    if (download) {
      verify(response).addHeader("Content-disposition",
          "attachment; filename=\"" + fileName + "\"");
    }
  }

  /**
   * Tests postLogin with a proper return URL.
   */
  @Test
  public void testPostLoginWithReturnUrl() {
    // A valid URL. Post-login should honor it.
    final String returnUrl = "/cmf/dontcare";
    testPostLoginWithReturnUrl(returnUrl, returnUrl);
  }

  /**
   * Tests postLogin with a bad (not in 'cmf/' namespace) return URL.
   */
  @Test
  public void testPostLoginWithBadReturnUrl() {
    // Bad URL. Post-login should use the default instead.
    final String returnUrl = "http://badurl.com";
    testPostLoginWithReturnUrl(returnUrl, "/cmf/home");
  }

  /**
   * Tests postLogin with a null return URL.
   */
  @Test
  public void testPostLoginWithNullReturnUrl() {
    // Null URL. Post-login should use the default instead.
    testPostLoginWithReturnUrl(null, "/cmf/home");
  }

  private void testPostLoginWithReturnUrl(String returnUrl, String expectedReturnUrl) {
    appController.currentUserMgr = mock(CurrentUserManager.class);
    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpServletResponse response = mock(HttpServletResponse.class);

    ModelAndView mv = appController.postLogin(request, response, returnUrl);

    assertTrue(mv.getView() instanceof RedirectView);
    RedirectView rv = (RedirectView)mv.getView();
    assertEquals(expectedReturnUrl, rv.getUrl());
  }
}
