/*
 * Tests that CmfWebAuthEntryPoint, built with a login URL, always redirects an unauthenticated
 * browser request to that page, and adds a Negotiate challenge only when SPNEGO is enabled. The
 * shared helper runs commence and checks the redirect itself, so each test only checks the
 * WWW-Authenticate header.
 */
package com.wellerix.server.web.cmf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;

public class CmfWebAuthEntryPointTest {
  private static final String AUTH_HEADER = "WWW-Authenticate";
  private static final String LOCATION_HEADER = "Location";
  private static final String LOGIN_URL = "/login";

  private HttpServletResponse commenceRequest(boolean spnegoEnabled) throws Exception {
    CmfWebAuthEntryPoint entryPoint = new CmfWebAuthEntryPoint(LOGIN_URL);
    // Fake a regular request
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cmf/home");
    MockHttpServletResponse response = new MockHttpServletResponse();
    AuthenticationException authException =
            new AuthenticationServiceException("Not authenticated");

    entryPoint.setSpnegoEnabled(spnegoEnabled);

    entryPoint.commence(request, response, authException);
    // The request should always redirect to /login to login page
    assertEquals("http://localhost" + LOGIN_URL, response.getHeader(LOCATION_HEADER));
    return response;
  }
  @Test
  public void testSpnegoEnabled() throws Exception {
    HttpServletResponse response = commenceRequest(true);
    // SPNEGO enabled adds a Negotiate challenge alongside the redirect.
    assertEquals("Negotiate", response.getHeader(AUTH_HEADER));
  }

  @Test
  public void testSpnegoDisabled() throws Exception {
    HttpServletResponse response = commenceRequest(false);
    // SPNEGO disabled leaves no challenge header, so the response is a redirect only.
    assertNull(response.getHeader(AUTH_HEADER));
  }
}
