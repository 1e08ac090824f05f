/*
 * Checks the v1 tools resource: echo must return the sent message unchanged, and echoError must
 * throw.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiEcho;
import com.wellerix.api.v1.ToolsResource;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Tests for the v1 tools resource.
 */
public class ToolsResourceTest extends ApiBaseTest {

  private ToolsResource getProxy() {
    return getRootProxy().getRootV1().getToolsResource();
  }

  @Test
  public void testEcho() {
    ToolsResource proxy = getProxy();

    String message = "This is an echo test";
    ApiEcho response = proxy.echo(message);

    // The returned message must equal the sent string exactly.
    assertEquals("Echo response failed", message, response.getMessage());
  }

  @Test
  public void testEchoError() {
    ToolsResource proxy = getProxy();

    String message = "This will message will fail";
    // Any Throwable counts as success and the test returns at once; reaching fail means nothing
    // was thrown.
    try {
      proxy.echoError(message);
    } catch (Throwable e) {
      // this is expected
      // TODO: should we verify message?
      return;
    }
    fail("echoError failed to throw an exception");
  }
}
