package com.wellerix.server.web.common;

import com.wellerix.cmf.LicenseData;
import com.wellerix.server.web.cmf.CmfPath;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Interceptor that prevents UI actions when the CM Server License is disabled,
 * except for the paths in CmfPath.LICENSE_WHITELIST.
 */
public class DisabledLicenseInterceptor extends HandlerInterceptorAdapter {

  @Override
  public boolean preHandle(HttpServletRequest request,
      HttpServletResponse response, Object handler) throws Exception {
    // Reject requests outside the whitelist while the license is disabled.
    if (LicenseData.getState() == LicenseData.State.DISABLED &&
        !CmfPath.LICENSE_WHITELIST.contains(request.getPathInfo())) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN,
          I18n.t("message.license.isDisabled"));
      return false;
    }
    return true;
  }
}
