/*
 * Details object that Spring Security builds per request. The query string is read once, in the
 * constructor. The principal name stays null until setLoggedInPrincipal is called.
 */
package com.wellerix.server.web.cmf;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Web authentication details that also hold the request's query string and
 * the logged-in principal.
 */
public class KerberosRequestAuthenticationDetails extends
    WebAuthenticationDetails {

  private static final long serialVersionUID = 1L;
  private final String queryString;
  /**
   * Not final, unlike queryString, because it is filled in after construction.
   */
  private String loggedInPrincipal;

  public KerberosRequestAuthenticationDetails(HttpServletRequest request) {
    super(request);
    // Per the servlet API this is null when the request URL has no query string.
    queryString = request.getQueryString();
  }

  public String getQueryString() {
    return queryString;
  }

  public String getLoggedInPrincipal() {
    return loggedInPrincipal;
  }

  public void setLoggedInPrincipal(String loggedInPrincipal) {
    this.loggedInPrincipal = loggedInPrincipal;
  }

}
