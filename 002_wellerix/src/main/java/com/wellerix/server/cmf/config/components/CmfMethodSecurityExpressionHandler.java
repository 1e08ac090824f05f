package com.wellerix.server.cmf.config.components;

import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;

/**
 * This class exists solely to remove the default role prefix added by {@code DefaultMethodSecurityExpressionHandler}.
 */
public class CmfMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {
  /**
   * With an empty prefix, expressions such as hasRole('X') match authority "X" exactly, not
   * "ROLE_X".
   */
  CmfMethodSecurityExpressionHandler() {
    setDefaultRolePrefix("");
  }
}
