package com.wellerix.enterprise;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Settings shared by the programs' web servers.
 */
public class HttpServerUtil {

  /** Methods that a server answers with 403: they echo requests back (cross-site tracing). */
  static final String[] FORBIDDEN_METHODS = {"TRACE", "TRACK"};

  private HttpServerUtil() {
  }

  /** Refuses the TRACE and TRACK methods on every path of the context. */
  public static void constrainHttpMethods(ServletContextHandler context) {
    SecurityHandler existing = context.getSecurityHandler();
    ConstraintSecurityHandler security = existing instanceof ConstraintSecurityHandler
        ? (ConstraintSecurityHandler) existing : new ConstraintSecurityHandler();
    for (String method : FORBIDDEN_METHODS) {
      Constraint forbidden = new Constraint();
      forbidden.setName("Forbid " + method);
      // Authentication without any allowed role: nobody passes.
      forbidden.setAuthenticate(true);
      ConstraintMapping mapping = new ConstraintMapping();
      mapping.setConstraint(forbidden);
      mapping.setMethod(method);
      mapping.setPathSpec("/*");
      security.addConstraintMapping(mapping);
    }
    if (security != existing) {
      context.setSecurityHandler(security);
    }
  }
}
