/*
 * Greeter role handler for the FRENCH role type. The process it builds is given the single
 * argument "Bonjour".
 */
package com.wellerix.cmf.service.greeter;

import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;

class FrenchRoleHandler extends GreeterRoleHandler {

  FrenchRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return GreeterServiceHandler.RoleNames.FRENCH;
  }

  @Override
  public String getArgument() {
    return "Bonjour";
  }
}
