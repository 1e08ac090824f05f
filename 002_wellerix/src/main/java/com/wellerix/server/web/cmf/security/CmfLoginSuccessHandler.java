package com.wellerix.server.web.cmf.security;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * Sends every form login to the post-login page, which decides where the user lands, with the
 * page that was asked for as its returnUrl: the login form's returnUrl, else the path of the
 * request saved when the login was asked for.
 */
public class CmfLoginSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {
  private final RequestCache requestCache = new HttpSessionRequestCache();

  public CmfLoginSuccessHandler(String postLoginUrl) {
    super(postLoginUrl);
  }

  @Override
  protected String determineTargetUrl(HttpServletRequest request,
      HttpServletResponse response) {
    String returnUrl = request.getParameter("returnUrl");
    SavedRequest saved = requestCache.getRequest(request, response);
    requestCache.removeRequest(request, response);
    if (returnUrl == null && saved != null) {
      URI uri = URI.create(saved.getRedirectUrl());
      returnUrl = uri.getRawPath()
          + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
    String target = super.determineTargetUrl(request, response);
    try {
      return returnUrl == null ? target
          : target + "?returnUrl=" + URLEncoder.encode(returnUrl, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
