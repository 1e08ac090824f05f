/*
 * Reuses the shared hosts resource tests by pointing them at the v1 hosts resource proxy.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.HostsResourceBaseTest;
import com.wellerix.api.v1.HostsResource;

public class HostsResourceTest extends HostsResourceBaseTest {

  @Override
  protected HostsResource getProxy() {
    return getRootProxy().getRootV1().getHostsResource();
  }
}
