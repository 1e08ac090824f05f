package com.wellerix.server.web.cmf.security;

import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.FirewalledRequest;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.RequestRejectedException;
import org.springframework.security.web.firewall.StrictHttpFirewall;

/*
 * Custom Firewall Implementation with access to API whitelisted from some
 * restrictions. This firewall provides us an opportunity accept certain double
 * slash ("//") and percentage ("%") in the request which have some legitimate
 * usage.
 */
public class CustomHttpFirewall implements HttpFirewall {

  /**
   * Whitelist of API's for which double slash/percentage symbols are allowed.
   */
  private static final Set<Pattern> ALLOWED_API_WHITELIST = ImmutableSet.of(
      Pattern.compile("/api/v\\d+/clusters/[^/]+/services/[^/]+/watcheddir/.*"));

  /**
   * Not final, so it could be reassigned.
   */
  private static Logger LOG = LoggerFactory.getLogger(CustomHttpFirewall.class);

  // Relaxed firewall to allow double slash
  protected final DefaultHttpFirewall relaxedFirewall;

  // Strict firewall as it is a default one.
  protected final StrictHttpFirewall strictFirewall;

  public CustomHttpFirewall() {
    this.relaxedFirewall = new DefaultHttpFirewall();
    // The relaxed firewall also accepts an encoded slash in the path, which the whitelisted
    // watched-dir paths need.
    this.relaxedFirewall.setAllowUrlEncodedSlash(true);
    this.strictFirewall = new StrictHttpFirewall();
  }

  @Override
  public FirewalledRequest getFirewalledRequest(HttpServletRequest request)
      throws RequestRejectedException {
    // Check if request is allowed to url to which we want to allow double slash
    // in the request etc.
    boolean inWhitelist = false;
    // Only requests under the /api servlet are considered for relaxation; every other path always
    // goes through the strict firewall.
    if (request.getServletPath().equals("/api")) {
      String path = request.getRequestURI();
      // Matched against the raw request URI, so the pattern must cover the full path from /api,
      // e.g. /api/v19/clusters/c1/services/hdfs1/watcheddir/a//b.
      for (Pattern p : ALLOWED_API_WHITELIST) {
        if (p.matcher(path).matches()) {
          inWhitelist = true;
          break;
        }
      }
    }

    if (inWhitelist) {
      // Whitelisted requests skip the strict checks, including those on double slashes and percent
      // signs.
      return relaxedFirewall.getFirewalledRequest(request);
    } else {
      return strictFirewall.getFirewalledRequest(request);
    }
  }

  @Override
  public HttpServletResponse getFirewalledResponse(HttpServletResponse response) {
    // We use default response for all requests.
    return strictFirewall.getFirewalledResponse(response);
  }
}
