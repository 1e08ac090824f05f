/*
 * Greeter role handler for the DYNAMIC role type. The process it builds is given the single
 * argument "--dynamic".
 */
package com.wellerix.cmf.service.greeter;

import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;

class DynamicRoleHandler extends GreeterRoleHandler {

  DynamicRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return GreeterServiceHandler.RoleNames.DYNAMIC;
  }

  @Override
  public String getArgument() {
    return "--dynamic";
  }
}
