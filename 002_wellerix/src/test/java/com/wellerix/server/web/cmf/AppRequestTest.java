package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.common.NonHtmlTextView;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Tests various calls on AppController and StatusController.
 */
@RunWith(MockitoJUnitRunner.class)
public class AppRequestTest extends BaseTest {

  private static AppController ac;
  private static StatusController sc;

  @BeforeClass
  public static void setupController() {
    ac = new AppController();
    // BaseTest sets up the DB.
    ac.initialize(emf, sdp, cp);

    // Released in cleanup() through destroy().
    sc = new StatusController();
    sc.initialize(emf, sdp, cp);
  }

  @AfterClass
  public static void cleanup() {
    // Release the StatusController.
    sc.destroy();
  }

  @Mock private TrialManager tm;
  private FeatureManager spyFm;

  @Before
  public void setUp() {
    // Reassigned before every test, because cleanDatabase() in tearDown removes the persisted
    // user.
    ac.opsManager = this.getOperationsManagerWithPersistedUser(om);
    spyFm = Mockito.spy(fm);

    // Inject the server state, user manager and spied feature manager into ac.
    TestUtils.setPrivateField("serverState",
        new CmServerState(tm, sessionRepository), ac, AppController.class);
    TestUtils.setPrivateField("currentUserMgr",
        currentUserMgr, ac, AppController.class);
    TestUtils.setPrivateField("fm",
        spyFm, ac, AppController.class);
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  /**
   * @param deleteAfterwards if true, do a cleanDatabase() call before the method returns.
   */
  private void scriptCreateService(boolean deleteAfterwards) throws IOException {
    // Test with a valid script.
    String script = "createservice greet-testExecuteScript GREET";
    ModelAndView mv = ac.executeScript(script);
    String response = renderToString(mv);
    // Check that the createservice command in the script succeeded.
    Assert.assertTrue(response.contains("success=true"));

    // Pass false when a later step in the same test needs the service to still exist.
    if (deleteAfterwards) {
      cleanDatabase();
    }
  }

  private void apiExecuteCommand(String command) throws IOException {
    ModelAndView mv = ac.api(command);
    NonHtmlTextView nhv = (NonHtmlTextView) mv.getView();
    String response = new String(nhv.getData());
    Map<String, Object> resp = JsonUtil.valueFromString(
        new TypeReference<Map<String, Object>>() {}, response);
    // equals(true) compares against a boxed Boolean, so a missing "success" key throws a
    // NullPointerException instead of failing the assertion.
    Assert.assertTrue(resp.get("success").equals(true));
  }

  @Test
  public void testExecuteScriptCreateService() throws IOException {
    scriptCreateService(true);
  }

  @Test
  public void testApi() throws IOException {
    apiExecuteCommand("createservice greet-testApi GREET");
  }

  private void createHost(boolean deleteAfterwards) throws IOException {
    apiExecuteCommand("createhost host1 foo.bar 127.0.0.1");
    if (deleteAfterwards) {
      cleanDatabase();
    }
  }

  @Test
  public void testExecuteCreateHost() throws IOException {
    createHost(true);
  }

  private void postLogin(String url) {
    // Null request, response and return URL mean postLogin must choose the page purely from server
    // state and the user's role.
    ModelAndView mv = ac.postLogin(null, null, null);
    RedirectView rv = (RedirectView) mv.getView();
    Assert.assertEquals(url, rv.getUrl());
  }

  @Test
  public void testPostLoginWithoutServices() {
    makeLoggedInUserAdmin(ac.opsManager);
    // Admin users with no services go to the wizard.
    String url = CmfPath.ExpressWizard.absolute("wizard");
    postLogin(url);
  }

  public void testPostLoginWithInstall() {
    // TODO: test an install flow, go to the welcome page.
  }

  @Test
  public void testPostLoginWithHosts() throws IOException {
    createHost(false);
    makeLoggedInUserAdmin(ac.opsManager);
    // Admin users with a host and no services also go to the wizard.
    String url = CmfPath.ExpressWizard.absolute("wizard");
    postLogin(url);
  }

  /**
   * No makeLoggedInUserAdmin call here; once a service exists, the expected page is the home page.
   */
  @Test
  public void testPostLoginWithServices() throws IOException {
    // Go to the service homepage after logging in to the app.
    scriptCreateService(false);
    String url = "/cmf/home";
    postLogin(url);
  }
}
