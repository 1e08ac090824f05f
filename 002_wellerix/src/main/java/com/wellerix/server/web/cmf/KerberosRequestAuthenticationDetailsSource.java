/*
 * Makes Spring Security build KerberosRequestAuthenticationDetails for each request, so
 * authentication code can read the query string and principal slot.
 */
package com.wellerix.server.web.cmf;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class KerberosRequestAuthenticationDetailsSource extends
    WebAuthenticationDetailsSource {

  /**
   * The declared type stays the superclass, so reaching the extra getters needs a cast.
   */
  @Override
  public WebAuthenticationDetails buildDetails(HttpServletRequest context) {
    return new KerberosRequestAuthenticationDetails(context);
  }

}
