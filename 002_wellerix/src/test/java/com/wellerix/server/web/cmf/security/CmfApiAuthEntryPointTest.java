/*
 * Tests how CmfApiAuthEntryPoint picks the WWW-Authenticate challenge depending on which schemes
 * are enabled and whether the request already carries a Basic Authorization header.
 * commenceRequest wires real Basic and SPNEGO entry points into it, calls initialize with the two
 * flags, then calls commence with a generic authentication failure and returns the response. The
 * expected results are an IllegalStateException with neither scheme, Negotiate for SPNEGO alone, a
 * Basic realm challenge for Basic alone, and with both, Negotiate unless the request holds a Basic
 * header, in which case Basic.
 */
package com.wellerix.server.web.cmf.security;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.security.kerberos.web.authentication.SpnegoEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;

public class CmfApiAuthEntryPointTest {
  private static final String AUTH_HEADER = "WWW-Authenticate";

  private HttpServletResponse
        commenceRequest(boolean basicAuthEnabled, boolean spnegoEnabled, boolean addBasicAuthHeader)
            throws Exception {

    BasicAuthenticationEntryPoint basicAuth = new BasicAuthenticationEntryPoint();
    // This realm name is what the Basic challenge echoes back in the assertions below.
    basicAuth.setRealmName("Cloudera Manager");
    SpnegoEntryPoint spnegoAuth = new SpnegoEntryPoint();

    CmfApiAuthEntryPoint entryPoint = new CmfApiAuthEntryPoint();
    entryPoint.setBasicAuthEntryPoint(basicAuth);
    entryPoint.setSpnegoEntryPoint(spnegoAuth);
    // The flags are given here and the SPNEGO flag again just before commence, so both paths see
    // the same setting.
    entryPoint.initialize(basicAuthEnabled, spnegoEnabled);

    // Fake a request
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cmf/home");
    if (addBasicAuthHeader) {
      // The header carries the Base64 form of "user:password" behind the "Basic" prefix; no
      // credentials are checked, it only steers which challenge is chosen.
      request.addHeader("Authorization",
              "Basic" + new String(Base64.encode("user:password".getBytes())));
    }
    MockHttpServletResponse response = new MockHttpServletResponse();
    AuthenticationException authException =
            new AuthenticationServiceException("Not authenticated");

    entryPoint.setSpnegoEnabled(spnegoEnabled);
    entryPoint.commence(request, response, authException);

    return response;
  }

  /**
   * With both schemes disabled there is no challenge to send, and the helper must end in
   * IllegalStateException.
   */
  @Test(expected=IllegalStateException.class)
  public void testNoAuth() throws Exception {
    commenceRequest(false, false, false);
  }

  @Test
  public void testSpnegoOnly() throws Exception {
    HttpServletResponse response = commenceRequest(false, true, false);
    assertEquals("Negotiate", response.getHeader(AUTH_HEADER));
    // A Basic header does not change the outcome when Basic auth is disabled.
    response = commenceRequest(false, true, true);
    assertEquals("Negotiate", response.getHeader(AUTH_HEADER));
  }

  @Test
  public void testBasicAuthOnly() throws Exception {
    HttpServletResponse response = commenceRequest(true, false, false);
    assertEquals("Basic realm=\"Cloudera Manager\"", response.getHeader(AUTH_HEADER));
    // This is just to see if nothing crazy happens. Valid basic auth credentials
    // shouldn't even reach authenticationEntryPoint.
    response = commenceRequest(true, false, true);
    assertEquals("Basic realm=\"Cloudera Manager\"", response.getHeader(AUTH_HEADER));
  }

  @Test
  public void testSpnegoAndBasicAuth() throws Exception {
    HttpServletResponse response = commenceRequest(true, true, false);
    assertEquals("Negotiate", response.getHeader(AUTH_HEADER));
    // This is just to see if nothing crazy happens. Valid basic auth credentials
    // should take precedence and thus authentication entry point won't even be
    // reached.
    response = commenceRequest(true, true, true);
    assertEquals("Basic realm=\"Cloudera Manager\"", response.getHeader(AUTH_HEADER));
  }
}
