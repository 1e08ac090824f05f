/*
 * Checks where the login success handler sends the browser. Each case saves a GET in the session's
 * request cache, posts the login form on that same session with an optional returnUrl, and reads
 * the redirect. In both cases the redirect is the post-login page with the target as an encoded
 * returnUrl. The form's value wins over the saved request, and the saved path is used when the
 * form has none.
 */
package com.wellerix.server.web.cmf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;

public class CmfLoginSuccessHandlerTest {
  private final CmfLoginSuccessHandler handler = new CmfLoginSuccessHandler("/cmf/postLogin");

  private String login(String savedPath, String returnUrl) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", savedPath);
    MockHttpServletResponse response = new MockHttpServletResponse();
    new HttpSessionRequestCache().saveRequest(request, response);
    MockHttpServletRequest post = new MockHttpServletRequest("POST", "/j_spring_security_check");
    // Sharing the session lets the handler find the request saved above.
    post.setSession(request.getSession());
    if (returnUrl != null) {
      post.setParameter("returnUrl", returnUrl);
    }
    handler.onAuthenticationSuccess(post, response, new TestingAuthenticationToken("admin", ""));
    // After a successful login, the saved request must be gone from the session.
    assertNull(new HttpSessionRequestCache().getRequest(post, response));
    return response.getRedirectedUrl();
  }

  @Test
  public void testLandsOnPostLoginWithTheAskedPage() throws Exception {
    // The browser's own request for the icon, saved last, does not win over the form's page.
    assertEquals("/cmf/postLogin?returnUrl=%2Fcmf%2Fhardware%2Fhosts",
        login("/favicon.ico", "/cmf/hardware/hosts"));
    assertEquals("/cmf/postLogin?returnUrl=%2Fcmf%2Fhome",
        login("/cmf/home", null));
  }
}
