package com.wellerix.server.web.common;

import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * An interceptor that is responsible for ensuring that the authorisation scope
 * in the AuthScopeContext is reset before and after each request. This
 * ensures that we don't leak any authorisation information between requests.
 */
public class AuthScopeInterceptor extends HandlerInterceptorAdapter {

  @Override
  public boolean preHandle(HttpServletRequest request,
      HttpServletResponse response, Object handler) throws Exception {
    /*
     * Initialise the authorisation scope and set it to the global
     * scope. This guarantees that we're always going to be operating
     * in a known state.
     */
    AuthScopeContext.set(AuthScope.global());
    /*
     * Ensure that we clear the privileged mode as well. See above for
     * the rationale.
     */
    AuthScopeContext.clearPriviledgedMode();
    return true;
  }

  @Override
  public void afterCompletion(HttpServletRequest request,
      HttpServletResponse response, Object handler, Exception ex)
          throws Exception {
    /*
     * Reset the authorisation scope. This is to prevent leaking
     * authorisation information between requests.
     */
    AuthScopeContext.set(AuthScope.global());
    /*
     * Ensure that the privilege mode is reset when we clear the
     * authorisation scope. This ensures that we don't leak privileged
     * operations.
     */
    AuthScopeContext.clearPriviledgedMode();
  }

}
