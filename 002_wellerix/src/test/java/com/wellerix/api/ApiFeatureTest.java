/*
 * Sets the API version in ApiVersionContext and checks that PEERS is unavailable at versions 1 and
 * 2 and available at 3; unsetVersion runs in finally so the version does not leak into later
 * tests.
 */
package com.wellerix.api;

import org.junit.Assert;
import org.junit.Test;

public class ApiFeatureTest {
  @Test
  public void testFeatures() {
    try {
      ApiVersionContext.setVersion(1);
      Assert.assertFalse(ApiFeature.PEERS.isAvailable());

      ApiVersionContext.setVersion(2);
      Assert.assertFalse(ApiFeature.PEERS.isAvailable());

      ApiVersionContext.setVersion(3);
      Assert.assertTrue(ApiFeature.PEERS.isAvailable());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }
}
