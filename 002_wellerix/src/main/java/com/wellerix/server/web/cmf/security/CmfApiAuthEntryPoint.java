package com.wellerix.server.web.cmf.security;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.kerberos.web.authentication.SpnegoEntryPoint;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.util.matcher.ELRequestMatcher;

/**
 * An entry point we use for API access.  In case API is supported over Kerberos
 * we'd want to signal to clients the availability of this mechanism via
 * an appropriate HTTP header, so we need to switch between basic auth
 * and SPNEGO.  Requests carrying a basic auth header get basic auth,
 * all others get SPNEGO if it is enabled.
 */
public class CmfApiAuthEntryPoint implements AuthenticationEntryPoint {
  private BasicAuthenticationEntryPoint basicAuthEntryPoint;
  private SpnegoEntryPoint spnegoEntryPoint;
  private boolean isBasicAuthEnabled;
  private boolean isSpnegoEnabled;
  private boolean initialized = false;
  private static final ELRequestMatcher basicAuthHeaderChecker = new ELRequestMatcher("hasHeader('Authorization', 'Basic')");

  /**
   * Initialize entry point.
   * @param isBasicAuthEnabled whether basic authentication support is to be enabled
   * @param isSpnegoEnabled whether SPNEGO support is to be enabled
   */
  public void initialize(boolean isBasicAuthEnabled, boolean isSpnegoEnabled) {
    // At least one mechanism must be on, or commence would have nothing to delegate to.
    Preconditions.checkState(isBasicAuthEnabled || isSpnegoEnabled);
    // Delegates must be injected through the setters before initialize is called; enabling a
    // mechanism whose entry point is null fails here rather than on the first request.
    Preconditions.checkState(isBasicAuthEnabled ? basicAuthEntryPoint != null : true);
    Preconditions.checkState(isSpnegoEnabled ? spnegoEntryPoint != null : true);

    this.isBasicAuthEnabled = isBasicAuthEnabled;
    this.isSpnegoEnabled = isSpnegoEnabled;
    this.initialized = true;
  }

  /**
   * @return whether this entry point was initialized
   */
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * @return the basicAuthEntryPoint
   */
  public BasicAuthenticationEntryPoint getBasicAuthEntryPoint() {
    return basicAuthEntryPoint;
  }

  /**
   * @param basicAuthEntryPoint the basicAuthEntryPoint to set
   */
  public void setBasicAuthEntryPoint(BasicAuthenticationEntryPoint basicAuthEntryPoint) {
    this.basicAuthEntryPoint = basicAuthEntryPoint;
  }

  /**
   * @return the spnegoEntryPoint
   */
  public SpnegoEntryPoint getSpnegoEntryPoint() {
    return spnegoEntryPoint;
  }

  /**
   * @param spnegoEntryPoint the spnegoEntryPoint to set
   */
  public void setSpnegoEntryPoint(SpnegoEntryPoint spnegoEntryPoint) {
    this.spnegoEntryPoint = spnegoEntryPoint;
  }

  /**
   * @return the isBasicAuthEnabled
   */
  public boolean isBasicAuthEnabled() {
    return isBasicAuthEnabled;
  }

  /**
   * @param isBasicAuthEnabled the isBasicAuthEnabled to set
   */
  public void setBasicAuthEnabled(boolean isBasicAuthEnabled) {
    // Unlike initialize, this setter does no null or consistency check on the delegates.
    this.isBasicAuthEnabled = isBasicAuthEnabled;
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

  // Basic auth if the request carries a basic auth header, otherwise
  // SPNEGO, otherwise basic auth
  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response,
      AuthenticationException authException) throws IOException,
      ServletException {

    // Requests arriving before initialize are rejected instead of being routed on default false
    // flags.
    Preconditions.checkState(initialized);

    // A client that already sent basic credentials gets a basic challenge back, even when SPNEGO
    // is enabled, so it is not switched to a mechanism it did not try.
    if (isBasicAuthEnabled && basicAuthHeaderChecker.matches(request)) {
      basicAuthEntryPoint.commence(request, response, authException);
    } else if (isSpnegoEnabled) {
      spnegoEntryPoint.commence(request, response, authException);
    } else if (isBasicAuthEnabled) {
      basicAuthEntryPoint.commence(request, response, authException);
    } else {
      // Only reachable if the setters cleared both flags after initialize, since initialize
      // refuses that state.
      throw new IllegalStateException("Authentication entry point was incorrectly initialized");
    }
  }
}
