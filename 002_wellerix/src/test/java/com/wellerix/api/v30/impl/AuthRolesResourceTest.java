/*
 * Runs the shared auth-role test cases from AuthRolesResourceBaseTest against the auth-roles
 * resource reached through the root proxy's V32 root.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.AuthRolesResourceBaseTest;
import com.wellerix.api.v30.AuthRolesResourceV30;

public class AuthRolesResourceTest extends AuthRolesResourceBaseTest {
  @Override
  protected AuthRolesResourceV30 getProxy() {
    return getRootProxy().getRootV32().getAuthRolesResource();
  }
}
