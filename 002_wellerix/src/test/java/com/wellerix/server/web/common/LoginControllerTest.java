/*
 * Exercises the login controller's login-page rendering and login-form routing using mocked
 * servlet sessions. One static controller is initialized from BaseTest's shared fixtures in each
 * test instance's constructor. Before each test, its server state is replaced with one built from
 * the mocked trial manager and the session repository. The error-message tests put an object under
 * the Spring Security last-exception session attribute and check the rendered text. The form test
 * swaps in a mocked parameter store to choose between a rendered view and a redirect.
 */
package com.wellerix.server.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.components.CmServerState;

import javax.servlet.http.HttpSession;

import org.jamon.Renderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@RunWith(MockitoJUnitRunner.class)
public class LoginControllerTest extends BaseTest {

  /**
   * Static, so every test method and instance shares this controller. Fields assigned on it stay
   * in place until reassigned, which is why testLoginForm sets its parameter store back to null at
   * the end.
   */
  private static final LoginController CONTROLLER = new LoginController();

  @Mock
  private TrialManager tm;
  /**
   * The runner builds this as a real object with the tm mock injected. The controller gets its own
   * separately constructed state in setUp.
   */
  @Spy
  @InjectMocks
  private CmServerState serverState;

  public LoginControllerTest() {
    // JUnit makes a new instance per test method, so the shared controller is re-initialized with
    // BaseTest's emf, sdp and cp before each test.
    CONTROLLER.initialize(emf, sdp, cp);
  }

  @Before
  public void setUp() {
    // The runner creates the mocks before @Before runs, so this state is built around the tm mock
    // for the current test.
    CONTROLLER.serverState = new CmServerState(tm, sessionRepository);
  }

  private String getLoginResponse(HttpSession session) {
    // Renders the login page to a string; the null argument means no extra parameter is passed to
    // the renderer.
    Renderer renderer = CONTROLLER.getRendererForLogin(session, null /* param */);
    return renderer.asString();
  }

  @Test
  public void testLoginBadCredentials() {
    HttpSession session = mock(HttpSession.class);
    AuthenticationException exception = mock(AuthenticationException.class);
    // Returning an AuthenticationException for this attribute drives the controller's
    // credential-error branch.
    when(session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION")).
        thenReturn(exception);

    // Test "Bad credentials".
    when(exception.getMessage()).thenReturn("Bad credentials");
    assertTrue(getLoginResponse(session).contains("Incorrect username or password."));

    // Test any other AuthenticationException.
    when(exception.getMessage()).thenReturn("No Such Object");
    // A message the controller does not recognize gives the same user-facing text as "Bad
    // credentials".
    assertTrue(getLoginResponse(session).contains("Incorrect username or password."));

    when(exception.getMessage()).thenReturn("any known auth exception");
    assertTrue(getLoginResponse(session).contains("Incorrect username or password."));
  }

  @Test
  public void testLoginUnknownError() {
    HttpSession session = mock(HttpSession.class);
    // A plain String under the same attribute, rather than an AuthenticationException, yields the
    // generic unknown-error text.
    when(session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION")).
        thenReturn("Unknown Error");

    assertTrue(getLoginResponse(session).contains("Unknown authentication exception."));
  }

  @Test
  public void testLoginForm() {
    ScmParamTrackerStore spts = mock(ScmParamTrackerStore.class);
    // Assigned directly on the shared controller and cleared at the end of the test.
    CONTROLLER.scmParamTrackerStore = spts;
    HttpSession session = mock(HttpSession.class);

    when(spts.get(eq(ScmParams.EXTERNAL_AUTH_TYPE)))
        .thenReturn(ScmParams.ExternalAuthType.LDAP);
    ModelAndView mv = CONTROLLER.loginForm(session, null /* param */);
    // With LDAP the login page is rendered through a Jamon view rather than redirected.
    assertEquals(JamonModelAndView.JamonView.class, mv.getView().getClass());

    // Clears the LDAP stubbing so only the SAML answer applies below.
    reset(spts);
    when(spts.get(eq(ScmParams.EXTERNAL_AUTH_TYPE)))
        .thenReturn(ScmParams.ExternalAuthType.SAML);
    mv = CONTROLLER.loginForm(session, null /* param */);
    assertEquals(RedirectView.class, mv.getView().getClass());

    RedirectView rv = (RedirectView)mv.getView();
    // SAML_LOGIN_URL is not stubbed yet, so the mock returns null and the controller redirects to
    // the local "/saml/login" path.
    assertEquals("/saml/login", rv.getUrl());

    // Once a login URL is configured, the redirect goes to it unchanged.
    when(spts.get(eq(ScmParams.SAML_LOGIN_URL))).thenReturn("http://saml-login.example");
    mv = CONTROLLER.loginForm(session, null /* param */);
    assertEquals(RedirectView.class, mv.getView().getClass());

    rv = (RedirectView)mv.getView();
    assertEquals("http://saml-login.example", rv.getUrl());

    CONTROLLER.scmParamTrackerStore = null;
  }
}
