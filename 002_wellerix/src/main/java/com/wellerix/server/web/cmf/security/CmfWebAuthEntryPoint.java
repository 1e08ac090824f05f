package com.wellerix.server.web.cmf.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

/**
 * Entry point for web access.  Advertises SPNEGO when it is enabled,
 * while still falling back to the login form.
 */
public class CmfWebAuthEntryPoint extends LoginUrlAuthenticationEntryPoint {
  private boolean isSpnegoEnabled;

  /**
   * @param loginFormUrl URL of the login form
   */
  public CmfWebAuthEntryPoint(String loginFormUrl) {
    super(loginFormUrl);
  }

  /**
   * @return the isSpnegoEnabled
   */
  public boolean isSpnegoEnabled() {
    return isSpnegoEnabled;
  }

  /**
   * @param isSpnegoEnabled the isSpnegoEnabled to set
   */
  public void setSpnegoEnabled(boolean isSpnegoEnabled) {
    this.isSpnegoEnabled = isSpnegoEnabled;
  }

  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response,
      AuthenticationException authException) throws IOException,
      ServletException {
    // The Negotiate challenge and 401 are set before the login-form redirect, so a SPNEGO-capable
    // client can authenticate while a browser still follows the form.
    if (isSpnegoEnabled) {
      response.addHeader("WWW-Authenticate", "Negotiate");
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
    // Always runs, so the form fallback is kept whether or not SPNEGO is enabled.
    super.commence(request, response, authException);
  }
}
