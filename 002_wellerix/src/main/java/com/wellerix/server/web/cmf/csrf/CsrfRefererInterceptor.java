package com.wellerix.server.web.cmf.csrf;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.CurrentUserManager;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * To prevent CSRF attacks, state changing requests are only accepted when
 * their Referer header starts with the server's URL (taken from the request)
 * or with the frontend URL configured in the server settings.
 */
public class CsrfRefererInterceptor extends HandlerInterceptorAdapter {

  private static final Logger LOG =
      LoggerFactory.getLogger(CsrfRefererInterceptor.class);

  private static final List<String> STATE_CHANGING_METHODS =
      ImmutableList.<String>builder().add("POST").add("PUT").add("DELETE").
      build();

  private static final String INTERNAL_HIVE_EXPORT_CMD_URI =
      "/cmf/services/replication/hiveExport";

  private final ScmParamTrackerStore scmPts;
  private final CurrentUserManager currentUserMgr;

  @Autowired
  public CsrfRefererInterceptor(ScmParamTrackerStore scmPts,
      CurrentUserManager currentUserMgr) {
    this.scmPts = scmPts;
    this.currentUserMgr = currentUserMgr;
  }

  @Override
  public boolean preHandle(HttpServletRequest request,
      HttpServletResponse response, Object handler) throws Exception {

    // If the referer check parameter is turned off just return.
    if (!scmPts.get(ScmParams.REFERER_CHECK)) {
      return true;
    }

    // Requests carrying the recast header skip the check.
    String womRecastHeader =
        request.getHeader("CM-Request-Recast");
    if (StringUtils.isNotBlank(womRecastHeader)) {
      return true;
    }

    // If this is not a state changing method we don't care about it.
    if (!STATE_CHANGING_METHODS.contains(request.getMethod())) {
      return true;
    }

    // Hive export commands issued by internally managed users bypass the
    // check.
    if (Objects.equal(request.getRequestURI(), INTERNAL_HIVE_EXPORT_CMD_URI) &&
        currentUserMgr.isInternallyManagedUser()) {
      return true;
    }

    String referer = request.getHeader("Referer");

    // Check if the referrer is who we expect to see.
    String serverUrl = getServerUrl(request);
    if (isBadReferer(referer, serverUrl)) {
      LOG.warn("Rejecting request originating from {} for {} with referrer {}",
          new Object[] { request.getRemoteAddr(), request.getRequestURL().toString(),
              referer} );
      response.sendError(HttpServletResponse.SC_FORBIDDEN,
          "Invalid request. Please check Cloudera Manager Server logs for more details.");
      return false;
    }

    return true;
  }

  private String getServerUrl(HttpServletRequest request) {
    String url = request.getRequestURL().toString();
    String root = StringUtils.substringBefore(url, request.getRequestURI());
    return root + "/";
  }

  private boolean isBadReferer(String referer, String serverUrl) {
    if (referer == null) {
      return true;
    }

    if (!referer.startsWith(serverUrl)) {
      String frontendUrl = scmPts.get(ScmParams.FRONTEND_URL);
      if (StringUtils.isBlank(frontendUrl)) {
        return true;
      }

      return !matchesBaseUrl(referer, frontendUrl);
    }

    return false;
  }

  private static boolean matchesBaseUrl(String referer, String baseUrl) {
    if (!referer.startsWith(baseUrl)) {
      return false;
    }
    if (baseUrl.endsWith("/") || referer.length() == baseUrl.length()) {
      return true;
    }
    char next = referer.charAt(baseUrl.length());
    return next == '/' || next == '?' || next == '#';
  }

}
