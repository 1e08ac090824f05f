package com.wellerix.server.web.common;

import com.wellerix.cmf.Environment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * This interceptor loads JavaScript-related properties into thread-local (or request-scoped) scope.
 */
public class JavaScriptConfigInterceptor extends HandlerInterceptorAdapter {
  
  /**
   * Prefixed with the class name so the attribute cannot clash with other session keys.
   */
  private static final String SERVE_NON_MINIFIED_SESSION_KEY =
          JavaScriptConfigInterceptor.class.getName() + ".serveNonMinified";
  
  /**
   * True if non-minified JavaScript should be served. Defaults to dev mode.
   */
  private static final ThreadLocal<Boolean> serveNonMinified =
      new ThreadLocal<Boolean>() {
        @Override protected Boolean initialValue() {
          // Computed lazily once per thread, and again after each remove().
          return Environment.getDevMode();
        }
      };
  
  public static Boolean isServeNonMinified() {
    return serveNonMinified.get();
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    // Touching the session here creates one if none exists. The handler always proceeds.
    this.setShowJSRelease(request.getSession());
    return true;
  }

  private void setShowJSRelease(HttpSession session) {
    Object sessionValue = session.getAttribute(SERVE_NON_MINIFIED_SESSION_KEY);
    if (sessionValue != null) {
      // A value stored in the session takes priority over the dev-mode default.
      serveNonMinified.set((Boolean) sessionValue);
    } else {
      // Pooled threads must not keep the value of an earlier request.
      serveNonMinified.remove();
    }
  }
  
  public static void setServeNonMinified(HttpSession session, Boolean value) {
    session.setAttribute(SERVE_NON_MINIFIED_SESSION_KEY, value);
  }
}
