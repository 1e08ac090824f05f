/*
 * Runs the shared users resource tests against the v1 users resource supplied by getProxy.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.UsersResourceBaseTest;
import com.wellerix.api.v1.UsersResource;

/**
 * Tests for the users resource implementation.
 */
public class UsersResourceTest extends UsersResourceBaseTest {

  @Override
  protected UsersResource getProxy() {
    return getRootProxy().getRootV1().getUsersResource();
  }
}
