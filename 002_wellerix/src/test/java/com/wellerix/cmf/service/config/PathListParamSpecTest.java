/*
 * Checks that a PathListParamSpec builder refuses to build without a path type, throwing
 * NullPointerException, and builds once one is set.
 */
package com.wellerix.cmf.service.config;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for PathListParamSpec
 */
public class PathListParamSpecTest {

  @Test
  public void testPathTypeRequired() {
    PathListParamSpec.Builder<?> builder = PathListParamSpec.builder()
        .displayNameKey("foo").descriptionKey("foo").maxLen(100).templateName("foo");
    // pathType is required
    boolean fail = false;
    try {
      builder.build();
    } catch (NullPointerException e) {
      fail = true;
    }
    Assert.assertTrue(fail);
    builder = builder.pathType(PathParamSpec.PathType.LOG_DIR);
    // Must now succeed; any exception here fails the test.
    builder.build();
  }
}
