/*
 * Greeter role handler for the ENGLISH role type. The process it builds is given the single
 * argument "Good day".
 */
package com.wellerix.cmf.service.greeter;

import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;

class EnglishRoleHandler extends GreeterRoleHandler {

  EnglishRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return GreeterServiceHandler.RoleNames.ENGLISH;
  }

  @Override
  public String getArgument() {
    return "Good day";
  }
}
